/*
 * Runs the phone-number sign-up screen: it requests an SMS verification code, submits the
 * registration, then logs in with the same fields and stores the user before closing the activity.
 * Each step validates the form, posts query parameters through the shared HttpUtils instance and
 * parses a JSON body whose result.status picks the outcome. One progress dialog, mLoadingDialog,
 * is shared by all three requests and closed through loadingDialogDismiss. After a successful code
 * request, a 60-second CountTime locks the code button. The timer is cancelled when the view is
 * destroyed or login succeeds. Login runs only after a successful registration response.
 */
package com.albedex.apps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.activity.LoginActivity;
import com.albedex.apps.bean.MUserinfo;
import com.albedex.apps.cim.client.android.CIMPushManager;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.NetworkTool;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.utils.CipherUtil;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.albedex.apps.utils.Tools;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fields marked ViewInject stay null until ViewUtils.inject runs in onCreateView, so every
 * listener and request method depends on that call having happened first.
 */
public class RegisterFragment extends BaseFragment {
	private static final String TAG = "RegisterFragment";

	// 布局
	@ViewInject(R.id.register_cv)
	CardView mCardView;
	@ViewInject(R.id.register_username_et)
	MaterialEditText mUsernameEditText;
	@ViewInject(R.id.register_password_et)
	MaterialEditText mPasswordEditText;
	@ViewInject(R.id.register_vcode_et)
	MaterialEditText mVCodeEditText;
	@ViewInject(R.id.register_protocol_cb)
	CheckBox mProtocolCheckBox;
	@ViewInject(R.id.register_protocol_tv)
	TextView mProtocolTextView;
	@ViewInject(R.id.register_get_vcode_btn)
	Button mGetVcodeButton;
	@ViewInject(R.id.register_register_btn)
	Button mRegisterButton;
	@ViewInject(R.id.register_login_btn)
	com.rey.material.widget.Button mLoginButton;

	// 对话框
	private MaterialDialog mProtocolDialog;
	/**
	 * The first onStart to run creates this dialog with its own request's message, and the later
	 * requests reuse it. Only the registration request resets the text, so the code and login
	 * requests show whatever message the dialog was built with.
	 */
	private MaterialDialog mLoadingDialog;

	// 参数
	private CountTime time;
	/**
	 * Holds the CipherUtil.generatePassword result for the password field. It is recomputed in
	 * register and login, sent as the password value and stored in MUserinfo, so the typed text
	 * itself never goes into a request.
	 */
	private String mCipher;

