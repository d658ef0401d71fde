/*
 * Runs the verification step for resetting a password, and also for changing one when launched
 * with the int extra "changePwd" set to 1. The user enters a phone number and asks for an SMS
 * code, then enters the code. A server "success" opens FindPwdSettingActivity with the number and
 * code. Each server call runs on a fresh Thread while a LoadingDialog is shown. Results come back
 * as what 0x0101 messages whose Bundle carries "desc", "status" and other keys. Two handlers read
 * them: one shows toasts and starts the 60-second button lock, and the other moves on to the next
 * screen.
 */
package com.dalratec.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
 * 找回密码验证界面
 */
public class FindPwdVerifyActivity extends BaseActivity {

	// 下一步按钮，获取验证码按钮，返回按钮
	private Button btnNext, btnVerifyCode, btnBack;

	// 存放：手机号码，验证码 的输入框
	private ClearEditText cetUsername, cetVerifyCode;

	/**
	 * Recreated on every click of either button, so it always refers to the most recently shown
	 * loading dialog, which the worker thread dismisses.
	 */
	private LoadingDialog dialog;

	/**
	 * A new Thread is built for each click. Nothing here stops a second request from starting
	 * while one is still running.
	 */
	private Thread findPwdThread, registVCodeThread;
	
	//倒计时类
	private TimeCount time;
	
