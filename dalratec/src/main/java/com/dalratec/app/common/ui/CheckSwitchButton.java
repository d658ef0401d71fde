/*
 * A Switch with only the two-argument constructor, so it can be inflated from a layout but not
 * created in code with just a Context.
 */
package com.dalratec.app.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * 开关按钮
 */
public class CheckSwitchButton extends Switch {

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
