/*
 * Final step of password recovery: takes the new password the user types, together with the
 * "phoneNumber" and "vcode" extras from the previous screen, and sends a reset through UserBiz on
 * a background thread. After a "success" status it logs in with the new password, stores the user
 * in GlobalApplication and the local account table, and records the account in SharedPreferences.
 * Results return to the main thread as message 257. toFindPwdSettingHandler shows the server's
 * message and opens HomeActivity on success, while toastHandler shows a network error text.
 */
package com.dalratec.app.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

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

import org.apache.http.conn.ConnectTimeoutException;

public class FindPwdSettingActivity extends BaseActivity {

	private Button btnConfirm;		// 确定
	private ClearEditText cetNewPwd;// 新密码
	private Button btnBack;
	/**
	 * Recreated on each confirm tap, so each tap starts its own reset request.
	 */
	private Thread settingPwdThread;
	/**
	 * Created and shown on each tap; the worker thread dismisses it after posting its result.
	 */
	private LoadingDialog dialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd_setting);
		// 将此Activity添加到AppManager的Activity集合中
		AppManager.getInstance().addActivity(this);
				
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		btnConfirm = (Button) findViewById(R.id.find_pwd_setting_btn_confirm);
		cetNewPwd = (ClearEditText) findViewById(R.id.find_pwd_setting_cet_new_pwd);
		btnBack = (Button) findViewById(R.id.find_pwd_setting_btn_back);
	}

	@Override
	protected void initView() {
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The reset starts only when changeEditTextToNull returns true for this field; the
				// prompt passed in is the text for an empty new password.
				if (CommonTools.changeEditTextToNull(FindPwdSettingActivity.this, cetNewPwd, "请填写新密码")) {
					settingPwdThread = new Thread(new SettingPwdThread());
					dialog = new LoadingDialog(FindPwdSettingActivity.this);
					dialog.show();
					settingPwdThread.start();
				}
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				closeActivity();
			}
		});
		
	}
	class SettingPwdThread implements Runnable {

		@Override
		public void run() {
			try {
				// 获取传递来的Intent对象
				Intent intent = getIntent();
				// Both extras come from the screen that opened this one; a missing extra is passed
				// on as null.
				String phoneName = intent.getStringExtra("phoneNumber");
				String vCode = intent.getStringExtra("vcode");
				// The typed text goes through CipherUtil.generatePassword, and the same result is
				// used for both resetPassword and login.
				String password = CipherUtil.generatePassword(cetNewPwd.getText().toString());
				UserBiz userBiz = new UserBizImpl();
				ResultVO rv = userBiz.resetPassword(phoneName, password, vCode);
				// With a null result neither handler receives a message.
				if (rv != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					data.putString("desc", rv.getDesc());
					data.putString("status", rv.getStatus());
					// Login, setUser and saveUser run only after a "success" reset. Any other status
					// keeps the current user and only shows the server's message.
					if ("success".equals(rv.getStatus())) {
						// If login gives no "muserinfo", saveUser throws on getAccount, and the
						// general catch shows the not_network text instead of the reset message.
						MUserinfo mUserinfo = (MUserinfo) userBiz.login(phoneName, password).get("muserinfo");
						
						GlobalApplication gapp = (GlobalApplication) getApplicationContext();
						gapp.setUser(mUserinfo);
						
						// 向本地数据库中注册表里插入账号数据
						saveUser(mUserinfo);
					}
					
					message.what = 257;
					message.setData(data);
					toFindPwdSettingHandler.sendMessage(message);
					dialog.dismiss();
				}
			} catch (ConnectTimeoutException e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("connectTimeOut", "网络连接超时");
				message.what = 257;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, FindPwdSettingActivity.this, false);
			} catch (Exception e) {
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("connectTimeOut", getString(R.string.not_network));
				message.what = 257;
				message.setData(data);
				toastHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, FindPwdSettingActivity.this, false);
			}
		}
	}
	
	/**
	 * Built on the main thread with the activity, so the toast and the HomeActivity launch run
	 * there rather than on the worker thread.
	 */
	private Handler toFindPwdSettingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				CommonTools.showShortToast(FindPwdSettingActivity.this, msg.getData().getString("desc"));
				if ("success".equals(msg.getData().getString("status"))) {
					Bundle b = new Bundle();
					// HomeActivity gets "tabName" set to "USER_ACTIVITY" through the bundle passed
					// to openActivity.
					b.putString("tabName", "USER_ACTIVITY");
					openActivity(HomeActivity.class, b);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 将服务器返回的用户信息存入到sqlite数据库里
	 * 
	 * @param mUserinfo
	 */
	public void saveUser(MUserinfo mUserinfo) {
		// The account's old row, with the old password, is replaced, so the next start logs in
		// with the new password.
		boolean isSave = true;
		MUserinfoDAOImpl muserinfoDAOImpl = new MUserinfoDAOImpl(FindPwdSettingActivity.this);
		muserinfoDAOImpl.delete("account=?", new String[] { mUserinfo.getAccount() });
		String[] cols = new String[] { "id", "account", "password" };
		// All rows are read back after the delete; if a row with this account is still found, both
		// the insert and the SharedPreferences update are skipped.
		Cursor cursor = muserinfoDAOImpl.query(cols, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				if (mUserinfo.getAccount().equals(cursor.getString(cursor.getColumnIndex("account")))) {
					isSave = false;
				}
			}

		}
		if (isSave) {
			ContentValues cv = new ContentValues();
			cv.put("id", mUserinfo.getId());
			cv.put("account", mUserinfo.getAccount());
			// The stored password is the one in the mUserinfo returned by login, not the text
			// typed on this screen.
			cv.put("password", mUserinfo.getPassword());
			cv.put("status", mUserinfo.getStatus());
			muserinfoDAOImpl.add(cv);
			// 将用户最后一次登录的帐号存入SharedPreferences中
			SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("account", mUserinfo.getAccount());
			editor.commit();
		}
	}
	/**
	 * Receives only the failure messages from SettingPwdThread.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				// 创建并且显示Toast对象
				CommonTools.showShortToast(FindPwdSettingActivity.this, msg.getData().getString("connectTimeOut"));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
