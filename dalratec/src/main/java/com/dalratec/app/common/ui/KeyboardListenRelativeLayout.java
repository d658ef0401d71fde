/*
 * Reports the soft keyboard appearing or hiding by watching this layout's size change when the
 * window resizes. Only a change in height with the width unchanged is counted. A shrink is
 * reported as state 1 and a growth as state 0 to the single registered listener, if one is set.
 */
package com.dalratec.app.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 监听软键盘弹出/收起的 RelativeLayout（窗口需 adjustResize）：高度变小为弹出，变大为收起。
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {
	private static final int KEYBOARD_STATE_HIDE = 0;
	private static final int KEYBOARD_STATE_SHOW = 1;

	private IOnKeyboardStateChangedListener onKeyboardStateChangedListener;

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		this.onKeyboardStateChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh 0 means the first layout pass, which is skipped, and a width change means rotation
		// rather than the keyboard. For example, a height going from 1200 to 700 at the same width
		// gives SHOW.
		if (onKeyboardStateChangedListener != null && oldh != 0 && w == oldw && h != oldh) {
			onKeyboardStateChangedListener.onKeyboardStateChanged(
					h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
		}
	}

	public interface IOnKeyboardStateChangedListener {
		/** state：1 键盘弹出，0 键盘收起 */
		void onKeyboardStateChanged(int state);
	}
}
