/*
 * Runs the login screen: it fills the username from the launching intent or from the saved
 * "account" preference, checks that both fields are filled, then logs in on a worker thread while
 * a loading dialog is shown. The worker hashes the password with CipherUtil, calls UserBiz.login
 * and posts the returned description to toastHandler so the toast is shown through the handler. A
 * user with a nonzero id is stored in GlobalApplication and recorded locally by saveUser, after
 * which the screen finishes. The application's login-exists flag is set true in onCreate and
 * cleared by the back button and onKeyDown.
 */
package com.dalratec.app.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CipherUtil;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.ui.ClearEditText;
import com.dalratec.app.common.ui.KeyboardListenRelativeLayout;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.dao.impl.MUserinfoDAOImpl;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;

import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 登录activity
 *
 */
public class LoginActivity extends BaseActivity {
	/* 登录按钮 */
	private Button btnLogin;
	/* 注册按钮 */
	private Button btnRegist;
	/*找回密码*/
	private Button btnFindPwd;
	/* 返回按钮 */
	private Button btnBack;
	/* 用户名*/
	private ClearEditText cetUsername;
	/* 密码 */
	private ClearEditText cetPassword;
	/*登录中，请等待dialog*/
	private LoadingDialog dialog;
	private GlobalApplication application;
	private ImageView ivLogo;
	private TextView tvUsername;
	private KeyboardListenRelativeLayout relativeLayout;
	/**
	 * Set only from the launching intent in initView; the register button and a successful login
	 * pass it on.
	 */
	private String tabName;
	/**
	 * When true, leaving through the back button or the back key opens HomeActivity first.
	 */
	private boolean logout;
	private boolean loginIsOpen;
	
	/*登陆线程*/
	public Thread loginThread;
	/**toast Handler*/
	private Handler toastHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Only what code 257 shows a toast; the text is read from the "desc" key of the
			// message bundle, which both paths in LoginThread fill.
			switch (msg.what) {
			case 257:
				CommonTools.showShortToast(LoginActivity.this, msg.getData()
						.getString("desc"));
				break;

			default:
				break;
			}
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		AppManager.getInstance().addActivity(this);

