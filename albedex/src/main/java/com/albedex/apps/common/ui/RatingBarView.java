/*
 * A five-star rating view in which each star takes a square cell of 32dp. setStar clamps and
 * stores the count, onDraw fills that many cells with the star colour and the rest with
 * EMPTY_COLOR, and onMeasure asks for five cells plus padding. Once setmClickable(true) is called,
 * down and move touches pick a star from the x position and report each change to the listener.
 */
package com.albedex.apps.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 五星评分，可点击时按触点选择1~5颗星并回调
 */
public class RatingBarView extends View {

	public interface OnRatingListener {
		void onRating(Object bindObject, int RatingScore);
	}

	private static final int STAR_COUNT = 5;
	private static final int EMPTY_COLOR = 0xFFCCCCCC;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Side of one star cell in pixels; at density 3 it is 96px.
	 */
	private final int mStarSize;
	private int mStar;
	private boolean mClickable;
	private OnRatingListener onRatingListener;

	public RatingBarView(Context context) {
		this(context, null);
	}

	public RatingBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStarSize = (int) (32 * getResources().getDisplayMetrics().density);
	}

	public void setStar(int star) {
		// Clamped to 0..5, where 0 draws every star empty.
		mStar = Math.max(0, Math.min(STAR_COUNT, star));
		invalidate();
	}

	public void setmClickable(boolean clickable) {
		mClickable = clickable;
	}

	public void setOnRatingListener(OnRatingListener onRatingListener) {
		this.onRatingListener = onRatingListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mClickable) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// Cell index from x: with 96px cells and no padding, x=200 gives (int)2.08 + 1 = star
			// 3. A touch left of the padding truncates to 0 or below and is clamped to 1.
			int star = (int) ((event.getX() - getPaddingLeft()) / mStarSize) + 1;
			star = Math.max(1, Math.min(STAR_COUNT, star));
			// Only a change fires the listener, so dragging inside one cell doesn't repeat
			// callbacks; bindObject is always passed as null.
			if (star != mStar) {
				setStar(star);
				if (onRatingListener != null) {
					onRatingListener.onRating(null, star);
				}
			}
		}
		// Every event is consumed while the view is clickable, which keeps MOVE events arriving
		// after DOWN.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(STAR_COUNT * mStarSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(mStarSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = mStarSize / 2f;
		for (int i = 0; i < STAR_COUNT; i++) {
			mPaint.setColor(i < mStar ? ColoredRatingBar.STAR_COLOR : EMPTY_COLOR);
			// Each star is centred in its cell at paddingLeft + r + i * size, with a radius of 85%
			// of half the cell.
			canvas.drawPath(ColoredRatingBar.starPath(getPaddingLeft() + r + i * mStarSize, getPaddingTop() + r, r * 0.85f), mPaint);
		}
	}
}