	// Http
	private HttpUtils mHttpUtils;
	/**
	 * Local database for MUserinfo rows, written only after a successful login.
	 */
	private DbUtils mDbUtils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_fields,
				container, false);
		// 布局加载
		ViewUtils.inject(this, view);

		// init wires listeners to the injected views, so it must follow ViewUtils.inject.
		init();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 离开页面时停止计时器
		if (time != null) {
			// Cancelling stops pending onTick calls that would otherwise update the code button
			// after its view is gone. time is still null if no code was ever requested.
			time.cancel();
		}
	}

	/**
	 * 初如化，布局、参数
	 */
	private void init() {

		initListener();
		initDialog();

		mHttpUtils = new HttpUtils();
		// context is inherited from BaseFragment; it serves as the database context here and as an
		// activity for runOnUiThread in the request callbacks.
		mDbUtils = DbUtils.create(context);
	}

	/**
	 * 初如化，对话框
	 */
	private void initDialog() {
		// Built once and reused on every tap of the agreement text; its only button is the close
		// button.
		mProtocolDialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.protocol_title).titleColorRes(R.color.title)
				.contentColorRes(R.color.content).iconRes(R.mipmap.ic_launcher)
				.content(R.string.register_protocol)
				.negativeText(R.string.close).build();
	}

	/**
	 * 初如化，监听器
	 */
	private void initListener() {
		// 获取验证码按钮
		mGetVcodeButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				getVCode();
			}
		});

		// 注册按钮
		mRegisterButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				register();
			}
		});

		// 登陆按钮
		mLoginButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// Item 0 is the page that setCurrentItem switches the host LoginActivity to.
				setCurrentItem(0);
			}
		});

		// 阅读注册协议
		mProtocolTextView.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// 显示注册协议对话框
				mProtocolDialog.show();
			}
		});

		mVCodeEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the Done action submits the form. Other actions return false, so
						// the editor's default handling still applies.
						boolean ret = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// 隐藏键盘
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							// Closes the soft keyboard before register runs its checks and opens
							// the progress dialog.
							imm.hideSoftInputFromWindow(
									mVCodeEditText.getWindowToken(), 0);

							register();

							ret = true;
						}
						return ret;
					}
				});
	}

	/**
	 * 获取验证码
	 */
	private void getVCode() {
		// 短信发送时长计时器为空则创建
		if (time == null) {
			// Created before validation, so it exists even when the phone check fails. 60000 ms in
			// total with 1000 ms ticks gives a 60-second lock updated each second. It is started
			// only on a success status.
			time = new CountTime(60000, 1000);
		}

		// 账号是否为空
		if (Tools.isEditTextwEmpty(mUsernameEditText,
				getString(R.string.input_phone))) {
			return;
		}

		// 判断位数是否正确
		else if (mUsernameEditText.getText().toString().length() != 11) {
			// Exactly 11 characters are required: 13800000000 passes, while a 10-digit entry stops
			// here with an error on the field. The characters themselves are not checked here.
			mUsernameEditText.setError(
					getString(R.string.please_enter_right_phone));
			return;
		}

		RequestParams params = new RequestParams();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("phoneNumber",
				mUsernameEditText.getText().toString()));
		// The phone number and the fixed value register are sent as query-string parameters even
		// though the method is POST.
		nameValuePairs.add(new BasicNameValuePair("type", "register"));
		params.addQueryStringParameter(nameValuePairs);

		mHttpUtils.send(HttpRequest.HttpMethod.POST,
				ServiceURL.USER_GET_VERIFY_CODE, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						
						// 显示加载进度条
						if (mLoadingDialog == null) {
							// Built only when no earlier request created the dialog; touching
							// outside it does not close it.
							mLoadingDialog = new MaterialDialog.Builder(context)
									.content(R.string.get_vcode_process)
									.progress(true, 0)
									.progressIndeterminateStyle(false).build();

							mLoadingDialog.setCanceledOnTouchOutside(false);
						}

						// 在UI线程弹出窗口
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 弹出加载进度框
								mLoadingDialog.show();
							}
						});
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);

							JSONObject person = (JSONObject) jsonParser
									.nextValue();

							JSONObject resultObj = person
									.getJSONObject("result");

							String status = resultObj.getString("status");

							// Only the exact strings success and error are handled; any other
							// status does nothing here.
							if ("success".equals(status)) {
								// 启动更新时长
								time.start();

								// 关闭进度条
								loadingDialogDismiss();
								T.showShort(context,
										getString(R.string.msg_vcode_get_success));
							} else if ("error".equals(status)) {
								// 关闭进度条
								loadingDialogDismiss();
								T.showShort(context,
										resultObj.getString("desc"));
							}
						} catch (JSONException | ClassCastException e) {
							// A body that is not a JSON object makes the cast throw
							// ClassCastException, and a missing result or status key throws
							// JSONException. Both end in the generic HTTP error toast.
							httpRequestErrorMsg();
							// 关闭进度条
							loadingDialogDismiss();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						httpRequestErrorMsg();
						// 关闭进度条
						loadingDialogDismiss();
					}
				});
	}

	/**
	 * 注册
	 */
	private void register() {
		// 账号是否为空
		if (Tools.isEditTextwEmpty(mUsernameEditText,
				getString(R.string.input_phone))) {
			return;
		} else if (mUsernameEditText.getText().toString().length() != 11) {
			mUsernameEditText.setError(
					getString(R.string.please_enter_right_phone));
			return;
		}

		// 密码是否为空
		if (Tools.isEditTextwEmpty(mPasswordEditText,
				getString(R.string.input_password))) {
			return;
		}
		// 验证码是否为空
		else if (Tools.isEditTextwEmpty(mVCodeEditText,
				getString(R.string.input_vcode))) {
			return;
		}
		// 注册协议
		else if (!mProtocolCheckBox.isChecked()) {
			// This agreement check runs last. If the box is unchecked, a toast appears and no
			// request is sent.
			T.showShort(context, getString(R.string.please_reister_protocol));
			return;
		}

		// 加密密码
		mCipher = CipherUtil.generatePassword(mPasswordEditText.getText()
				.toString());

		// The password is sent only as the CipherUtil output computed just above, together with
		// the phone number and the verification code as typed.
		RequestParams params = new RequestParams();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("phoneNumber",
				mUsernameEditText.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("password", mCipher));
		nameValuePairs.add(new BasicNameValuePair("vcode", mVCodeEditText
				.getText().toString()));
		params.addQueryStringParameter(nameValuePairs);

		mHttpUtils.send(HttpRequest.HttpMethod.POST,
				ServiceURL.USER_REGIST, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();

				// 显示加载进度条
				if (mLoadingDialog == null) {
					mLoadingDialog = new MaterialDialog.Builder(context)
							.content(R.string.get_register_process)
							.progress(true, 0).progressIndeterminateStyle(false)
							.build();
					mLoadingDialog.setCanceledOnTouchOutside(false);
				} else {
					// Resetting the text matters because a dialog created by a code request still
					// shows that request's message.
					mLoadingDialog.setContent(R.string.get_register_process);
				}

				// 在UI线程弹出窗口
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 弹出加载进度框
						mLoadingDialog.show();
					}
				});
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser = new JSONTokener(
							responseInfo.result);

					JSONObject person = (JSONObject) jsonParser.nextValue();

					JSONObject resultObj = person.getJSONObject("result");

					String status = resultObj.getString("status");

					if ("success".equals(status)) {
						// 关闭进度条
						loadingDialogDismiss();

						// 注册成功提示
						T.showShort(context,
								getString(R.string.register_success));

						// 登陆中提示
						mLoadingDialog
								.setContent(getString(R.string.login_process));
						// The same dialog is reopened with the login message right after its
						// dismiss was queued, and login's own onStart shows it again, so one
						// progress box spans both steps.
						mLoadingDialog.show();

						// 登陆
						login();

					} else if ("error".equals(status)) {
						// 关闭进度条
						loadingDialogDismiss();

						// 产生错误信息
						T.showShort(context, resultObj.getString("desc"));
					}

				} catch (JSONException | ClassCastException e) {
					// 提示错误
					httpRequestErrorMsg();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// 提示错误
				httpRequestErrorMsg();
			}
		});
	}

	/**
	 * 登陆
	 */
	private void login() {
		// 账号是否为空
		if (Tools.isEditTextwEmpty(mUsernameEditText,
				getString(R.string.input_phone))) {
			return;
		} else if (mUsernameEditText.getText().toString().length() != 11) {
			// 登陆账号获取焦点
			mUsernameEditText.setError(getString(R.string.please_enter_right_phone));
			// Making the field focusable in touch mode lets requestFocus move the cursor there, so
			// the error can be seen and fixed.
			mUsernameEditText.setFocusable(true);// 获取焦点
			mUsernameEditText.setFocusableInTouchMode(true);
			mUsernameEditText.requestFocus();// 请求焦点
			return;
		}

		// 密码是否为空
		if (Tools.isEditTextwEmpty(mPasswordEditText,
				getString(R.string.input_password))) {
			return;
		}

		// Recomputed from the field rather than reusing register's value, so login also works as a
		// standalone call.
		mCipher = CipherUtil.generatePassword(mPasswordEditText.getText()
				.toString());

		RequestParams params = new RequestParams();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// The login endpoint takes the account as j_username and the hashed password as
		// j_password.
		nameValuePairs.add(new BasicNameValuePair("j_username", mUsernameEditText
				.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("j_password", mCipher));
		params.addQueryStringParameter(nameValuePairs);

		mHttpUtils.send(HttpRequest.HttpMethod.POST,
				ServiceURL.USER_LOGIN, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();

						// 显示加载进度条
						if (mLoadingDialog == null) {
							mLoadingDialog = new MaterialDialog.Builder(context)
									.content(R.string.login_process)
									.progress(true, 0)
									.progressIndeterminateStyle(false).build();
							mLoadingDialog.setCanceledOnTouchOutside(false);
						}

						// 在UI线程弹出窗口
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 弹出加载进度框
								mLoadingDialog.show();
							}
						});
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 保存Cookie
						DefaultHttpClient httpClient = (DefaultHttpClient) mHttpUtils
								.getHttpClient();
						// The client's cookie store is published to NetworkTool.cookieStore and
						// set back on mHttpUtils, so this HttpUtils keeps sending the session
						// cookies and other code can read them.
						NetworkTool.cookieStore = httpClient.getCookieStore();
						mHttpUtils.configCookieStore(NetworkTool.cookieStore);

						// 获取Cookie
						List<Cookie> cookies = NetworkTool.cookieStore
								.getCookies();
						// The response body is parsed only inside this loop, once for each cookie
						// named JSESSIONID. If there is no such cookie, none of the handling below
						// runs.
						for (Cookie cookie : cookies) {
							// 找到其中的cookie
							if ("JSESSIONID".equals(cookie.getName())) {
								try {

									JSONTokener jsonParser = new JSONTokener(
											responseInfo.result);

									JSONObject person = (JSONObject) jsonParser
											.nextValue();

									JSONObject resultObj = person
											.getJSONObject("result");

									String status = resultObj
											.getString("status");

									if ("success".equals(status)) {

										JSONObject muserinfoObj = person
												.getJSONObject("muserinfo");

										MUserinfo user = new MUserinfo();

										// uid and status come from the server's muserinfo object,
										// while account and password come from the form and
										// mCipher.
										user.setUid(muserinfoObj.getInt("id"));
										user.setAccount(mUsernameEditText
												.getText().toString());
										user.setPassword(mCipher);
										user.setStatus(muserinfoObj
												.getInt("status"));
										// 从数据库中查找数据
										MUserinfo dbUser = mDbUtils
												.findFirst(Selector
														.from(MUserinfo.class)
														.where("uid",
																"=",
																user.getUid()));
										// 如果没查到
										if (dbUser == null) {
											// 保存用户信息
											mDbUtils.save(user);
										} else {
											// Copying the stored row's id makes saveOrUpdate
											// target that row rather than adding a second row with
											// the same uid.
											user.setId(dbUser.getId());
											mDbUtils.saveOrUpdate(user);
										}

										// 保存用户登陆状态
										SharedPrefsUtil.putValue(context,
												"uid", user.getUid());

										// 初始化即时通讯
										CIMPushManager.init(getActivity(),
												user.getUid());

										// 关闭定时器，防止内存泄漏
										if (time != null) {
											// CountDownTimer.cancel does not call onFinish, so it
											// is called directly to restore the code button's
											// text, colours and enabled state.
											time.cancel();
											time.onFinish();
										}

										// 关闭进度条
										loadingDialogDismiss();

										// 关闭当前Activity
										getActivity().finish();
									} else if ("error".equals(status)) {
										// 关闭进度条
										loadingDialogDismiss();

										// 产生错误信息
										T.showShort(context,
												resultObj.getString("desc"));
									}
								} catch (Exception e) {
									// 提示错误
									httpRequestErrorMsg();

									loadingDialogDismiss();
								}
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 提示错误
						httpRequestErrorMsg();

						loadingDialogDismiss();
					}
				});
	}

	/**
	 * HTTP请求错误信息
	 */
	private void httpRequestErrorMsg() {
		// 关闭进度条
		if (mLoadingDialog.isShowing()) {
			// mLoadingDialog must already exist here; every request's onStart creates it if needed
			// before any success or failure callback runs.
			loadingDialogDismiss();
		}
		T.showShort(context, getString(R.string.login_http_error));
	}

	/**
	 * 关闭加载对话框
	 */
	private void loadingDialogDismiss() {
		// 在UI线程关闭窗口
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoadingDialog.dismiss();
				try {
					// The pause happens on the UI thread after each dismiss. Paths that dismiss
					// twice, such as the getVCode parse-error path, pause twice.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void setCurrentItem(int item) {
		// The cast requires the host activity to be LoginActivity; any other host throws
		// ClassCastException.
		LoginActivity loginActivity = (LoginActivity) getActivity();

		// 跳到登陆界面
		loginActivity.setCurrentItem(item);

		// 设置返回图标
		loginActivity.setBackView(1);

		// 改变登陆页面账号焦点
		List<Fragment> fragmentList = getFragmentManager().getFragments();
		// Calls usernameFocus(null) on every LoginFragment instance the fragment manager holds.
		for (Fragment fragment : fragmentList) {
			if (fragment.getClass().equals(LoginFragment.class)) {
				((LoginFragment) fragment).usernameFocus(null);
			}
		}
	}

	/**
	 * 自定义一个Timer计时器 当时间到时，执行计时器方法onFinish()
	 * 
	 */
	private class CountTime extends CountDownTimer {

		/**
		 * Takes the total duration and the tick interval in milliseconds; getVCode passes 60000
		 * and 1000.
		 */
		public CountTime(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 计时完毕时触发
			mGetVcodeButton.setText(getString(R.string.reset_get_verify_code));
			// Both onFinish and onTick set the same width, 400 pixels, so the changing label does
			// not resize the button.
			mGetVcodeButton.setWidth(400);
			mGetVcodeButton.setClickable(true);
			mGetVcodeButton.setEnabled(true);
			mGetVcodeButton.setTextColor(getResources().getColor(R.color.white));
			mGetVcodeButton.setBackgroundDrawable(getResources().getDrawable(
					R.mipmap.bg_bt_raise_color));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 计时过程显示
			mGetVcodeButton.setWidth(400);
			mGetVcodeButton.setClickable(false);
			mGetVcodeButton.setEnabled(false);
			// Integer division truncates the remaining time, so 42700 ms shows 42. The label
			// counts down each second until onFinish replaces it.
			mGetVcodeButton.setText(millisUntilFinished / 1000
					+ getString(R.string.second_reset_get_verify_code));
			mGetVcodeButton.setTextColor(getResources().getColor(R.color.white));
			mGetVcodeButton.setBackgroundDrawable(getResources().getDrawable(
					R.mipmap.bg_bt_raise_disable_color));
		}
	}
}
