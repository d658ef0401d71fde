/*
 * Splash screen that fades in its root layout and routes by a stored count. A count of zero or
 * less, including no stored value, goes straight to GuideActivity. A higher count waits for the
 * fade plus 300 ms, then opens HomeActivity.
 */
package com.dalratec.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;

/**
 * 欢迎页面
 */
public class WelComeActivity extends BaseActivity {
	/** 动画时间 */
	public static final int ANIMATION_TIME = 1500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
	}

	@Override
	protected void initView() {
		AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
		aa.setDuration(ANIMATION_TIME);
		findViewById(R.id.welcome_rl).startAnimation(aa);

		SharedPreferences preferences = getSharedPreferences("count",
				MODE_PRIVATE);
		int count = preferences.getInt("count", 0);
		// The guide path opens immediately without waiting for the fade; the count is only read
		// here.
		if (count <= 0) {
			// 进入引导页面
			openActivity(GuideActivity.class);
			finish();
		} else {
			// The delay is 1500 + 300 = 1800 ms.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// 进入首页面
					openActivity(HomeActivity.class);
					finish();
				}
			}, ANIMATION_TIME + 300);
		}
	}
}
