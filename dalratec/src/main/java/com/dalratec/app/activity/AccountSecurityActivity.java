/*
 * Account settings screen: it shows and stores the hint-sound and vibration switches in private
 * preferences, opens the password-change flow, checks the server for a newer app version and
 * offers logout. A version check runs the biz call through a ThreadPool and posts message 257 to
 * checkedHandler, which may replace the chat host in ServicesAPI and, when the server version
 * differs from the installed one, shows the update dialog. Confirming it starts downLoadApk: its
 * thread fetches the file, checks that the package name and signatures match the running app, then
 * hands it to the installer and ends this process. Download or check failures post DOWN_ERROR to
 * handler for a toast.
 */
package com.dalratec.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.SimpleClient;
import com.dalratec.app.common.VibratorUtil;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.CheckSwitchButton;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * Title: AccountSecurityActivity.java
 * @Description: 账户安全、用户注销
 */
public class AccountSecurityActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout accountSecurityHintVoiceRl;
	private RelativeLayout accountSecurityChangePwdRl;
	private Button accountSecurityBtnBack; // 返回按钮
	private TextView accountSecuritySaveTv; // 保存
	private RelativeLayout accountSecurityCheckedUpdateRl;
	private TextView accountSecurityCheckedUpdateTv;
	/**
	 * When true, back presses ask through saveDialog whether to discard changes instead of closing
	 * at once.
	 */
	private boolean isEdit;
	/**
	 * Assigned from the application context on each back navigation, only to set the web view type
	 * to USER_ACTIVITY before leaving.
	 */
	private GlobalApplication application;
	private CheckSwitchButton hintVoiceSwitch;
	private CheckSwitchButton vibrationSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_security);
		AppManager.getInstance().addActivity(this);
		// findViewById must run before initView, because initView and init read the switches and
		// text views it assigns.
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		accountSecurityBtnBack = (Button) this.findViewById(R.id.account_security_btn_back);
		accountSecurityHintVoiceRl = (RelativeLayout) this.findViewById(R.id.account_security_hint_voice_rl);
		accountSecurityChangePwdRl = (RelativeLayout) this.findViewById(R.id.account_security_change_pwd_rl);
		accountSecuritySaveTv = (TextView) this.findViewById(R.id.account_security_save_tv);
		hintVoiceSwitch = (CheckSwitchButton) this.findViewById(R.id.hint_voice_switch);
		vibrationSwitch = (CheckSwitchButton) this.findViewById(R.id.vibration_switch);
		accountSecurityCheckedUpdateRl = (RelativeLayout) this.findViewById(R.id.account_security_checked_update_rl);
		accountSecurityCheckedUpdateTv = (TextView) this.findViewById(R.id.account_security_checked_update_tv);
		
	}

	private void init() {
		String phone = getIntent().getStringExtra("phoneNumber");
		if (phone != null) {
			if (!"".equals(phone)) {
			}
		}
		// Each switch is stored as an int, as the chat screens read it: 0 for on and 1 for off, in a
		// preferences file named the same as its key. A missing key reads as 0, so the switch starts on.
		SharedPreferences hintVoice = this.getSharedPreferences("voiceSwitch", Context.MODE_PRIVATE);
		int hCount = hintVoice.getInt("voiceSwitch", 0);
		if(hCount != 0){
			hintVoiceSwitch.setChecked(false);
		}else{
			hintVoiceSwitch.setChecked(true);
		}
		SharedPreferences vibration = this.getSharedPreferences("vibrationSwitch", Context.MODE_PRIVATE);
		int vCount = vibration.getInt("vibrationSwitch", 0);
		if(vCount != 0){
			vibrationSwitch.setChecked(false);
		}else{
			vibrationSwitch.setChecked(true);
		}
		// Appends a space and the installed versionName to whatever text the layout gave the
		// label, so it is added once per onCreate.
		accountSecurityCheckedUpdateTv.setText(accountSecurityCheckedUpdateTv.getText().toString() + " " + getVersionName());
	}

	@Override
	protected void initView() {
		// init sets the switches' checked state before their listeners are attached below, so
		// loading stored values neither rewrites preferences nor plays the sample sound or
		// vibration.
		init();
		accountSecurityBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With unsaved edits this asks via saveDialog; otherwise it marks the web view
				// type as USER_ACTIVITY in the shared application object and closes.
				if (isEdit) {
					saveDialog(AccountSecurityActivity.this).show();
				} else {
					application = (GlobalApplication) getApplicationContext();
					application.setWebViewType("USER_ACTIVITY");
					closeActivity();
				}
			}
		});
		accountSecurityChangePwdRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle pBundle = new Bundle();
				pBundle.putInt("changePwd", 1);
				openActivity(FindPwdVerifyActivity.class, pBundle);
			}
		});
		/** 检查是否更新 */
		accountSecurityCheckedUpdateRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap hands the same checkedThread object to a new ThreadPool; the result
				// arrives later through checkedHandler, not from this call.
				new ThreadPool().submit(checkedThread);
			}
		});
		/** 提示音 */
		hintVoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences hintVoice = AccountSecurityActivity.this.getSharedPreferences("voiceSwitch", Context.MODE_PRIVATE);
				if(!isChecked){
					SharedPreferences.Editor  editor = hintVoice.edit();
					editor.putInt("voiceSwitch",1);
					// commit writes synchronously, so the stored value is in place before the
					// listener returns.
					editor.commit();
				}else{
					SharedPreferences.Editor  editor = hintVoice.edit();
					editor.putInt("voiceSwitch",0);
					editor.commit();
					// Turning the hint sound on plays R.raw.classic once, as a sample of what was
					// switched on.
					MediaPlayer player;
					player=MediaPlayer.create(AccountSecurityActivity.this, R.raw.classic);
					player.start();
				}
			}
		});
		/** 震动 */
		vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences vibration = AccountSecurityActivity.this.getSharedPreferences("vibrationSwitch", Context.MODE_PRIVATE);
				if(!isChecked){
					SharedPreferences.Editor  editor = vibration.edit();
					editor.putInt("vibrationSwitch",1);
					editor.commit();
				}else{
					SharedPreferences.Editor  editor = vibration.edit();
					editor.putInt("vibrationSwitch",0);
					editor.commit();
					// Turning vibration on gives one 200 ms vibration as feedback.
					VibratorUtil.vibrate(AccountSecurityActivity.this, 200L);
				}
			}
		});
	}

	/** 检查更新 */
	private Thread checkedThread = new Thread(new Runnable() {

		@Override
		public void run() {
			// Only when the map is non-null and its ResultVO status is "success" are the five
			// values copied into a Bundle and sent as what=257. A null map or any other status
			// sends nothing and shows no message; exceptions are passed to
			// CommonTools.sendException.
			try {
				// 调用服务器端接口，检测是否有更新版本
				UserBiz biz = new UserBizImpl();
				Map<String, Object> resultMap = biz.checkUpdate();
				if (resultMap != null) {
					if ("success".equals(((ResultVO) resultMap.get("result")).getStatus())) {
						String apkVersion = (String) resultMap.get("apkVersion");
						String apkUrl = (String) resultMap.get("apkUrl");
						String chatIp = (String) resultMap.get("chatIp");
						String apkNews = (String) resultMap.get("apkNews");
						String apkDate = (String) resultMap.get("apkDate");
						Message message = new Message();
						Bundle data = new Bundle();
						data.putString("chatIp", chatIp);
						data.putString("apkVersion", apkVersion);
						data.putString("apkUrl", apkUrl);
						data.putString("chatIp", chatIp);
						data.putString("apkNews", apkNews);
						data.putString("apkDate", apkDate);
						message.setData(data);
						// 257 is the only code checkedHandler acts on.
						message.what = 257;
						checkedHandler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				CommonTools.sendException(e, AccountSecurityActivity.this , false);
			}
		}
	});

	/**
	 * Created in a field initializer, so it binds to the looper of the thread constructing the
	 * activity, the main thread, which lets the dialog and toasts run here.
	 */
	private Handler checkedHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				Bundle bundle = msg.getData();
				String chatIp = bundle.getString("chatIp");
				String apkVersion = bundle.getString("apkVersion");
				String apkNews = bundle.getString("apkNews");
				String apkDate = bundle.getString("apkDate");
				String apkUrl = bundle.getString("apkUrl");
				if (chatIp != null && !"".equals(chatIp)) {
					// A non-empty chatIp replaces the static host for the whole process, even when
					// no update is offered.
					ServicesAPI.CIM_SERVER_HOST = chatIp;
				}
				if (apkVersion != null && !"".equals(apkVersion)) {
					String currentVersion = getVersionName();
					// Any string difference counts as an update: "1.10.0" from the server against
					// an installed "1.2.0" opens the dialog, and so does an older server version;
					// only an exact match shows the up-to-date toast.
					if (!currentVersion.equals(apkVersion)) {
						showUpdataDialog(AccountSecurityActivity.this, apkNews, apkDate, apkVersion, apkUrl);
					} else {
						CommonTools.showLongToast(AccountSecurityActivity.this, "当前版本(" + currentVersion + ")为最新版本");
					}
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	@Override
	public void onClick(View v) {

	}

	private AlertDialog exitDialog;
	private TextView dialogTitle;
	private TextView dialogContent;
	private ImageButton messageCancel;
	private Button messageConfirmBtn;
	private Button messageCancleBtn;

	/**
	 * @Title: showUpdataDialog
	 * @Description: 更新对话框
	 * @param context
	 * @param apkNews
	 * @param apkDate
	 * @param apkVersion
	 * @param url
	 */
	protected void showUpdataDialog(Context context, String apkNews, String apkDate, String apkVersion, final String url) {
		exitDialog = new AlertDialog.Builder(context).create();
		// show() comes before setContentView, because an AlertDialog installs its own content when
		// first shown, which would replace a layout set earlier.
		exitDialog.show();
		exitDialog.getWindow().setContentView(R.layout.message_dialog_layout);
		dialogTitle = (TextView) exitDialog.getWindow().findViewById(R.id.message_title_tv);
		dialogContent = (TextView) exitDialog.getWindow().findViewById(R.id.message_content_tv);
		messageCancel = (ImageButton) exitDialog.getWindow().findViewById(R.id.message_cancel);// 获取取消按钮id
		messageConfirmBtn = (Button) exitDialog.getWindow().findViewById(R.id.message_confirm_btn);// 获取确定按钮id
		messageCancleBtn = (Button) exitDialog.getWindow().findViewById(R.id.message_cancle_btn);// 获取取消按钮id

		dialogTitle.setText("版本更新 v" + apkVersion);
		// apkNews is parsed as HTML and joined as plain text after the date line, so its tags are
		// removed and no styling is kept.
		dialogContent.setText("更新时间:" + apkDate + "\n" + Html.fromHtml(apkNews));
		messageConfirmBtn.setText("更新");
		messageCancleBtn.setText("取消");
		messageConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				exitDialog.dismiss();
				downLoadApk(url);
			}
		});
		messageCancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both cancel paths set CommonTools.IS_UPDATE to 1 before dismissing; the update
				// button leaves it unchanged.
				CommonTools.IS_UPDATE = 1;
				exitDialog.dismiss();
			}
		});
		messageCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CommonTools.IS_UPDATE = 1;
				exitDialog.dismiss();
			}
		});
	}

	protected void downLoadApk(final String url) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在下载更新");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// The ProgressDialog is handed to the download call; the 3-second sleep runs
					// after the file is returned and before it is verified.
					File file = SimpleClient.getFileFromServer(url, pd);
					sleep(3000);
					// Verification comes before installApk, so a null or unparsable file, one of
					// another package or one signed differently is never passed to the installer;
					// these cases post DOWN_ERROR just as an exception does.
					if (!hasSameSignature(file)) {
						pd.dismiss();
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
						return;
					}
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					CommonTools.sendException(e, AccountSecurityActivity.this , false);
				}

			}
		}.start();
	}

	/**
	 * Returns true only when the archive parses, names this app's package and its signature array
	 * equals the installed one element by element in the same order; an installed package
	 * reporting no signatures also gives false.
	 */
	private boolean hasSameSignature(File file) {
		if (file == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return current.signatures != null && current.signatures.length > 0
					&& Arrays.equals(current.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 安装apk
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is needed to start the installer from this call, and it runs as
		// its own task since this process is killed right after.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
		// Killing this process does not return, so the caller's pd.dismiss() after installApk is
		// not reached; the dialog ends with the process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Message codes for handler; the download thread in this class posts only DOWN_ERROR.
	 */
	private final int UPDATA_NONEED = 0;
	private final int UPDATA_CLIENT = 1;
	private final int GET_UNDATAINFO_ERROR = 2;
	private final int SDCARD_NOMOUNTED = 3;
	private final int DOWN_ERROR = 4;

	/**
	 * Created on the main thread, so toasts posted from the download thread are shown on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_NONEED:
				CommonTools.showLongToast(getApplicationContext(), "不需要更新");
				break;
			case UPDATA_CLIENT:
				break;
			case GET_UNDATAINFO_ERROR:
				// 服务器超时
				CommonTools.showLongToast(getApplicationContext(), "获取服务器更新信息失败");
				break;
			case DOWN_ERROR:
				// 下载apk失败
				CommonTools.showLongToast(getApplicationContext(), "下载新版本失败");
				break;
			case SDCARD_NOMOUNTED:
				break;
			}
		}
	};
	/*
	 * 获取当前版本的版本号
	 */
	private String getVersionName() {
		// 获取packagemanager的实例
		PackageInfo packInfo = null;
		try {
			PackageManager packageManager = getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			CommonTools.sendException(e, AccountSecurityActivity.this , true);
		}
		return packInfo.versionName;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is intercepted while isEdit is true; every other case first sets the
		// web view type, then falls to default handling, which for back finishes the activity.
		if (isEdit && keyCode == KeyEvent.KEYCODE_BACK) {
			saveDialog(AccountSecurityActivity.this).show();
			return true;
		} else {
			application = (GlobalApplication) getApplicationContext();
			application.setWebViewType("USER_ACTIVITY");
			return super.onKeyDown(keyCode, event);// 通知activity执行实际需要的操作
		}
	}

	/**
	 * Logout confirmation: on confirm it sends the logout for the stored user id, clears local
	 * login state, then opens LoginActivity with the account, logout=true and tabName
	 * USER_ACTIVITY; any exception goes to CommonTools.sendException.
	 */
	private Dialog buildDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("你确定要退出当前登录吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					Context context = getApplicationContext();
					// userinfo is read before CommonTools.logout runs, so its account and id are
					// still available for the bundle and the server call.
					MUserinfo userinfo = CommonTools.getMUserinfo(context);
					UserBiz biz = new UserBizImpl();
					Bundle bundle = new Bundle();
					bundle.putString("account", userinfo.getAccount());
					bundle.putBoolean("logout", true);
					bundle.putString("tabName", "USER_ACTIVITY");
					biz.uesrLogout(AccountSecurityActivity.this, userinfo.getId());
					CommonTools.logout(context);
					openActivity(LoginActivity.class, bundle);
				} catch (Exception e) {
					CommonTools.sendException(e, AccountSecurityActivity.this , true);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}

		});
		return builder.create();
	}

	private Dialog saveDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("你是否放弃对资料的修改?");
		builder.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Discarding closes the screen without setting the web view type, unlike the plain
				// back path.
				closeActivity();
			}
		});
		builder.setNegativeButton("继续编辑", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}

		});
		return builder.create();
	}
}
