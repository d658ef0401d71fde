/*
 * Discount-code screen: the user enters a code, and a background Runnable asks
 * UserBiz.findPreperPrice for its price. The result is posted with what 257 to verifyHandler on
 * the main thread. On success that handler opens PaymentActivity with codePrice and closes this
 * screen; otherwise it shows an error toast. Back, by button or key, returns to PaymentActivity
 * without a price.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.ClearEditText;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;

import java.util.Map;

public class SaleActivity extends BaseActivity {
	private Button saleBtnBack;
	private Button saleBtnLogin;
	private ClearEditText saleCetUsername;
	
	/**
	 * Status is put in the bundle only on success, so a null map or any failed lookup reaches the
	 * else branch and shows the error toast.
	 */
	private Handler verifyHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				Bundle bundle = msg.getData();
				double codePrice = bundle.getDouble("codePrice");
				String status = bundle.getString("status");
				if ("success".equals(status)) {
					Bundle pBundle = new Bundle();
					pBundle.putDouble("codePrice", codePrice);
					openActivity(PaymentActivity.class, pBundle);
					closeActivity();
				} else {
					CommonTools.showShortToast(getApplicationContext(), "输入的优惠码有误!");
				}
				break;
			}
			return false;
		}
	});
	
	/**
	 * A single Thread object created with the activity; each login click hands this same object to
	 * a new ThreadPool. An exception is reported and posts no message, so no toast appears.
	 */
	private Thread verifyThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			try {
				Message message = new Message();
				Bundle data = new Bundle();
				UserBiz biz = new UserBizImpl();
				String code = saleCetUsername.getText().toString();
				Map<String, Object> resultMap = biz.findPreperPrice(code);
				if (resultMap != null) {
					ResultVO resultVO = (ResultVO) resultMap.get("result");
					if ("success".equals(resultVO.getStatus())) {
						// The map value is cast to Double and unboxed into the primitive price.
						double codePrice = (Double) resultMap.get("codePrice");
						data.putDouble("codePrice", codePrice);
						data.putString("status", resultVO.getStatus());
					}
				}
				message.setData(data);
				message.what = 257;
				verifyHandler.sendMessage(message);
			} catch (Exception e) {
				CommonTools.sendException(e, SaleActivity.this, false);
			}
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sale);
		
		AppManager.getInstance().addActivity(this);
		
		this.findViewById();
		
		this.initView();
	}
	
	@Override
	protected void findViewById() {
		saleCetUsername = (ClearEditText) findViewById(R.id.sale_cet_username);
		saleBtnBack     = (Button)        findViewById(R.id.sale_btn_back);
		saleBtnLogin    = (Button)        findViewById(R.id.sale_btn_login);
	}

	@Override
	protected void initView() {
		saleBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openActivity(PaymentActivity.class);
				closeActivity();
			}
		});
		saleBtnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ThreadPool threadPool = new ThreadPool();
				threadPool.submit(verifyThread);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(PaymentActivity.class);
			this.closeActivity();
			// Returns true, consuming the back key after switching to PaymentActivity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
