/*
 * Shows the registration agreement in a scrollable text view, with a back button that finishes
 * this screen and returns to the screen that opened it.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.global.AppManager;

public class RegistProtocolActivity extends BaseActivity {

	private TextView tvRegistPro;
	private Button btnBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_protocol);		
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}
	
	@Override
	protected void findViewById() {
		tvRegistPro = (TextView) findViewById(R.id.regist_protocol_tv_pro);
		btnBack = (Button) findViewById(R.id.regist_protocol_btn_back);
	}
	
	@Override
	protected void initView() {
		// Lets the TextView scroll text that is longer than its visible height.
		tvRegistPro.setMovementMethod(ScrollingMovementMethod.getInstance());
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
