/*
 * Shows a start button that, when tapped, stores 1 under the "welcome" key in shared preferences,
 * opens HomeActivity and finishes itself so Back does not return to the guide.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.HomeActivity;
import com.albedex.apps.R;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.utils.SharedPrefsUtil;

/**
 * 首次启动的引导界面：记下已引导过，之后的启动直接进入首页
 */
@ContentView(R.layout.activity_guide)
public class GuideActivity extends BaseActivity {

	@ViewInject(R.id.guide_start_btn)
	private Button mStartButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede init so mStartButton is injected before a listener is set on it.
		ViewUtils.inject(this);
		init();
	}

	@Override
	public void init() {
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefsUtil.putValue(GuideActivity.this, "welcome", 1);
				openActivity(HomeActivity.class);
				finish();
			}
		});
	}
}
