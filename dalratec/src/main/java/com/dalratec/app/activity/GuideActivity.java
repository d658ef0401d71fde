/*
 * Shows a start button on the guide layout; tapping it stores 1 under "count" in private
 * preferences, opens HomeActivity and finishes this screen.
 */
package com.dalratec.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.global.AppManager;

/**
 * 引导页面：首次启动时显示，点开始后记下 count，以后启动直接进首页
 */
public class GuideActivity extends BaseActivity {

	private Button startBtn;									// 开始按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		startBtn = (Button) findViewById(R.id.guide_start);
	}

	@Override
	protected void initView() {
		startBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same file, key and mode as WelComeActivity reads, so its next start skips the guide.
				SharedPreferences preferences = getSharedPreferences("count",
						MODE_PRIVATE);
				// commit() writes synchronously, so the flag is stored before HomeActivity opens;
				// its boolean result is not checked.
				preferences.edit().putInt("count", 1).commit();
				// 进入首页面
				openActivity(HomeActivity.class);
				// Finishing keeps the guide off the back stack, so Back from the home screen does
				// not return here.
				finish();
			}
		});
	}
}
