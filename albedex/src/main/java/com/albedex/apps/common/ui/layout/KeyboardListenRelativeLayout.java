/*
 * A RelativeLayout that infers soft-keyboard show or hide from changes in its own height and
 * reports KEYBOARD_STATE_SHOW or KEYBOARD_STATE_HIDE to a single listener.
 */
package com.albedex.apps.common.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 根据自身高度变化判断软键盘弹出(-3)或收起(-2)
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {

	public static final int KEYBOARD_STATE_HIDE = -2;
	public static final int KEYBOARD_STATE_SHOW = -3;

	public interface IOnKeyboardStateChangedListener {
		void onKeyboardStateChanged(int state);
	}

	private IOnKeyboardStateChangedListener onKeyboardStateChangedListener;

	public KeyboardListenRelativeLayout(Context context) {
		super(context);
	}

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		this.onKeyboardStateChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 宽度不变而高度变化超过100dp才算键盘，排除首次布局和旋转
		if (onKeyboardStateChangedListener == null || oldh == 0 || w != oldw) {
			return;
		}
		// 100dp in pixels, 300px at density 3: a drop from 1800 to 1000 reports SHOW, while a
		// 200px change reports nothing.
		int threshold = (int) (100 * getResources().getDisplayMetrics().density);
		// Shrinking past the threshold means the keyboard took space, and growing by the same
		// margin means it left.
		if (oldh - h > threshold) {
			onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
		} else if (h - oldh > threshold) {
			onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
		}
	}
}
