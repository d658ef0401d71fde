/*
 * Shows the landing page of the home tab. The title is set to the application label, and two
 * buttons pass the enterprise tag or the person tag to HomeActivity's static setCurrentTabByTag.
 * onCreate registers the screen with AppManager.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.global.AppManager;

/**
 * 首页：HomeActivity 默认显示的标签，引向企业和个人两个标签
 */
public class IndexActivity extends BaseActivity {

	private TextView titleTv;									// 标题
	private Button enterpriseBtn;								// 企业
	private Button personBtn;									// 个人

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		AppManager.getInstance().addActivity(this);
		// Views must be bound before initView runs, because initView calls methods on every one of
		// them.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		titleTv = (TextView) findViewById(R.id.index_title);
		enterpriseBtn = (Button) findViewById(R.id.index_enterprise);
		personBtn = (Button) findViewById(R.id.index_person);
	}

	@Override
	protected void initView() {
		// The title comes from the application label as resolved by the package manager, not from
		// a fixed layout string.
		titleTv.setText(getApplicationInfo().loadLabel(getPackageManager()));
		// The switch goes through HomeActivity, which also checks the matching radio button.
		enterpriseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.setCurrentTabByTag(HomeActivity.TAB_ENTERPRISE);
			}
		});
		personBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeActivity.setCurrentTabByTag(HomeActivity.TAB_PERSON);
			}
		});
	}
}
