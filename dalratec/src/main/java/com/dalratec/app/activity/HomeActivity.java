/*
 * Hosts a tab screen of six child activities (index, enterprise, person, chat, order and user),
 * switched by a radio-button bar. On every resume it refreshes unread badges, starts a background
 * update check, and picks the tab named by the intent extra "tabName", falling back to the
 * application's web view type. The chat, order and user tabs go through isToLogin. It takes the
 * user from the application or from the first row of the local user table and submits a background
 * login with it; with no stored user, this screen finishes and LoginActivity opens. The update
 * check posts its result to checkedHandler on the main thread, which may change the chat server
 * host and offer a download; the download is installed only when its package name and signatures
 * match this app.
 */
package com.dalratec.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.NetworkUtils;
import com.dalratec.app.common.SimpleClient;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.dao.impl.MUserinfoDAOImpl;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

@SuppressLint("NewApi")
public class HomeActivity extends TabActivity {
	/** Tag */
	public static final String TAG = HomeActivity.class.getSimpleName();

	// 聊天页
	public static final String TAB_CHAT = "CHAT_ACTIVITY";
	// 订单页
	public static final String TAB_ORDER = "ORDER_ACTIVITY";
	// 个人会员注册登录页
	public static final String TAB_PERSON = "PERSON_ACTIVITY";
	// 企业会员注册登录页
	public static final String TAB_ENTERPRISE = "ENTERPRISE_ACTIVITY";
	// 用户中心
	public static final String TAB_USER = "USER_ACTIVITY";
	// 首页
	public static final String TAB_INDEX = "INDEX_ACTIVITY";

	/*
	 * TabButton
	 */
	private static TabHost mTabHost;
	/**
	 * The tab host and radio group are static so that the static setCurrentTabByTag can reach them
	 * without an instance; they hold the views of whichever instance last ran findViewById and
	 * initView.
	 */
	private static RadioGroup mTabButtonGroup;
	private RadioButton homeTabChat;
	private RadioButton homeTabOrder;

	/**
	 * Id of the radio button checked after the last selection; isToLogin re-checks it to put the
	 * bar back when it sends the user to LoginActivity.
	 */
	private int checkId;

	// 全局应用
	private GlobalApplication application;

	// 详情弹框
	private AlertDialog exitDialog;
	private TextView dialogTitle;
	private TextView dialogContent;
	private ImageButton messageCancel;
	private Button messageConfirmBtn;
	private Button messageCancleBtn;

	/**
	 * Set by isToLogin and read by loadingThread, which takes account and password from it when it
	 * runs on the pool.
	 */
	private MUserinfo user;

