/*
 * Modal loading dialog that shows an animated indicator and an optional message. Touching outside
 * does not close it.
 */
package com.dalratec.app.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalratec.app.R;

/**
 * 自定义单次处理消息提示框
 */
public class LoadingDialog extends Dialog {
	
	/**
	 * Used only to inflate the layout in onCreate.
	 */
	private Context context;
	private String text;
	
	public LoadingDialog(Context context, String text) {
		super(context, R.style.blend_theme_dialog);
		this.context = context;
		this.text = text;
	}
	
	/**
	 * Leaves text null, so the layout's own default text stays visible.
	 */
	public LoadingDialog(Context context) {
		super(context, R.style.blend_theme_dialog);
		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//点击外部的时候不隐藏
		this.setCanceledOnTouchOutside(false);
		
		LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.blend_dialog_loading_layout, null);
		//文本
		TextView titleTv = (TextView) dialogLayout.findViewById(R.id.blend_dialog_loading_text);
		
		//载入动画
		View loadingIv = dialogLayout.findViewById(R.id.blend_dialog_loading_iv);
		// The indicator's background must be an AnimationDrawable, or this cast throws; the
		// animation starts as the dialog is created.
		AnimationDrawable anim = (AnimationDrawable) loadingIv.getBackground();
		anim.start();
		
		// A null or empty text keeps the layout's default message.
		if(text != null && !"".equals(text)){
			titleTv.setText(text);
		}
		
		setContentView(dialogLayout);
	}
	
}
