/*
 * Shows a clear icon in the right compound drawable slot only while the field has focus and text,
 * and clears the text when a touch is released over that icon. The icon stays in mClearDrawable
 * while the slot is emptied or refilled by the focus and text-change callbacks.
 */
package com.dalratec.app.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除图标的输入框：有焦点且有内容时右侧显示清除图标，点击清空。
 * 图标取布局的 drawableRight，没有时用系统的清除图标。
 */
public class ClearEditText extends EditText {
	private Drawable mClearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 2 is the right drawable, as set in the layout.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
			// The fallback icon is 1.5 times the text size, e.g. 16 px text gives 24 px;
			// setCompoundDrawables draws with the drawable's own bounds, so they must be set.
			int size = (int) (getTextSize() * 1.5f);
			mClearDrawable.setBounds(0, 0, size, size);
		}
		setClearIconVisible(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The slot is checked so a touch while the icon is hidden never clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			int right = getWidth() - getPaddingRight();
			// The hit zone is the icon's width left of the right padding; the vertical position is
			// not checked.
			if (event.getX() <= right && event.getX() >= right - mClearDrawable.getBounds().width()) {
				setText("");
			}
		}
		// The event still goes to EditText, so cursor and focus handling continue after clearing.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Losing focus hides the icon; gaining it shows the icon only if text is already present.
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		setClearIconVisible(hasFocus() && text.length() > 0);
	}

	private void setClearIconVisible(boolean visible) {
		// 构造函数中 setText 会先回调 onTextChanged
		if (mClearDrawable == null) {
			return;
		}
		// Keeps the left, top and bottom drawables and swaps only the right one.
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}
}
