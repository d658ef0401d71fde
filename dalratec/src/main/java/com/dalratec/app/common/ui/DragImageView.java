/*
 * Image view that keeps the picture in an image matrix. fitCenter resets the matrix to fit the
 * view centered whenever the bitmap or the size changes. onTouchEvent drives a state machine: DOWN
 * snapshots the matrix and starts DRAG, a second finger far enough away switches to ZOOM about the
 * midpoint, and each MOVE rebuilds the matrix from the snapshot plus the current translation or
 * scale, then checkBounds pulls it back into view. A release with no movement past the touch slop
 * counts as a click.
 */
package com.dalratec.app.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可拖动、两指缩放的图片。图片大于屏幕时可拖动到边缘，小于屏幕时居中；轻点为点击。
 */
public class DragImageView extends ImageView {
	/**
	 * Gesture modes: NONE ignores moves, DRAG translates, ZOOM scales.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private Activity mActivity;
	/**
	 * When positive, bounds use the smaller of this and the view size; 0 means the view size
	 * alone.
	 */
	private int screen_W;
	private int screen_H;

	/**
	 * matrix is the current transform; savedMatrix is the snapshot at gesture start, so each move
	 * is applied to the snapshot and deltas never accumulate.
	 */
	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private float startX, startY, startDist, midX, midY;
	/**
	 * Set once the gesture counts as a drag or zoom; suppresses the click on release.
	 */
	private boolean moved;
	private final int touchSlop;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Each new bitmap is refitted, which drops any earlier zoom and pan.
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	/** 图片按比例放进控件并居中 */
	private void fitCenter() {
		Drawable d = getDrawable();
		// Width is 0 before layout; onSizeChanged refits once the size is known.
		if (d == null || getWidth() == 0) {
			return;
		}
		// CENTER keeps the aspect ratio: a 2000×1000 image in a 1000×1000 view scales by 0.5 to
		// 1000×500 and moves down 250.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			startX = event.getX();
			startY = event.getY();
			mode = DRAG;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDist = spacing(event);
			// The fingers must be more than the touch slop apart before zooming, which keeps the
			// later division by startDist away from near-zero values; otherwise the gesture stays
			// a drag.
			if (startDist > touchSlop) {
				savedMatrix.set(matrix);
				midX = (event.getX(0) + event.getX(1)) / 2;
				midY = (event.getY(0) + event.getY(1)) / 2;
				mode = ZOOM;
				moved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = event.getX() - startX;
				float dy = event.getY() - startY;
				// After the slop is passed, moved stays true and the applied delta is the full
				// distance from the DOWN point, so the image catches up the distance already
				// travelled.
				if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
					moved = true;
				}
				if (moved) {
					matrix.set(savedMatrix);
					matrix.postTranslate(dx, dy);
				}
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				// Fingers moving from 100 px apart to 150 px give scale 1.5 about the midpoint
				// saved at the second DOWN.
				float scale = spacing(event) / startDist;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, midX, midY);
			}
			// Bounds are applied on every move, so the image never rests outside the allowed area.
			checkBounds();
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				// A touch that never passed the slop becomes a click.
				performClick();
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// After any finger lifts, the remaining finger does nothing until a new DOWN.
			mode = NONE;
			break;
		}
		// Every event is consumed, so the view keeps receiving the whole gesture.
		return true;
	}

	/**
	 * Distance between the first two pointers; called only in ZOOM or on a second-finger DOWN,
	 * when two pointers exist.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** 限制在屏幕内：小于屏幕的一边居中，大于屏幕的一边不留空白 */
	private void checkBounds() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Mapping the drawable's bounds through the matrix gives the image's on-screen rectangle.
		matrix.mapRect(rect);
		int w = screen_W > 0 ? Math.min(screen_W, getWidth()) : getWidth();
		int h = screen_H > 0 ? Math.min(screen_H, getHeight()) : getHeight();
		float dx = 0, dy = 0;
		// With w = 1000, an image 600 wide at left 100 gets dx = 200 − 100 = 100, centering it;
		// one 1500 wide at left 50 gets dx = −50, so no gap shows on the left.
		if (rect.width() <= w) {
			dx = (w - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < w) {
			dx = w - rect.right;
		}
		if (rect.height() <= h) {
			dy = (h - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < h) {
			dy = h - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}
}