	/**
	 * Keeps the layout's title unless the screen was opened for changing the password.
	 */
	private TextView findPwdVerifyTitleTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd_verify);
		// Registers this activity with the app-wide AppManager in the same way the other screens
		// do.
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}

	/**
	 * 用于获取控件的id
	 */
	@Override
	protected void findViewById() {
		btnNext = (Button) findViewById(R.id.find_pwd_verify_btn_next);
		btnVerifyCode = (Button) findViewById(R.id.find_pwd_verify_btn_verify_code);
		btnBack = (Button) findViewById(R.id.find_pwd_verify_btn_back);
		cetUsername = (ClearEditText) findViewById(R.id.find_pwd_verify_cet_username);
		cetVerifyCode = (ClearEditText) findViewById(R.id.find_pwd_verify_cet_verify_code);
		findPwdVerifyTitleTv = (TextView) findViewById(R.id.find_pwd_verify_title_tv);
	}

	/**
	 * 用户界面数据的初始化加载用
	 */
	@Override
	protected void initView() {

		// 获取手机手机号
		MUserinfo mUserinfo = CommonTools
				.getMUserinfo(getApplicationContext());
		// The saved account pre-fills the phone field; with no saved user the field stays empty.
		if (mUserinfo != null) {
			cetUsername.setText(mUserinfo.getAccount());
		}

		// 60000 ms total with 1000 ms ticks. The countdown only begins when time.start() is called
		// after a code is sent successfully.
		time = new TimeCount(60000, 1000);//构造CountDownTimer对象
		
		//判断是否是修改密码来的
		if (getIntent().getIntExtra("changePwd", 0) == 1) {
			findPwdVerifyTitleTv.setText("修改密码");
		}

		btnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 只验证空
				if (CommonTools.changeEditTextToNull(FindPwdVerifyActivity.this,
						cetUsername, "请填写手机号码")
						&& CommonTools.changeEditTextToNull(
								FindPwdVerifyActivity.this, cetVerifyCode,
								"请填写验证码")) {
					// Runs only when both the phone and code fields pass the empty checks.
					// Validation is limited to emptiness, and the server decides whether the code
					// is correct.
					findPwdThread = new Thread(new FindPwdThread());
					dialog = new LoadingDialog(FindPwdVerifyActivity.this);
					dialog.show();
					findPwdThread.start();
				}
			}
		});

		btnVerifyCode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only the phone number has to be filled in to request a code.
				if (CommonTools.changeEditTextToNull(FindPwdVerifyActivity.this,
						cetUsername, "请填写手机号码")) {

					registVCodeThread = new Thread(new RegistVCodeThread());

					dialog = new LoadingDialog(FindPwdVerifyActivity.this,
							"正在获取,请稍等...");
					dialog.show();
					registVCodeThread.start();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});
	}

	/**
	 * 获取验证码拓展类
	 */
	private class RegistVCodeThread implements Runnable {

		@Override
		public void run() {
			try {
				// 得到文本内容
				String phoneNumber = cetUsername.getText().toString();
				UserBiz userBiz = new UserBizImpl();
				// "reset_password" is passed as the purpose of the code, and the same call is made
				// in both reset and change modes.
				ResultVO resultVO = userBiz.identifyingCode(phoneNumber,"reset_password");
				if (resultVO != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
										
					// Only a "success" status sets "isStart", so the button is locked only after a
					// code has actually been sent. For any other status the server's desc is shown
					// as it stands.
					if ("success".equals(resultVO.getStatus())) {
						bundle.putString("desc", "获取成功，短信验证码已发出。");
						bundle.putString("status", resultVO.getStatus());
						bundle.putBoolean("isStart", true);
					} else {
						bundle.putString("desc", resultVO.getDesc());
						bundle.putString("status", resultVO.getStatus());
					}
					
					// Results and errors share what code 0x0101 and toastHandler, so the toast
					// always shows "desc" whatever the outcome.
					message.what = 0x0101;
					message.setData(bundle);
					toastHandler.sendMessage(message);
					// 取消进度条
					dialog.dismiss();
				}

			} catch (ConnectTimeoutException e) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("desc", "网络连接超时");
				message.what = 0x0101;
				message.setData(bundle);
				toastHandler.sendMessage(message);
				// 取消进度条
				dialog.dismiss();
				CommonTools.sendException(e, FindPwdVerifyActivity.this, false);
			} catch (Exception e) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("desc", getString(R.string.not_network));
				message.what = 0x0101;
				message.setData(bundle);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, FindPwdVerifyActivity.this, false);
			}
		}
	}

	/**
	 * 返回提示给用户用
	 */
	private Handler toastHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x0101:
				Bundle bundle = msg.getData();
				CommonTools.showShortToast(FindPwdVerifyActivity.this,
						bundle.getString("desc"));
				// 获取成功时
				if ("success".equals(bundle.getString("status"))) {
					// 判断是否启动倒计时
					if (bundle.getBoolean("isStart")) {
						time.start();//开始计时		
					}
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run too after the callback.
			return false;
		}
	});

	/**
	 * 校验找回密码的验证码
	 */
	private class FindPwdThread implements Runnable {

		@Override
		public void run() {
			try {
				// 得到文本内容
				String phoneNumber = cetUsername.getText().toString();
				String vCode = cetVerifyCode.getText().toString();
				UserBiz userBiz = new UserBizImpl();
				ResultVO resultVO = userBiz
						.resetPasswordVerify(phoneNumber, vCode);
				// The phone number and code are put into the message so that the next screen gets
				// the exact values that were verified.
				if (resultVO != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("desc", resultVO.getDesc());
					bundle.putString("status", resultVO.getStatus());
					bundle.putString("phoneNumber", phoneNumber);
					bundle.putString("vcode", vCode);
					message.what = 0x0101;
					message.setData(bundle);
					// A verify result goes to the navigation handler, while network errors below
					// go to toastHandler, which only shows a toast.
					toFindPwdSettingHandler.sendMessage(message);
					// 取消进度条
					dialog.dismiss();
				}

			} catch (ConnectTimeoutException e) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("desc", "网络连接超时");
				message.what = 0x0101;
				message.setData(bundle);
				toastHandler.sendMessage(message);
				// 取消进度条
				dialog.dismiss();
				CommonTools.sendException(e, FindPwdVerifyActivity.this, false);
			} catch (Exception e) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("desc", getString(R.string.not_network));
				message.what = 0x0101;
				message.setData(bundle);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, FindPwdVerifyActivity.this, false);
			}
		}
	}

	/**
	 * 跳转到忘记密码设置界面
	 */
	private Handler toFindPwdSettingHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x0101:
				Bundle bundle = msg.getData();
				CommonTools.showShortToast(FindPwdVerifyActivity.this,
						bundle.getString("desc"));
				// Any status other than "success" shows the server's desc and keeps the user on
				// this screen.
				if ("success".equals(bundle.getString("status"))) {
					Bundle vBundle = new Bundle();
					vBundle.putString("phoneNumber",
							bundle.getString("phoneNumber"));
					vBundle.putString("vcode", bundle.getString("vcode"));

					// Keys "phoneNumber" and "vcode" are the values handed on to
					// FindPwdSettingActivity.
					openActivity(FindPwdSettingActivity.class, vBundle);
				}
				break;
			}
			return false;
		}
	});
	
	/**
	 * 定义一个倒计时的内部类
	 */
	private class TimeCount extends CountDownTimer {		
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {//计时完毕时触发
			// Once the countdown ends, the button's label and colour are restored and it can be
			// pressed again.
			btnVerifyCode.setText("重新获取验证码");
			btnVerifyCode.setClickable(true);
			btnVerifyCode.setBackgroundColor(Color.parseColor("#4FC1E9"));
		}

		@Override
		public void onTick(long millisUntilFinished){//计时过程显示
			// Runs every second. Integer division drops the fraction, so 59500 ms remaining shows
			// "59".
			btnVerifyCode.setBackgroundColor(Color.parseColor("#3BAFDA"));
			btnVerifyCode.setClickable(false);
			btnVerifyCode.setText(millisUntilFinished /1000+"秒后可重新发送");
		}
	}
}
