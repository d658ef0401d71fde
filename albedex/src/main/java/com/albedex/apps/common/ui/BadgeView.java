/*
 * Small rounded text badge pinned to another view. setTargetView adds the badge to the overlay of
 * the target or its parent and listens for the target's layout changes. Every setter, text change
 * and target relayout then measures the badge again and places it with Gravity.apply inside the
 * target's bounds less the margins. A static weak map from target to badge lets a new badge detach
 * the previous one.
 */
package com.albedex.apps.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 角标：叠加在目标视图的角上显示数字或文字。
 * 角标画在目标(是ViewGroup时)或其父布局的浮层(overlay)上，不改变布局层级，目标的点击不受影响；
 * 一个目标上只保留最后设置的角标。
 */
public class BadgeView extends TextView {

	/**
	 * Weak keys let a target that is no longer referenced elsewhere be collected along with its
	 * entry.
	 */
	private static final Map<View, BadgeView> BADGES = new WeakHashMap<View, BadgeView>();

	private View mTarget;
	private ViewGroup mHost;
	private int mGravity = Gravity.RIGHT | Gravity.TOP;
	private final Rect mMargins = new Rect();
	private final View.OnLayoutChangeListener mRelayout = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
			layoutOnTarget();
		}
	};

	public BadgeView(Context context) {
		super(context);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(dip2Px(5), dip2Px(1), dip2Px(5), dip2Px(1));
		// Calls layoutOnTarget during construction, which returns at once because no target is set
		// yet.
		setBackground(9, Color.RED);
	}

	public void setTargetView(View target) {
		// Detaches from the previous target first so it keeps no listener, map entry or overlay
		// child from this badge.
		if (mTarget != null) {
			mTarget.removeOnLayoutChangeListener(mRelayout);
			BADGES.remove(mTarget);
			mHost.getOverlay().remove(this);
			mTarget = null;
			mHost = null;
		}
		if (target == null) {
			return;
		}
		BadgeView old = BADGES.get(target);
		if (old != null) {
			// Detaching the old badge also removes its map entry, before this badge is stored for
			// the same target.
			old.setTargetView(null);
		}
		mTarget = target;
		// A target that is not a ViewGroup must already have a parent, since the parent's overlay
		// holds the badge.
		mHost = target instanceof ViewGroup ? (ViewGroup) target : (ViewGroup) target.getParent();
		BADGES.put(target, this);
		mHost.getOverlay().add(this);
		target.addOnLayoutChangeListener(mRelayout);
		// Placed immediately, and again on each later layout change of the target through
		// mRelayout.
		layoutOnTarget();
	}

	public void setBadgeCount(int count) {
		setText(String.valueOf(count));
	}

	/**
	 * 圆角背景，半径单位dip
	 */
	public void setBackground(int dipRadius, int badgeColor) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(dip2Px(dipRadius));
		drawable.setColor(badgeColor);
		setBackgroundDrawable(drawable);
		layoutOnTarget();
	}

	/**
	 * 角标在目标上的位置，未指定垂直方向时靠上
	 */
	public void setBadgeGravity(int gravity) {
		// Example: Gravity.LEFT alone has no vertical bits, so it becomes LEFT | TOP.
		mGravity = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0 ? gravity | Gravity.TOP : gravity;
		layoutOnTarget();
	}

	/**
	 * 与目标边缘的距离，单位dip
	 */
	public void setBadgeMargin(int leftDipMargin, int topDipMargin, int rightDipMargin, int bottomDipMargin) {
		mMargins.set(dip2Px(leftDipMargin), dip2Px(topDipMargin), dip2Px(rightDipMargin), dip2Px(bottomDipMargin));
		layoutOnTarget();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		layoutOnTarget();
	}

	/**
	 * 浮层中的视图不参与布局，按目标的位置自行测量和摆放
	 */
	private void layoutOnTarget() {
		if (mTarget == null) {
			return;
		}
		// UNSPECIFIED lets the badge take the size its text and padding need.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(unspecified, unspecified);
		// Overlay coordinates belong to mHost: a target that is the host uses its own box from
		// 0,0, otherwise the target's left, top, right and bottom within its parent.
		Rect container = mTarget == mHost ? new Rect(0, 0, mTarget.getWidth(), mTarget.getHeight())
				: new Rect(mTarget.getLeft(), mTarget.getTop(), mTarget.getRight(), mTarget.getBottom());
		// Margins shrink the box, e.g. a target from 0 to 100 px wide with a 4 px right margin
		// leaves 0 to 96.
		container.set(container.left + mMargins.left, container.top + mMargins.top,
				container.right - mMargins.right, container.bottom - mMargins.bottom);
		Rect out = new Rect();
		Gravity.apply(mGravity, getMeasuredWidth(), getMeasuredHeight(), container, out);
		layout(out.left, out.top, out.right, out.bottom);
		invalidate();
	}

	private int dip2Px(float dip) {
		// Rounds to the nearest pixel, e.g. 5 dip at density 2.0 gives 10, and at 1.5 gives 8 (7.5
		// + 0.5).
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}
}
