/*
 * Registration screen: the user enters a phone number, password and SMS code, requests the code,
 * agrees to the protocol, then submits. Network calls run on background Runnables. Each posts its
 * result with what GUI_UPDATE_IDENTIFIER to one of two main-thread handlers. toastHandler shows
 * messages and starts the 60-second resend countdown. resgistHandler, after a successful
 * registration, starts LoginThread to sign in with the same fields. A successful login stores the
 * user globally and in the local database, then closes this screen.
 */
package com.dalratec.app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CipherUtil;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.ui.ClearEditText;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.dao.impl.MUserinfoDAOImpl;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;

import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 注册Activity
 */
public class RegistActivity extends BaseActivity {

	/**
	 * Message.what value used by every message this screen posts; both handlers act only on this
	 * value.
	 */
	protected static final int GUI_UPDATE_IDENTIFIER = 257;
	protected static final String TOAST_MESSAGE = "toastMessage";

	private Button btnRegist;
	private Button btnRegistPro;
	private Button btnVerifyCode;
	private Button btnBack;
	private CheckBox registCbPro;
	private ClearEditText cetUsername;
	private ClearEditText cetPassword;
	private ClearEditText cetVerifyCode;
	private Thread registThread;
	private Thread registVCodeThread;
	/**
	 * Resend countdown, created in initView and started by toastHandler after a code request
	 * succeeds.
	 */
	private TimeCount time;
	/**
	 * Progress dialog shared by the code-request and registration flows; each click replaces it
	 * with a new instance, and the worker thread dismisses it.
	 */
	private LoadingDialog dialog;
	/**
	 * Created by resgistHandler only after registration succeeds, and dismissed by LoginThread.
	 */
	private LoadingDialog loginDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		AppManager.getInstance().addActivity(this);
		findViewById();
		// findViewById must run first so that initView attaches listeners to views that are
		// already bound.
		initView();
	}

	@Override
	protected void findViewById() {
		btnRegist = (Button) findViewById(R.id.regist_btn_regist);
		btnRegistPro = (Button) findViewById(R.id.regist_btn_regist_pro);
		btnVerifyCode = (Button) findViewById(R.id.regist_btn_verify_code);
		btnBack = (Button) findViewById(R.id.regist_btn_back);
		cetPassword = (ClearEditText) findViewById(R.id.regist_cet_password);
		cetUsername = (ClearEditText) findViewById(R.id.regist_cet_username);
		cetVerifyCode = (ClearEditText) findViewById(R.id.regist_cet_verify_code);
		registCbPro = (CheckBox) findViewById(R.id.regist_cb_pro);
	}

	/**
	 * Wires every control; the countdown is 60000 ms with 1000 ms ticks, so the code button stays
	 * locked for about a minute after a successful request.
	 */
	@Override
	protected void initView() {
		// 设置验证码时间自减
		time = new TimeCount(60000, 1000);
		btnRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run left to right and stop at the first one that returns false, so
				// with an empty phone field the password and code checks never run.
				if (CommonTools.changeEditTextToNull(RegistActivity.this,
						cetUsername, "请填写手机号码")
						&& CommonTools.changeEditTextToNull(RegistActivity.this,
								cetPassword, "请填写密码")
						&& CommonTools.changeEditTextToNull(RegistActivity.this,
								cetVerifyCode, "请填写验证码")) {
					// The box is checked here as well, although its listener also toggles whether
					// this button is clickable.
					if (registCbPro.isChecked()) {// 判断是否同意注册协议
						// Registration runs off the main thread; the dialog is shown before start
						// so the worker has one to dismiss.
						registThread = new Thread(new RegistThread());
						dialog = new LoadingDialog(RegistActivity.this, "注册中...");
						dialog.show();
						registThread.start();
					} else {
						CommonTools.showShortToast(RegistActivity.this, "请同意示例应用注册协议");
					}
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeActivity();
				openActivity(LoginActivity.class);
			}
		});

		btnRegistPro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(RegistProtocolActivity.class);
			}
		});

		btnVerifyCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requesting a code needs only the phone number; password and agreement are not
				// checked here.
				if (CommonTools.changeEditTextToNull(RegistActivity.this,
						cetUsername, "请填写手机号码")) {
					registVCodeThread = new Thread(new RegistVCodeThread());
					dialog = new LoadingDialog(RegistActivity.this, "正在获取,请稍等...");
					dialog.show();
					registVCodeThread.start();
				}
			}
		});

		cetUsername.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field gets the error background and any text restores the normal one;
				// the password watcher below does the same.
				if (cetUsername.getText().toString() == null
						|| "".equals(cetUsername.getText().toString()))
					cetUsername
							.setBackgroundResource(R.drawable.icon_text_error_active);
				else
					cetUsername
							.setBackgroundResource(R.drawable.icon_login_text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		cetPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (cetPassword.getText().toString() == null
						|| "".equals(cetPassword.getText().toString()))
					cetPassword
							.setBackgroundResource(R.drawable.icon_text_error_active);
				else
					cetPassword
							.setBackgroundResource(R.drawable.icon_login_text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Unchecking makes the register button unclickable and changes its color; checking
		// restores both.
		registCbPro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean checked) {
				if (checked) {
					btnRegist.setClickable(true);
					btnRegist.setBackgroundColor(Color.parseColor("#4FC1E9"));
				} else {
					btnRegist.setBackgroundColor(Color.parseColor("#3BAFDA"));
					btnRegist.setClickable(false);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to LoginActivity rather than only finishing, and the key event is not
		// passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(LoginActivity.class);
			this.closeActivity();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 倒计时类
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Unlocks the code button so that a new request can be sent.
			btnVerifyCode.setText("重新获取验证码");
			btnVerifyCode.setClickable(true);
			btnVerifyCode.setBackgroundColor(Color.parseColor("#4FC1E9"));
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick keeps the button locked and shows whole seconds left by integer division,
			// e.g. 45500 ms gives 45.
			btnVerifyCode.setBackgroundColor(Color.parseColor("#3BAFDA"));
			btnVerifyCode.setClickable(false);
			btnVerifyCode.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}
	}

	/**
	 * Sends the registration request. The result goes to resgistHandler, which starts login on
	 * success, while exceptions go only to toastHandler.
	 */
	class RegistThread implements Runnable {

		@Override
		public void run() {
			try {
				String username = cetUsername.getText().toString();
				String password = cetPassword.getText().toString();
				// The password is transformed by CipherUtil before it is sent; LoginThread applies
				// the same transformation, so the follow-up login matches.
				password = CipherUtil.generatePassword(password);// 密码加密
				String vCode = cetVerifyCode.getText().toString();
				UserBiz biz = new UserBizImpl();
				ResultVO rv = biz.register(username, password, vCode);
				// When register returns null, no message is posted.
				if (rv != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					data.putString("desc", rv.getDesc());
					data.putString("status", rv.getStatus());
					message.what = GUI_UPDATE_IDENTIFIER;
					message.setData(data);
					resgistHandler.sendMessage(message);
					dialog.dismiss();
				}
			} catch (ConnectTimeoutException e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", "网络连接超时");
				message.what = GUI_UPDATE_IDENTIFIER;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, RegistActivity.this, false);
			} catch (Exception e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", getString(R.string.not_network));
				message.what = GUI_UPDATE_IDENTIFIER;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, RegistActivity.this, false);
			}
		}
	}

	/**
	 * Stores the user in the local table unless a row with the same account already exists, then
	 * records the account in the private "account" preferences. Example: with rows for accounts A
	 * and B, saving B scans both rows, finds the match, and writes nothing, not even the
	 * preference.
	 */
	public void saveUser(MUserinfo user) {
		boolean isSave = true;
		MUserinfoDAOImpl dao = new MUserinfoDAOImpl(this);
		// 获取数据库原有的用户信息
		Cursor cursor = dao.query(new String[] { "id", "account", "password" },
				null, null, null, null, null);
		if (cursor.getCount() > 0) {// 判断原有数据是否为空
			while (cursor.moveToNext()) {
				if (user.getAccount().equals(
						cursor.getString(cursor.getColumnIndex("account")))) {
					isSave = false;
				}
			}
		}
		if (isSave) {
			ContentValues cv = new ContentValues();
			cv.put("id", user.getId());
			cv.put("account", user.getAccount());
			cv.put("password", user.getPassword());
			cv.put("status", user.getStatus());
			// 插入用户数据
			dao.add(cv);
			SharedPreferences preferences = getSharedPreferences("account",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("account", user.getAccount());
			// 提交更改
			editor.commit();
		}
	}
	
	/**
	 * Logs in with the same fields right after registration; the map holds the user under
	 * "muserinfo" and the result under "result".
	 */
	class LoginThread implements Runnable {
		@Override
		public void run() {
			try {
				// 获取客户端输入账号信息
				String username = cetUsername.getText().toString();
				String password = cetPassword.getText().toString();
				password = CipherUtil.generatePassword(password);
				UserBiz userBiz = new UserBizImpl();
				Map<String, Object> userMap = userBiz.login(username, password);		
				if (userMap != null && userMap.size() > 0) {
					MUserinfo user = (MUserinfo) userMap.get("muserinfo");
					ResultVO rv = (ResultVO) userMap.get("result");
					Message message = new Message();
					Bundle data = new Bundle();
					data.putString("desc", rv.getDesc());
					message.what = GUI_UPDATE_IDENTIFIER;
					message.setData(data);
					// The result text is shown whether or not the login produced a user.
					toastHandler.sendMessage(message);
					// A null user or an id of 0 counts as not logged in, so nothing is saved and
					// the screen stays open.
					if (user != null && user.getId() != 0) {
						// 全局变量
						GlobalApplication gapp = (GlobalApplication) getApplicationContext();
						gapp.setUser(user);
						// 保存用户信息到本地sqlite
						saveUser(user);
						// HomeActivity opens only when this screen was started with a tabName
						// extra; the screen finishes either way.
						String tabName = getIntent().getStringExtra("tabName");
						if (tabName != null) {
							Bundle bundle = new Bundle();
							bundle.putString("tabName", tabName);
							// 打开Home Activity
							openActivity(HomeActivity.class, bundle);
						}
						finish();
					}
				}
				loginDialog.dismiss();
			} catch (ConnectTimeoutException e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", "网络连接超时");
				message.what = GUI_UPDATE_IDENTIFIER;
				message.setData(data);
				loginDialog.dismiss();
				toastHandler.sendMessage(message);
				CommonTools.sendException(e, RegistActivity.this, false);
			} catch (Exception e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", getString(R.string.not_network));
				message.what = GUI_UPDATE_IDENTIFIER;
				message.setData(data);
				toastHandler.sendMessage(message);
				loginDialog.dismiss();
				CommonTools.sendException(e, RegistActivity.this, false);
			}
			dialog.dismiss();
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so its messages are
	 * handled there. It shows desc, and starts the countdown only when status is success and
	 * isStart is set, which only RegistVCodeThread does.
	 */
	private Handler toastHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_UPDATE_IDENTIFIER:
				CommonTools.showShortToast(RegistActivity.this,
						msg.getData().getString("desc"));
				Bundle data = msg.getData();
				if ("success".equals(data.getString("status")) && data.getBoolean("isStart")) {
					time.start();
				}
				break;
			}
			return false;
		}

	});

	/**
	 * Receives registration results only; on success it shows the login dialog and starts
	 * LoginThread.
	 */
	private Handler resgistHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_UPDATE_IDENTIFIER:
				CommonTools.showShortToast(RegistActivity.this,
						msg.getData().getString("desc"));
				if ("success".equals(msg.getData().getString("status"))) {
					loginDialog = new LoadingDialog(RegistActivity.this, "正在登录,请稍等...");
					loginDialog.show();
					new Thread(new LoginThread()).start();
				}
				break;
			}
			return false;
		}
	});

	/**
	 * Requests an SMS code of type "register". On success it replaces the server text with a fixed
	 * message and sets isStart so toastHandler starts the countdown; otherwise it forwards desc
	 * and status, and the button stays unlocked.
	 */
	class RegistVCodeThread implements Runnable {

		@Override
		public void run() {
			try {
				String username = cetUsername.getText().toString();
				UserBizImpl biz = new UserBizImpl();
				ResultVO rv = biz.identifyingCode(username, "register");
				if (rv != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					if ("success".equals(rv.getStatus())) {
						data.putString("desc", "获取成功，短信验证码已发出。");
						data.putString("status", rv.getStatus());
						data.putBoolean("isStart", true);
					} else {
						data.putString("desc", rv.getDesc());
						data.putString("status", rv.getStatus());
					}
					message.what = GUI_UPDATE_IDENTIFIER;
					message.setData(data);
					toastHandler.sendMessage(message);
					dialog.dismiss();
				}
			} catch (ConnectTimeoutException e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", "网络连接超时");
				message.what = GUI_UPDATE_IDENTIFIER;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, RegistActivity.this, false);
			} catch (Exception e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", getString(R.string.not_network));
				message.what = GUI_UPDATE_IDENTIFIER;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, RegistActivity.this, false);
			}
		}
	}
}
