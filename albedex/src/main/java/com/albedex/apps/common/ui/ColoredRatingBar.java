/*
 * Custom view that draws a row of filled orange five-point stars, one per square cell of 16 dip,
 * and sizes itself from the star count plus padding.
 */
package com.albedex.apps.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 评分显示：画出numStars颗实心星
 */
public class ColoredRatingBar extends View {

	static final int STAR_COLOR = 0xFFFF9800;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mStarSize;
	private int mNumStars = 5;

	public ColoredRatingBar(Context context) {
		this(context, null);
	}

	public ColoredRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Cell size in pixels, truncated, e.g. 16 dip at density 1.5 is 24 px.
		mStarSize = (int) (16 * getResources().getDisplayMetrics().density);
		mPaint.setColor(STAR_COLOR);
	}

	public void setNumStars(int numStars) {
		mNumStars = numStars;
		// Width depends on the count, so a new count needs a new measure as well as a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the wanted size unless the parent's spec limits it; 5 stars of 24 px
		// with no padding ask for 120 by 24.
		setMeasuredDimension(resolveSize(mNumStars * mStarSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(mStarSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = mStarSize / 2f;
		for (int i = 0; i < mNumStars; i++) {
			// Each star is centred in its own cell, and a radius of 0.9 times half the cell leaves
			// a small gap between neighbours.
			canvas.drawPath(starPath(getPaddingLeft() + r + i * mStarSize, getPaddingTop() + r, r * 0.9f), mPaint);
		}
	}

	/**
	 * 以(cx, cy)为中心、外接圆半径r的五角星
	 */
	static Path starPath(float cx, float cy, float r) {
		Path path = new Path();
		for (int i = 0; i < 10; i++) {
			// Ten points 36 degrees apart starting straight up at -90 degrees; even points are
			// tips at radius r and odd points the inner corners at 0.4 r.
			double angle = Math.PI / 5 * i - Math.PI / 2;
			float radius = i % 2 == 0 ? r : r * 0.4f;
			float x = cx + (float) (radius * Math.cos(angle));
			float y = cy + (float) (radius * Math.sin(angle));
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.close();
		return path;
	}
}
