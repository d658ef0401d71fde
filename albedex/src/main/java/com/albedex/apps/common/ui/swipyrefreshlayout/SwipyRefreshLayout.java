/*
 * A ViewGroup that lets its content child be pulled down at its top or up at its bottom to start a
 * refresh, with a circular progress indicator following the pull. onInterceptTouchEvent only
 * watches for movement past the touch slop, in an allowed direction, where the content can't
 * scroll further. onTouchEvent then turns finger distance into mOffset and indicator progress. On
 * release past the trigger distance, setRefreshing(true, true) pins the indicator and notifies the
 * listener; callers end the refresh with setRefreshing(false). mPullFrom decides which edge the
 * indicator comes from.
 */
package com.albedex.apps.common.ui.swipyrefreshlayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 下拉/上拉刷新容器：内容到顶时下拉(TOP)、到底时上拉(BOTTOM)，拉过触发距离松手即刷新。
 * 可拉的方向由setDirection决定，默认TOP。
 */
public class SwipyRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    /**
     * Half of the finger's travel becomes indicator travel.
     */
    private static final float DRAG_RATE = .5f;
    private static final int CIRCLE_DIAMETER_DP = 40;
    private static final int TRIGGER_DISTANCE_DP = 64;

    /**
     * The indicator circle, added as a child in the constructor and kept GONE while mOffset is 0.
     */
    private final ImageView mCircleView;
    private final CircularProgressDrawable mProgress;
    private final int mTouchSlop, mCircleSize, mTriggerDistance;
    /**
     * The content child, found lazily by ensureTarget as the first child that isn't mCircleView.
     */
    private View mTarget;
    private OnRefreshListener mListener;
    private SwipyRefreshLayoutDirection mDirection = SwipyRefreshLayoutDirection.TOP;
    // 当前拉动或刷新来自哪一端
    private SwipyRefreshLayoutDirection mPullFrom = SwipyRefreshLayoutDirection.TOP;
    /**
     * mRefreshing blocks all touch handling; mBeingDragged becomes true once a pull has passed the
     * slop.
     */
    private boolean mRefreshing, mBeingDragged;
    /**
     * mInitialY is the y the pull is measured from; mOffset is how far, in pixels, the indicator
     * has come in from its edge.
     */
    private float mInitialY, mOffset;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mCircleSize = (int) (CIRCLE_DIAMETER_DP * density);
        mTriggerDistance = (int) (TRIGGER_DISTANCE_DP * density);
        mProgress = new CircularProgressDrawable(context);
        mProgress.setStyle(CircularProgressDrawable.DEFAULT);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.WHITE);
        mCircleView = new ImageView(context);
        ViewCompat.setBackground(mCircleView, circle);
        ViewCompat.setElevation(mCircleView, 4 * density);
        mCircleView.setImageDrawable(mProgress);
        mCircleView.setVisibility(View.GONE);
        addView(mCircleView);
        // Without this, getChildDrawingOrder is not consulted.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        mDirection = direction;
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            // Resource ids are resolved to colour values, which is what the progress drawable
            // takes.
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        mProgress.setColorSchemeColors(colors);
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * 由代码开始或结束刷新，不回调OnRefreshListener
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing == mRefreshing) {
            return;
        }
        if (refreshing) {
            // A refresh started from code shows at the bottom only when the direction is exactly
            // BOTTOM; TOP and BOTH use the top edge.
            mPullFrom = mDirection == SwipyRefreshLayoutDirection.BOTTOM
                    ? SwipyRefreshLayoutDirection.BOTTOM : SwipyRefreshLayoutDirection.TOP;
        }
        setRefreshing(refreshing, false);
    }

    /**
     * Shared by refreshes started from code (notify false) and by a release after a pull (notify
     * true). Starting fixes the spinner arc and parks the circle at the trigger distance; stopping
     * resets the offset, which hides it.
     */
    private void setRefreshing(boolean refreshing, boolean notify) {
        mRefreshing = refreshing;
        if (refreshing) {
            mProgress.setArrowEnabled(false);
            mProgress.setStartEndTrim(0f, .8f);
            setOffset(mTriggerDistance);
            mProgress.start();
            if (notify && mListener != null) {
                mListener.onRefresh(mPullFrom);
            }
        } else {
            mProgress.stop();
            setOffset(0);
        }
    }

    private boolean canPull(SwipyRefreshLayoutDirection from) {
        // BOTH allows pulls from either end.
        return mDirection == SwipyRefreshLayoutDirection.BOTH || mDirection == from;
    }

    private void ensureTarget() {
        if (mTarget == null) {
            // The search runs only while mTarget is null; once set it is never looked up again, so
            // a child added later is not picked.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != mCircleView) {
                    mTarget = getChildAt(i);
                    break;
                }
            }
        }
    }

    private void startDragIfNeeded(float dy) {
        // dy > 0 is a downward finger move, so a TOP pull starts only when the content can't
        // scroll up any further. Moving mInitialY by the slop makes the pull start near 0 instead
        // of jumping: with slop 24, DOWN at 100 and a move to 130, mInitialY becomes 124 and the
        // pull is 6 * 0.5 = 3px.
        if (dy > mTouchSlop && canPull(SwipyRefreshLayoutDirection.TOP) && !mTarget.canScrollVertically(-1)) {
            mPullFrom = SwipyRefreshLayoutDirection.TOP;
            mInitialY += mTouchSlop;
            mBeingDragged = true;
        } else if (dy < -mTouchSlop && canPull(SwipyRefreshLayoutDirection.BOTTOM) && !mTarget.canScrollVertically(1)) {
            // The mirror case: an upward move with the content at its bottom starts a BOTTOM pull.
            mPullFrom = SwipyRefreshLayoutDirection.BOTTOM;
            mInitialY -= mTouchSlop;
            mBeingDragged = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        // Touches are ignored while refreshing, so a second refresh can't start before
        // setRefreshing(false).
        if (!isEnabled() || mRefreshing || mTarget == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    startDragIfNeeded(ev.getY() - mInitialY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        // Returning true takes the gesture away from the content once the pull has started.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ensureTarget();
        if (!isEnabled() || mRefreshing || mTarget == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - mInitialY;
                if (!mBeingDragged) {
                    // The slop check is repeated here because events can reach onTouchEvent
                    // directly when no child consumed the DOWN.
                    startDragIfNeeded(dy);
                }
                if (mBeingDragged) {
                    // Distance in the pull direction, halved and held between 0 and 1.5 trigger
                    // distances: with a 192px trigger, a 500px finger move gives 250px, which is
                    // under the 288px cap.
                    float pull = (mPullFrom == SwipyRefreshLayoutDirection.TOP ? dy : -dy) * DRAG_RATE;
                    pull = Math.max(0, Math.min(pull, mTriggerDistance * 1.5f));
                    // percent grows the arrow and the arc until they are full at the trigger
                    // distance, while the rotation keeps rising up to 0.75 at the cap.
                    float percent = Math.min(1f, pull / mTriggerDistance);
                    mProgress.setArrowEnabled(true);
                    mProgress.setArrowScale(percent);
                    mProgress.setStartEndTrim(0f, .8f * percent);
                    mProgress.setProgressRotation(pull / mTriggerDistance * .5f);
                    setOffset(pull);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    // A refresh starts only on a real UP with the circle at or past the trigger
                    // distance; CANCEL or a short pull drops the offset to 0 at once.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && mOffset >= mTriggerDistance) {
                        setRefreshing(true, true);
                    } else {
                        setOffset(0);
                    }
                }
                return false;
        }
        // Returning true, including for DOWN, is what keeps the following MOVE events coming here.
        return true;
    }

    private void setOffset(float offset) {
        mOffset = offset;
        mCircleView.setVisibility(offset > 0 ? View.VISIBLE : View.GONE);
        layoutCircle();
    }

    /**
     * The circle is centred horizontally. For TOP its bottom edge sits mOffset below the top; for
     * BOTTOM its top edge sits mOffset above the bottom. With offset 192 and size 120, top is 72
     * for TOP and height - 192 for BOTTOM.
     */
    private void layoutCircle() {
        int left = (getMeasuredWidth() - mCircleSize) / 2;
        int top = mPullFrom == SwipyRefreshLayoutDirection.TOP
                ? (int) mOffset - mCircleSize : getMeasuredHeight() - (int) mOffset;
        mCircleView.layout(left, top, left + mCircleSize, top + mCircleSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers, and the content is then forced to fill it exactly,
        // minus padding.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        ensureTarget();
        if (mTarget != null) {
            mTarget.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
        mCircleView.measure(MeasureSpec.makeMeasureSpec(mCircleSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mCircleSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureTarget();
        if (mTarget != null) {
            mTarget.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + mTarget.getMeasuredWidth(),
                    getPaddingTop() + mTarget.getMeasuredHeight());
        }
        // Placing the circle again after every layout keeps it in line with mOffset and the new
        // size.
        layoutCircle();
    }

    // 进度圈画在内容之上
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Draws the circle last: the final slot returns the circle's index and the other slots
        // shift past it. With the circle at index 0 and 2 children, the order is 1 then 0.
        int circleIndex = indexOfChild(mCircleView);
        if (i == childCount - 1) {
            return circleIndex;
        }
        return i >= circleIndex ? i + 1 : i;
    }
}
