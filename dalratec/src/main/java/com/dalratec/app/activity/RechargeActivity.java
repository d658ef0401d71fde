/*
 * Shows the recharge layout, registers with AppManager and wires the back button to closeActivity.
 * findViewById must run before initView because the listener is attached to the button it looks
 * up.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.global.AppManager;

/**
 * 充值页面
 */
public class RechargeActivity extends BaseActivity {
	
	private Button rechargeBtnBack;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_recharge);
         AppManager.getInstance().addActivity(this);
         findViewById();
         initView();
     }
	
    @Override
	protected void findViewById() {
    	this.rechargeBtnBack = (Button) findViewById(R.id.recharge_btn_back);
	}
    
	@Override
	protected void initView() {
		   //返回事件
	       this.rechargeBtnBack.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 			closeActivity();
	 			}
	 		}); 
	}
}