	// Toast常量
	protected static final int GUI_UPDATE_IDENTIFIER = 0x101;
	// 超时连接标记
	private Handler toastHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The handler is a field of the activity, so it runs on the main thread and can show
			// the toast for a timeout posted from loadingThread.
			switch (msg.what) {
			case GUI_UPDATE_IDENTIFIER:
				CommonTools.showShortToast(HomeActivity.this, msg.getData()
						.getString("connectTimeOut"));
				break;
			}
			// Returning false lets Handler's own handleMessage run after this callback.
			return false;
		}
	});

	// 登录线程
	private Thread loadingThread = new Thread(new Runnable() {
		@Override
		public void run() {
			// Runs on a ThreadPool thread. Only a connect timeout also produces a toast; every
			// other exception is just passed to sendException.
			UserBiz biz = new UserBizImpl();
			try {
				biz.login(user.getAccount(), user.getPassword());
			} catch (ConnectTimeoutException e) {
				// what must equal GUI_UPDATE_IDENTIFIER or the switch in toastHandler ignores the
				// message.
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("connectTimeOut", "网络连接超时");
				message.what = GUI_UPDATE_IDENTIFIER;
				message.setData(data);
				toastHandler.sendMessage(message);
				CommonTools.sendException(e, HomeActivity.this, false);
			} catch (Exception e) {
				CommonTools.sendException(e, HomeActivity.this, false);
			}
		}
	});

	// 软更新线程
	private Thread checkedThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				UserBiz biz = new UserBizImpl();
				// A null map, or a result whose status is not "success", sends nothing, so no
				// dialog appears and the host stays unchanged.
				Map<String, Object> resultMap = biz.checkUpdate();
				if (resultMap != null) {
					ResultVO result = (ResultVO) resultMap.get("result");
					if ("success".equals(result.getStatus())) {
						String apkVersion = (String) resultMap
								.get("apkVersion");
						String apkUrl = (String) resultMap.get("apkUrl");
						String chatIp = (String) resultMap.get("chatIp");
						String apkNews = (String) resultMap.get("apkNews");
						String apkDate = (String) resultMap.get("apkDate");
						// The strings are copied into a Bundle because the message crosses from
						// the pool thread to checkedHandler on the main thread.
						Message message = new Message();
						Bundle data = new Bundle();
						data.putString("chatIp", chatIp);
						data.putString("apkVersion", apkVersion);
						data.putString("apkUrl", apkUrl);
						data.putString("chatIp", chatIp);
						data.putString("apkNews", apkNews);
						data.putString("apkDate", apkDate);
						message.setData(data);
						message.what = GUI_UPDATE_IDENTIFIER;
						checkedHandler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				CommonTools.sendException(e, HomeActivity.this, false);
			}
		}
	});

	// 版本更新处理
	private Handler checkedHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GUI_UPDATE_IDENTIFIER:
				Bundle bundle = msg.getData();
				String chatIp = bundle.getString("chatIp");
				String apkVersion = bundle.getString("apkVersion");
				String apkNews = bundle.getString("apkNews");
				String apkDate = bundle.getString("apkDate");
				final String apkUrl = bundle.getString("apkUrl");
				// 动态改变IP
				if (null != chatIp && !"".equals(chatIp)) {
					ServicesAPI.CIM_SERVER_HOST = chatIp;
				}
				// 软版本自动切换控制
				if (apkVersion != null && !"".equals(apkVersion)) {
					String currentVersion = getVersionName();
					// Any difference counts, not only a newer server version: installed "1.2"
					// against server "1.1" still shows the dialog. IS_UPDATE becomes 1 when the
					// user cancels, which stops the dialog for the rest of the process.
					if (!currentVersion.equals(apkVersion)
							&& CommonTools.IS_UPDATE == 0) {
						showUpdataDialog(HomeActivity.this, apkNews, apkDate,
								apkVersion, apkUrl);
					}
				}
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
		setContentView(R.layout.activity_home);
		AppManager.getInstance().addActivity(this);
		NetworkUtils.networkStateTips(this);
		// Must run here, before onResume, because initView and setCurrentTabByTag use
		// mTabButtonGroup.
		findViewById();
	}

	/**
	 * 获取页面对象
	 */
	private void findViewById() {
		// A no-argument overload, distinct from Activity.findViewById(int), which it calls for
		// each view.
		mTabButtonGroup = (RadioGroup) findViewById(R.id.home_radio_button_group);
		homeTabChat = (RadioButton) findViewById(R.id.home_tab_chat);
		homeTabOrder = (RadioButton) findViewById(R.id.home_tab_order);
	}

	/**
	 * 动态切换界面
	 */
	public static void setCurrentTabByTag(String tabName) {
		// Needs initView to have run once so mTabHost is set. TAB_INDEX has no radio button here,
		// so selecting it leaves the bar's check unchanged.
		mTabHost.setCurrentTabByTag(tabName);
		// 更改菜单选中状态
		if (TAB_ENTERPRISE.equals(tabName)) {
			mTabButtonGroup.check(R.id.home_tab_enterprise);
		}
		if (TAB_PERSON.equals(tabName)) {
			mTabButtonGroup.check(R.id.home_tab_person);
		}
		if (TAB_CHAT.equals(tabName)) {
			mTabButtonGroup.check(R.id.home_tab_chat);
		}
		if (TAB_ORDER.equals(tabName)) {
			mTabButtonGroup.check(R.id.home_tab_order);
		}
		if (TAB_USER.equals(tabName)) {
			mTabButtonGroup.check(R.id.home_tab_user);
		}
	}

	/**
	 * 初始化消息提示
	 */
	private void initMsgNum() {
		// Also sets the application field that initView reads later; initMsgNum runs first in
		// initView, so that field is never null there.
		application = (GlobalApplication) getApplicationContext();
		int advisoryMsgNum = application.getAdvisoryMsgNum();
		int chatMsgNum = application.getChatMsgNum();
		// A count of zero leaves the current drawable in place; the hint drawables are only
		// replaced in the listener, when the chat or order tab is opened.
		if (advisoryMsgNum > 0) {
			homeTabChat.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.home_tab_message_hint), null, null);
		}
		if (chatMsgNum > 0) {
			homeTabOrder.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.home_tab_card_hint), null, null);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	/**
	 * Runs on every onResume, so the update check, badge refresh and tab selection repeat each
	 * time this screen returns.
	 */
	private void initView() {
		// 初始化消息提示
		initMsgNum();
		// 在线更新
		new ThreadPool().submit(checkedThread);
		// 移到TabHost的某一项
		String type = getIntent().getStringExtra("tabName");
		// The tabs are added to this host once; later resumes reuse them.
		mTabHost = this.getTabHost();
		Intent iIndex = new Intent(this, IndexActivity.class);
		Intent iEnterprise = new Intent(this, EnterpriseActivity.class);
		Intent iPerson = new Intent(this, PersonActivity.class);
		Intent iChat = new Intent(this, FirstAdvisoryActivity.class);
		Intent iOrder = new Intent(this, OrderActivity.class);
		Intent iUser = new Intent(this, UserActivity.class);
		// The intent extra wins; when both it and the application value are null, the index tab is
		// shown below.
		if (null == type) {
			type = application.getWebViewType();
		}
		// A null current tag means no tab has been added yet, so the six tabs are added only on
		// the first resume of this instance.
		if (mTabHost.getCurrentTabTag() == null) {
			mTabHost.addTab(mTabHost.newTabSpec(TAB_INDEX)
					.setIndicator(TAB_INDEX).setContent(iIndex));
			mTabHost.addTab(mTabHost.newTabSpec(TAB_ENTERPRISE)
					.setIndicator(TAB_ENTERPRISE)
					.setContent(iEnterprise));
			mTabHost.addTab(mTabHost.newTabSpec(TAB_PERSON)
					.setIndicator(TAB_PERSON)
					.setContent(iPerson));
			mTabHost.addTab(mTabHost.newTabSpec(TAB_CHAT)
					.setIndicator(TAB_CHAT).setContent(iChat));
			mTabHost.addTab(mTabHost.newTabSpec(TAB_ORDER)
					.setIndicator(TAB_ORDER).setContent(iOrder));
			mTabHost.addTab(mTabHost.newTabSpec(TAB_USER)
					.setIndicator(TAB_USER).setContent(iUser));
		}
		// 初始化切换页面
		if (null == type) {
			// The index tab has no radio button, so the bar is not touched in this case.
			mTabHost.setCurrentTabByTag(TAB_INDEX);
		} else {
			mTabHost.setCurrentTabByTag(type);
			if (TAB_CHAT.equals(type)) {
				mTabButtonGroup.check(R.id.home_tab_chat);
			} else if (TAB_ORDER.equals(type)) {
				mTabButtonGroup.check(R.id.home_tab_order);
			} else if (TAB_USER.equals(type)) {
				mTabButtonGroup.check(R.id.home_tab_user);
			} else if (TAB_ENTERPRISE.equals(type)) {
				mTabButtonGroup.check(R.id.home_tab_enterprise);
			} else if (TAB_PERSON.equals(type)) {
				mTabButtonGroup.check(R.id.home_tab_person);
			}
		}
		// 监听按钮点击事件
		checkId = mTabButtonGroup.getCheckedRadioButtonId();
		mTabButtonGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Badges are refreshed on every selection, before the chosen tab decides
						// what to show.
						initMsgNum();
						switch (checkedId) {
						case R.id.home_tab_enterprise:
							// With isSkip false, isToLogin only tries to load a stored user, so
							// enterprise and person open whether or not anyone is logged in.
							isToLogin(TAB_ENTERPRISE, false);
							mTabHost.setCurrentTabByTag(TAB_ENTERPRISE);
							break;
						case R.id.home_tab_person:
							isToLogin(TAB_PERSON, false);
							mTabHost.setCurrentTabByTag(TAB_PERSON);
							break;
						case R.id.home_tab_chat:
							// The chat activity receives the unread count, after which the count
							// is reset to 0 and the plain selector drawable replaces the hint,
							// clearing the badge. The tab switches only if isToLogin returns true;
							// otherwise LoginActivity has been started and this screen finished.
							Intent iChat = new Intent(HomeActivity.this,
									FirstAdvisoryActivity.class);
							iChat.putExtra("advisoryMsgNum",
									application.getAdvisoryMsgNum());
							mTabHost.addTab(mTabHost
									.newTabSpec(TAB_CHAT)
									.setIndicator(TAB_CHAT)
									.setContent(iChat));
							homeTabChat.setCompoundDrawablesWithIntrinsicBounds(
									null,
									(getResources()
											.getDrawable(R.drawable.home_tab_message_selector)), null, null);
							application.setAdvisoryMsgNum(0);

							boolean flagChat = isToLogin(TAB_CHAT, true);
							if (flagChat) {
								mTabHost.setCurrentTabByTag(TAB_CHAT);
							}
							break;
						case R.id.home_tab_order:
							// Same steps as the chat case, using the chat message count and the
							// card drawables.
							Intent iOrder = new Intent(HomeActivity.this,
									OrderActivity.class);
							iOrder.putExtra("chatMsgNum",
									application.getChatMsgNum());
							mTabHost.addTab(mTabHost
									.newTabSpec(TAB_ORDER)
									.setIndicator(TAB_ORDER)
									.setContent(iOrder));
							homeTabOrder.setCompoundDrawablesWithIntrinsicBounds(
									null,
									(getResources()
											.getDrawable(R.drawable.home_tab_card_selector)), null, null);
							application.setChatMsgNum(0);

							boolean flagOrder = isToLogin(TAB_ORDER, true);
							if (flagOrder) {
								mTabHost.setCurrentTabByTag(TAB_ORDER);
							}
							break;
						case R.id.home_tab_user:
							boolean flagUser = isToLogin(TAB_USER, true);
							if (flagUser) {
								mTabHost.setCurrentTabByTag(TAB_USER);
							}
							break;
						default:
							break;
						}
						// Saved so that isToLogin can restore this selection the next time a login
						// is required.
						checkId = mTabButtonGroup.getCheckedRadioButtonId();
					}
				});
	}

	/**
	 * 跳转资料页，需判断是否登录
	 */
	public boolean isToLogin(String tabName, boolean isSkip) {
		// Returns true when the application already holds a user. If it doesn't, the first row of
		// the local user table becomes the user, and the method returns true as soon as the
		// background login is submitted, without waiting for its result. With an empty table it
		// returns false. If an exception is thrown, it is reported and the method returns whatever
		// loggedIn held at that moment.
		GlobalApplication gapp = (GlobalApplication) getApplicationContext();
		user = gapp.getLoginUser();
		boolean loggedIn = true;
		// 判断是否登录
		if (null == user) {
			loggedIn = false;
			try {
				MUserinfoDAOImpl dao = new MUserinfoDAOImpl(this);
				Cursor cursor = dao.query(new String[] { "id", "account",
						"password", "last_date" }, null, null, null, null,
						null);
				// getCount() > 0 guarantees moveToNext() lands on the first row; any further rows
				// are ignored.
				if (cursor.getCount() > 0) {
					if (cursor.moveToNext()) {
						user = new MUserinfo();
						String accountTime = cursor.getString(cursor
								.getColumnIndex("last_date"));
						user.setId(cursor.getInt(cursor.getColumnIndex("id")));
						user.setAccount(cursor.getString(cursor
								.getColumnIndex("account")));
						user.setPassword(cursor.getString(cursor
								.getColumnIndex("password")));
						new ThreadPool().submit(loadingThread);
						// 保存用户信息
						if (null != user) {
							gapp.setUser(user);
							loggedIn = true;
						}
					}
				} else {
					loggedIn = false;
					// With isSkip true, the previous radio selection is restored and LoginActivity
					// gets the target tabName, so it can tell which tab was requested; this
					// activity then finishes.
					if (isSkip) {
						mTabButtonGroup.check(checkId);
						Intent intent = new Intent();
						intent.setClass(this, LoginActivity.class);
						intent.putExtra("login_is_open", true);
						intent.putExtra("tabName", tabName);
						intent.putExtra("logout", true);
						startActivity(intent);
						finish();
					}
				}
			} catch (Exception e) {
				CommonTools.sendException(e, this, true);
			}
		}
		return loggedIn;
	}

	/**
	 * 软更新弹框
	 * 
	 * @param context
	 * @param apkNews
	 */
	protected void showUpdataDialog(Context context, String apkNews,
			String apkDate, String apkVersion, final String url) {
		// The custom layout is set on the window after show(), because the dialog installs its own
		// content when it is first shown and would replace a layout set earlier.
		exitDialog = new AlertDialog.Builder(context).create();
		exitDialog.show();
		exitDialog.getWindow().setContentView(R.layout.message_dialog_layout);
		dialogTitle = (TextView) exitDialog.getWindow().findViewById(
				R.id.message_title_tv);
		dialogContent = (TextView) exitDialog.getWindow().findViewById(
				R.id.message_content_tv);
		messageCancel = (ImageButton) exitDialog.getWindow().findViewById(
				R.id.message_cancel);
		messageConfirmBtn = (Button) exitDialog.getWindow().findViewById(
				R.id.message_confirm_btn);
		messageCancleBtn = (Button) exitDialog.getWindow().findViewById(
				R.id.message_cancle_btn);

		dialogTitle.setText("版本更新 v" + apkVersion);
		// Concatenating the Spanned from Html.fromHtml into a String keeps only its text, so the
		// news shows as plain text with the tags removed and no styling.
		dialogContent.setText("更新时间:" + apkDate + "\n"
				+ Html.fromHtml(apkNews));
		messageConfirmBtn.setText("更新");
		messageCancleBtn.setText("取消");
		messageConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirming leaves this dialog open and starts the download with its own progress
				// dialog.
				downLoadApk(url);
			}
		});
		messageCancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting IS_UPDATE to 1 makes checkedHandler skip the dialog on later update
				// checks.
				CommonTools.IS_UPDATE = 1;
				exitDialog.dismiss();
			}
		});
		messageCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonTools.IS_UPDATE = 1;
				exitDialog.dismiss();
			}
		});
	}

	/**
	 * 获取当前客户端版本信息
	 */
	private String getVersionName() {
		PackageInfo packInfo = null;
		try {
			PackageManager packageManager = getPackageManager();
			// Flag 0 asks only for basic package data; versionName is the value compared with the
			// server's apkVersion.
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			CommonTools.sendException(e, this, true);
		}
		return packInfo.versionName;
	}

	/**
	 * 版本更新
	 */
	protected void downLoadApk(String url) {
		final ProgressDialog pd; // 进度条对话框
		// The horizontal style gives a progress bar; the dialog is passed to getFileFromServer
		// along with the URL.
		pd = new ProgressDialog(this);
		pd.setMessage("正在下载更新");
		// 设置进度条的形式为水平
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();
		final String urlStr = url;
		new Thread() {
			@Override
			public void run() {
				try {
					File file = SimpleClient.getFileFromServer(urlStr, pd);
					// The thread waits three seconds after the download returns, before the file
					// is checked.
					sleep(3000);
					// A missing file or a signature mismatch deletes any downloaded file and posts
					// DOWN_ERROR, so handler shows the failure toast on the main thread.
					if (file == null || !hasSameSignature(file)) {
						if (file != null) {
							file.delete();
						}
						pd.dismiss();
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
						return;
					}
					// installApk ends the process after starting the installer.
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					CommonTools.sendException(e, HomeActivity.this, false);
				}
			}
		}.start();
	}

	/**
	 * 校验安装包与当前客户端的包名及签名是否一致
	 */
	private boolean hasSameSignature(File file) {
		// Returns false if the archive can't be parsed, names a different package or carries no
		// signatures. Otherwise it compares the archive's signature array with the installed app's
		// using Arrays.equals, which matches element by element and in order: an archive signed
		// with the same single certificate returns true.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 声明变量
	private final int UPDATA_NONEED = 0;
	private final int UPDATA_CLIENT = 1;
	private final int GET_UNDATAINFO_ERROR = 2;
	private final int SDCARD_NOMOUNTED = 3;
	private final int DOWN_ERROR = 4;

	/**
	 * Created as a field on the main thread, so its toasts run there. A what value with no case,
	 * such as UPDATA_CLIENT, is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_NONEED:
				CommonTools.showLongToast(getApplicationContext(), "不需要更新");
				break;
			case GET_UNDATAINFO_ERROR:
				CommonTools.showLongToast(getApplicationContext(), "获取服务器更新信息失败");
				break;
			case DOWN_ERROR:
				CommonTools.showLongToast(getApplicationContext(), "下载新版本失败");
				break;
			}
		}
	};

	/**
	 * 安装Apk
	 */
	protected void installApk(File file) {
		// ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
		// FLAG_ACTIVITY_NEW_TASK lets the installer start in its own task.
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		// The process ends right after the installer is launched, so no code after this call runs
		// on the calling thread.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