		// The application context is cast to GlobalApplication because the login flag and the
		// logged-in user are kept there.
		application = (GlobalApplication) this.getApplicationContext();
		//设置登陆界面存在
		application.setLoginIsExist(true);
		this.findViewById();
		this.initView();
	}

	
	
	@Override
	protected void findViewById() {
		btnFindPwd = (Button) this.findViewById(R.id.login_btn_find_pwd);
		btnLogin = (Button) this.findViewById(R.id.login_btn_login);
		btnRegist = (Button) this.findViewById(R.id.login_btn_regist);
		btnBack = (Button) this.findViewById(R.id.login_btn_back);
		cetPassword = (ClearEditText) this.findViewById(R.id.login_cet_password);
		cetUsername = (ClearEditText) this.findViewById(R.id.login_cet_username);
		relativeLayout = (KeyboardListenRelativeLayout) this.findViewById(R.id.login_keyboard_layout);
		ivLogo = (ImageView) this.findViewById(R.id.logo_login_iv);
		tvUsername = (TextView) this.findViewById(R.id.login_tv_username);
	} 
	

	@Override
	protected void initView() {
		// A non-null intent supplies the account, the logout and login_is_open flags, and tabName;
		// only when it is null is the account read from the "account" preference that saveUser
		// writes.
		Intent intent = this.getIntent();
		if(intent != null){
			String account = intent.getStringExtra("account");
			logout = intent.getBooleanExtra("logout", false);
			tabName = intent.getStringExtra("tabName");
			loginIsOpen = intent.getBooleanExtra("login_is_open", false);
			cetUsername.setText(account);
		}else{
			SharedPreferences userInfo = getSharedPreferences("account", MODE_PRIVATE);
			String account = userInfo.getString("account", "");
			cetUsername.setText(account);
		}
		btnFindPwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(FindPwdVerifyActivity.class);
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/** 判断用户是否填写用户名  */
				if (!(CommonTools.changeEditTextToNull(LoginActivity.this, cetUsername,
						"请填写用户名")))
					return;
				/** 判断用户是否填写密码  */
				if (!(CommonTools.changeEditTextToNull(LoginActivity.this, cetPassword,
						"请填写密码")))
					return;
				
				// The dialog is created before the thread starts because run() dismisses it in
				// every outcome.
				loginThread = new Thread(new LoginThread());
				dialog = new LoadingDialog(LoginActivity.this, "正在登录,请稍等...");
				dialog.show();
				loginThread.start();
			}
		});

		btnRegist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle pBundle = new Bundle();
				pBundle.putString("tabName", tabName);
				openActivity(RegistActivity.class, pBundle);
				closeActivity();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (logout) {
					openActivity(HomeActivity.class);
				}
				application.setLoginIsExist(false);
				closeActivity();
			}
		});
		// Gives the field the error background while it is empty and the normal background
		// otherwise; the password field below does the same.
		cetUsername.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (cetUsername.getText().toString() == null || "".equals(cetUsername.getText().toString())) {
					cetUsername.setBackgroundResource(R.drawable.icon_text_error_active);
				} else {
					cetUsername.setBackgroundResource(R.drawable.icon_login_text);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		cetPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (cetPassword.getText().toString() == null || "".equals(cetPassword.getText().toString())) {
					cetPassword.setBackgroundResource(R.drawable.icon_text_error_active);
				} else {
					cetPassword.setBackgroundResource(R.drawable.icon_login_text);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		relativeLayout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
			
			@Override
			public void onKeyboardStateChanged(int state) {
				switch (state) {
				default:
					break;
				}
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The login flag is cleared for every key, not only back. The back key with logout set
		// opens HomeActivity, closes this screen and returns false; every other key goes to the
		// superclass.
		application.setLoginIsExist(false);
		if (keyCode == KeyEvent.KEYCODE_BACK && logout) {
			openActivity(HomeActivity.class);
			closeActivity();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	/**
	 * 登录线程类
	 * 
	 *
	 */
	class LoginThread implements Runnable {

		/**
		 * Runs off the UI thread, so the result text is sent to toastHandler as a message with
		 * what 257.
		 */
		@Override
		public void run() {
			try {
				String username = cetUsername.getText().toString();
				// The password is transformed by CipherUtil before it is sent, so biz.login never
				// receives the typed text.
				String password = CipherUtil.generatePassword(cetPassword
						.getText().toString());
				UserBiz biz = new UserBizImpl();
				Map<String, Object> userMap = biz.login(username, password);
				// A null or empty map ends the attempt with no toast, and the dialog is still
				// dismissed.
				if (userMap != null && userMap.size() > 0) {
					MUserinfo user = (MUserinfo) userMap.get("muserinfo");
					ResultVO rv = (ResultVO) userMap
							.get("result");
					Message message = new Message();
					Bundle data = new Bundle();
					data.putString("desc", rv.getDesc());
					message.what = 257;
					message.setData(data);
					toastHandler.sendMessage(message);
					
					// Login counts as successful only when the map holds a user whose id is
					// nonzero; otherwise the toast is shown and the screen stays open.
					if (user != null && user.getId().intValue() != 0) {
						GlobalApplication gapp = (GlobalApplication)getApplicationContext();
						gapp.setUser(user);
						//保存用户名
						saveUser(user);				
						// HomeActivity is reopened with tabName as both "tabName" and "type" only
						// when the caller passed a tab and set login_is_open; in every successful
						// case the screen then finishes.
						if (tabName != null && loginIsOpen) {
							Bundle bundle = new Bundle();
							bundle.putString("tabName", tabName);
							bundle.putString("type", tabName);
							openActivity(HomeActivity.class, bundle);
						}
						LoginActivity.this.finish();
					}
				} 
			} catch (ConnectTimeoutException e) {
				// A connection timeout gets its own toast text, and the exception is then reported
				// like any other.
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("desc", "网络连接超时");
				message.what = 257;
				message.setData(data);
				toastHandler.sendMessage(message);
				CommonTools.sendException(e, LoginActivity.this, false);
			} catch (Exception e) {
				CommonTools.sendException(e, LoginActivity.this, false);
			}
			// Placed after both catch blocks so the dialog closes on success, on an empty result
			// and on any exception.
			dialog.dismiss();
		}
	}
	
	/**
	 * Adds the user to the local table only when no stored row has the same account. For example,
	 * with rows "a" and "b", logging in as "b" writes nothing and logging in as "c" adds a row.
	 */
	public void saveUser(MUserinfo user) {
		boolean isSave = true;
		MUserinfoDAOImpl dao = new MUserinfoDAOImpl(LoginActivity.this);
		// Every row is read, and the loop keeps scanning after a match; one match is enough to
		// skip the insert.
		Cursor cursor = dao.query(new String[]{"id", "account", "password"}, null, null, null, null, null);
		//遍历表数据，判断用户名是否存在
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				if (user.getAccount().equals(cursor.getString(cursor.getColumnIndex("account")))) {
					isSave = false;
				}
			}
		}

		//符合条件，保存账户
		if (isSave) {
			// The stored row holds the id, account, password and status taken from the server's
			// user object.
			ContentValues cv = new ContentValues();
			cv.put("id", user.getId());
			cv.put("account", user.getAccount());
			cv.put("password", user.getPassword());
			cv.put("status", user.getStatus());
			dao.add(cv);
			// The preference is written only together with a new row, so an account already in the
			// table does not replace the remembered account.
			SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("account", user.getAccount());
			editor.commit();
		}
	}
}
