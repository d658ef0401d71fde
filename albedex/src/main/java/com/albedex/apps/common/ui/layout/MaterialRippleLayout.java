/*
 * A FrameLayout that draws a translucent circle expanding from the touch point over its children.
 * dispatchTouchEvent starts the ripple on every ACTION_DOWN while enabled, before the children see
 * the event. A ValueAnimator grows mRadius and redraws on each frame, and dispatchDraw paints the
 * circle after the children so it lies on top. Because the layout is clickable itself, it receives
 * clicks the children don't consume.
 */
package com.albedex.apps.common.ui.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 点击水波纹容器：包住一个(不可点击的)子视图，点在子视图上也交给本容器的OnClickListener，并从触点画出扩散的波纹
 */
public class MaterialRippleLayout extends FrameLayout {

	private static final int RIPPLE_COLOR = 0x33000000;
	private static final int RIPPLE_DURATION = 350;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRippleX, mRippleY, mRadius;
	private ValueAnimator mAnimator;

	public MaterialRippleLayout(Context context) {
		this(context, null);
	}

	public MaterialRippleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(RIPPLE_COLOR);
		setClickable(true);
		setWillNotDraw(false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startRipple(event.getX(), event.getY());
		}
		return super.dispatchTouchEvent(event);
	}

	private void startRipple(float x, float y) {
		// Cancelling the previous ripple fires its end listener, which resets mRadius before the
		// new ripple starts.
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mRippleX = x;
		mRippleY = y;
		// The circle grows to the view's diagonal so it covers the whole view from any start
		// point; a 300x400 view gives a final radius of 500.
		mAnimator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()));
		mAnimator.setDuration(RIPPLE_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mRadius = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Zero hides the circle, since dispatchDraw only draws a positive radius.
				mRadius = 0;
				invalidate();
			}
		});
		mAnimator.start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mRadius > 0) {
			canvas.drawCircle(mRippleX, mRippleY, mRadius, mPaint);
		}
	}
}
