/*
 * Verifies a phone number for the logged-in user in two steps: it requests an SMS code, then
 * submits that code. Each button click checks the input fields on the UI thread, shows a loading
 * dialog and starts a new background thread that calls UserBizImpl. The thread reports back by
 * sending a message with what 257 and a Bundle to one of two Handlers. toastHandler shows the text
 * and starts the countdown only after a successful code request, and verifyHandler closes the
 * screen when confirmation succeeds. The dialog field is shared: each click replaces it, and the
 * worker thread dismisses whichever dialog the field holds when the thread finishes.
 */
package com.dalratec.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.ui.ClearEditText;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 用户应用程序手机号验证
 */
public class UserPhoneVerifyActivity extends BaseActivity {
	private Button btnBack; // 返回按钮
	private ClearEditText cetUsername; // 手机号输入框
	private ClearEditText cetVerifyCode; // 验证码输入框
	private Button btnVerifyCode; // 获取验证码
	private Button btnNext; // 下一步
	private Thread phoneVCodeThread; // 获取手机验证码子线程
	private Thread phoneConfirmThread; // 手机号验证子线程
	/**
	 * Locks btnVerifyCode after a successful code request; it is created once in initView and
	 * started by toastHandler.
	 */
	private TimeCount time;
	/**
	 * Reassigned on every click before its worker thread starts; that thread dismisses it.
	 */
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_phone_verify);

		// 把Activity添加到Application中
		AppManager.getInstance().addActivity(this);

		// Must run before initView, which attaches listeners to the views looked up here.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		this.btnBack = (Button) this
				.findViewById(R.id.user_phone_verify_btn_back);
		this.btnVerifyCode = (Button) this
				.findViewById(R.id.user_phone_verify_btn_verify_code);
		this.btnNext = (Button) this.findViewById(R.id.user_phone_verify_btn_next);
		this.cetUsername = (ClearEditText) this
				.findViewById(R.id.user_phone_verify_cet_username);
		this.cetVerifyCode = (ClearEditText) this
				.findViewById(R.id.user_phone_verify_cet_verify_code);
	}

	@Override
	protected void initView() {
		// 60000 ms in total with a tick every 1000 ms gives roughly a 60-second lockout of the
		// code button.
		time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});
		this.btnVerifyCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The code request starts only when changeEditTextToNull returns true for the
				// phone field; the string passed is the prompt it is given for that field.
				if (CommonTools.changeEditTextToNull(
						UserPhoneVerifyActivity.this, cetUsername, "请填写手机号码")) {
					phoneVCodeThread = new Thread(new PhoneVCodeThread());
					dialog = new LoadingDialog(UserPhoneVerifyActivity.this,"正在获取,请稍等...");
					dialog.show();
					phoneVCodeThread.start();
				}
			}
		});
		this.btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both checks must pass, and && skips the code-field check when the phone check
				// already fails.
				if (CommonTools.changeEditTextToNull(
						UserPhoneVerifyActivity.this, cetUsername, "请填写手机号码")
						&& CommonTools.changeEditTextToNull(
								UserPhoneVerifyActivity.this, cetVerifyCode,
								"请填写验证码")) {
					phoneConfirmThread = new Thread(new PhoneConfirmThread());
					dialog = new LoadingDialog(UserPhoneVerifyActivity.this,"正在验证,请稍等...");
					dialog.show();
					phoneConfirmThread.start();
				}
			}
		});
	}

	/**
	 * 获取手机验证码线程
	 */
	private class PhoneVCodeThread implements Runnable {
		public void run() {
			try {
				// The field text is read on the worker thread, just before findVcodeForTelephone
				// is called.
				String phoneNumber = cetUsername.getText().toString();
				UserBiz userBiz = new UserBizImpl();
				ResultVO rv = userBiz.findVcodeForTelephone(phoneNumber);
				if (rv != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					// On "success" the server's desc is replaced by a fixed message and isStart is
					// set, which toastHandler needs before it starts the countdown; other statuses
					// pass desc through without isStart, so getBoolean later yields false.
					if("success".equals(rv.getStatus())){
						data.putString("desc", "获取成功，短信验证码已发出。");
						data.putString("status", rv.getStatus());
						data.putBoolean("isStart", true);
					}else{
						data.putString("desc", rv.getDesc());
						data.putString("status", rv.getStatus());
					}
					// 257 is the only what value either handler acts on; any other value is
					// ignored.
					message.what = 257;
					message.setData(data);
					toastHandler.sendMessage(message);
					dialog.dismiss();
				}
			} catch (ConnectTimeoutException e) {
				Message message = new Message();
				Bundle data = new Bundle();
				// No status key is set, so toastHandler only shows the text, and the countdown
				// stays off so the user can ask again.
				data.putString("desc", "网络连接超时");
				message.what = 257;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, UserPhoneVerifyActivity.this,false);
			} catch (Exception e) {
				Message message = new Message();
				Bundle data = new Bundle();
				// Any other failure is reported with the not_network string resource.
				data.putString("desc", getString(R.string.not_network));
				message.what = 257;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, UserPhoneVerifyActivity.this,false);
			}
		}
	}

	/**
	 * 手机号验证线程
	 */
	private class PhoneConfirmThread implements Runnable {
		public void run() {
			try {
				// Supplies the user id that telephoneAuth receives together with the phone number
				// and the code.
				MUserinfo muserinfo = CommonTools.getMUserinfo(getApplicationContext());
				String code = cetVerifyCode.getText().toString();
				String phoneNumber = cetUsername.getText().toString();
				UserBiz userBiz = new UserBizImpl();
				ResultVO rv = userBiz.telephoneAuth(phoneNumber, muserinfo.getId(), code);
				if (rv !=null) {
					Message message = new Message();
					Bundle data = new Bundle();
					data.putString("desc", rv.getDesc());
					data.putString("status", rv.getStatus());
					data.putString("phoneNumber", phoneNumber);
					message.what = 257;
					message.setData(data);
					// Results go to verifyHandler, which decides whether to close the screen;
					// failures below go to toastHandler instead.
					verifyHandler.sendMessage(message);
					dialog.dismiss();
				}
			} catch (ConnectTimeoutException e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", "网络连接超时");
				message.what = 257;
				message.setData(data);
				// A timeout goes to toastHandler rather than verifyHandler; it carries no status,
				// so only its text is shown.
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, UserPhoneVerifyActivity.this,false);
			} catch (Exception e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", getString(R.string.not_network));
				message.what = 257;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, UserPhoneVerifyActivity.this,false);
			}
		}
	}

	/**
	 * 倒数定时器
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长，以及计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btnVerifyCode.setText("重新获取验证码");
			btnVerifyCode.setClickable(true);
			btnVerifyCode.setBackgroundColor(Color.parseColor("#4FC1E9"));

		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			btnVerifyCode.setBackgroundColor(Color.parseColor("#3BAFDA"));
			btnVerifyCode.setClickable(false);
			btnVerifyCode.setText(millisUntilFinished / 1000 + "秒后可重新发送");
			
		}
	}
	
	/**
	 * 发送短信验证码线程Handler
	 */
	private Handler toastHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				Bundle b = msg.getData();
				CommonTools.showShortToast(UserPhoneVerifyActivity.this, b.getString("desc"));
				// The countdown starts only when the status is "success" and isStart is true;
				// timeouts and failed requests carry neither.
				if("success".equals(b.getString("status")) && b.getBoolean("isStart")){
					time.start();
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run too, and that method does
			// nothing on a plain Handler.
			return false;
		}
	});
	
	/**
	 * 验证短信验证码线程Handler
	 */
	private Handler verifyHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				Bundle b = msg.getData();
				// Only "success" closes the screen. Other statuses show the server's desc.
				if ("success".equals(b.getString("status"))) {
					CommonTools.showShortToast(UserPhoneVerifyActivity.this, "手机号验证成功!");
					closeActivity();
				} else {
					CommonTools.showShortToast(UserPhoneVerifyActivity.this, b.getString("desc"));
				}
				break;
			}
			return false;
		}
	});
}
