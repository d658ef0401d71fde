/*
 * Runs the login screen: it checks the phone and password fields, posts them to the login URL, and
 * on a JSON success reply writes the user to SQLite, stores the uid in shared preferences, starts
 * the push client and closes the host activity. Field checks go through isEditTextwEmpty, which
 * flags the field with an error and moves focus to it. One loading dialog is shared by the request
 * callbacks and the dismiss helpers, and it is first built in onStart. The session cookie store
 * from the login client is published through NetworkTool.cookieStore for later requests.
 */
package com.albedex.apps.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.albedex.apps.activity.FindPwdActivity;
import com.albedex.apps.activity.LoginActivity;
import com.albedex.apps.bean.MUserinfo;
import com.albedex.apps.cim.client.android.CIMPushManager;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.NetworkTool;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.AnimaUtils;
import com.albedex.apps.utils.CipherUtil;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The annotated view fields are filled by ViewUtils.inject in onCreateView, so they stay null
 * until that call has run.
 */
public class LoginFragment extends BaseFragment {
	@ViewInject(R.id.login_cv)CardView mCardView;
	@ViewInject(R.id.login_username_et)
	MaterialEditText mUsernameEditView;
	@ViewInject(R.id.login_password_et)
	MaterialEditText mPasswordEditView;
	@ViewInject(R.id.login_login_btn)
	android.widget.Button mLoginButton;
	@ViewInject(R.id.login_register_btn)
	Button mRegisterButton;
	@ViewInject(R.id.login_find_password_btn)
	Button mFindPasswordButton;


	private HttpUtils mHttpUtils;
	private DbUtils mDbUtils;
	private MaterialDialog mLoadingDialog;
	private String TAG ="LoginFragment";
	/**
	 * Holds the transformed password from the latest login attempt; onSuccess reads it later for
	 * the stored user row, so it is set before the request is sent.
	 */
	private String mCipher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_login_fields, container, false);
		// Injection must come before init, because initListener attaches listeners to the injected
		// views.
		ViewUtils.inject(this, view);
		init();

		return view;
	}

	private void init(){
		mHttpUtils = new HttpUtils();
		mDbUtils = DbUtils.create(context);

		initListener();

		mCardView.setAnimation(AnimaUtils.getTranslateAnimation(600, -1.0f, 0.0f));
	}

	private void initListener(){
		/* 登录按钮的监听 */
		mLoginButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				login();
			}
		});
		/* 注册按钮的监听 */
		mRegisterButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				// Switches the host LoginActivity to item 1 through setCurrentItem, which also
				// calls setBackView(0).
				setCurrentItem(1);
			}
		});
		/* 登录找回密码的监听 */
		mFindPasswordButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent(context, FindPwdActivity.class);
				startActivity(intent);
			}
		});
		/* 登录输入手机号栏是否为空的监听 */
		mUsernameEditView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so the error hint shows as soon as the field is emptied;
				// whitespace-only text counts as empty, the field also takes focus, and the return
				// value is ignored here.
				isEditTextwEmpty(mUsernameEditView, getString(R.string.input_phone));
			}
		});
		/*登录输入密码栏为空的监听 */
		mPasswordEditView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				isEditTextwEmpty(mPasswordEditView, getString(R.string.input_password));
			}
		});
		/*登录密码栏点击软键盘登录按钮的监听 */
		mPasswordEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				boolean isEnterkey = false;
				// Only the Done action is consumed; other actions return false so the default
				// handling still runs.
				if (i == EditorInfo.IME_ACTION_DONE) {
					// getActivity() must be non-null here, so this relies on the fragment still
					// being attached when the keyboard action arrives.
					InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(mPasswordEditView.getWindowToken(), 0);
					login();
					isEnterkey = true;
				}
				return isEnterkey;
			}
		});
	}

	private void login(){
		// Checks run in order: empty username, then username length, then empty password. Each
		// failure marks that field and stops, so no request is sent; for example, a 10-character
		// number fails the length check even when the password is filled.
		if(!isEditTextwEmpty(mUsernameEditView, getString(R.string.input_phone))){
			// The phone number must be exactly 11 characters; only the length is checked, not
			// whether they are digits.
			if(mUsernameEditView.getText().toString().length()!=11){
				mUsernameEditView.setError(getString(R.string.please_enter_right_phone));
				usernameFocus(mUsernameEditView);
			}else if(!isEditTextwEmpty(mPasswordEditView, getString(R.string.input_password))){
				// The password is transformed by CipherUtil before sending, and the same value is
				// stored in the local user row.
				mCipher = CipherUtil.generatePassword(mPasswordEditView.getText().toString());
				RequestParams params = new RequestParams();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Both values go as form parameters in the POST body; the password sent is the
				// CipherUtil result, not the typed text.
				nameValuePairs.add(new BasicNameValuePair("j_username", mUsernameEditView.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("j_password", mCipher));
				params.addBodyParameter(nameValuePairs);

				mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.USER_LOGIN, params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();

						// The dialog is built once and reused on later login attempts.
						if (mLoadingDialog == null) {
							mLoadingDialog = new MaterialDialog.Builder(context)
									.content(R.string.login_process)
									.progress(true, 0)
									.progressIndeterminateStyle(false)
									.build();
							mLoadingDialog.setCanceledOnTouchOutside(false);
						}

						// show and dismiss are both posted to the UI thread because these
						// callbacks may run on another thread.
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mLoadingDialog.show();
							}
						});
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d("TAG", responseInfo.result);

						// After a successful response, this HttpUtils and NetworkTool.cookieStore
						// share the client's cookie store, so later requests carry the session
						// cookie set by this login.
						DefaultHttpClient defaultHttpClient = (DefaultHttpClient)mHttpUtils.getHttpClient();
						NetworkTool.cookieStore = defaultHttpClient.getCookieStore();
						mHttpUtils.configCookieStore(NetworkTool.cookieStore);
						List<Cookie> cookies = NetworkTool.cookieStore.getCookies();
						// The body is parsed only while looping over a JSESSIONID cookie; if no
						// such cookie was set, the response is not parsed at all.
						for (Cookie cookie : cookies) {
							if("JSESSIONID".equals(cookie.getName())){
								try{
									JSONTokener jsonParser = new JSONTokener(responseInfo.result);
									// Expected shape: an object with a "result" object holding
									// "status" and, on error, "desc", plus a "muserinfo" object
									// with integer "id" and "status". A missing key or a
									// non-object body throws, and the catch below reports the
									// generic login error.
									JSONObject person = (JSONObject) jsonParser.nextValue();
									JSONObject resultObj = person.getJSONObject("result");
									String status = resultObj.getString("status");
									if("success".equals(status)){
										JSONObject muserinfoObj = person.getJSONObject("muserinfo");
										MUserinfo muserinfo = new MUserinfo();
										muserinfo.setUid(muserinfoObj.getInt("id"));
										// The account is read from the field when the response
										// arrives, not from the value captured when the request
										// was sent.
										muserinfo.setAccount(mUsernameEditView.getText().toString());
										muserinfo.setPassword(mCipher);
										muserinfo.setStatus(muserinfoObj.getInt("status"));

										//将获取到的用户信息保存到SQLite
										MUserinfo dbUser = mDbUtils.findFirst(Selector.from(MUserinfo.class).where("uid", "=", muserinfo.getUid()));
										// If a row with this uid already exists, its id is copied
										// so that saveOrUpdate overwrites that row instead of
										// adding a second one for the same uid.
										if (dbUser == null) {
											mDbUtils.save(muserinfo);
										}else{
											muserinfo.setId(dbUser.getId());
											mDbUtils.saveOrUpdate(muserinfo);
										}
										// 更新Uid，并退出登录页
										SharedPrefsUtil.remove(context, "uid");
										SharedPrefsUtil.putValue(context, "uid", muserinfo.getUid());
										// The push client is started with the new uid before the
										// activity finishes, while getActivity() still returns the
										// host.
										CIMPushManager.init(getActivity(), muserinfo.getUid());
										loadingDialogDismiss();
										getActivity().finish();
									}else if("error".equals(status)){
										loadingDialogDismiss();
										// The server-supplied "desc" text is shown as the message,
										// and the user stays on the login page.
										T.showShort(context, resultObj.getString("desc"));
									}
								} catch (Exception e){
									httpRequestErrorMsg();
									loadingDialogDismiss();
								}
							}
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						// Network-level failures get the same generic message as a reply that
						// cannot be parsed.
						httpRequestErrorMsg();
						loadingDialogDismiss();
					}
				});
			}
		}
	}

	private void httpRequestErrorMsg(){
		// Callers also call loadingDialogDismiss right after this, so the dialog may be dismissed
		// twice; Dialog.dismiss does nothing on a dialog that is no longer showing.
		if(mLoadingDialog.isShowing()){
			loadingDialogDismiss();
		}
		T.showShort(context, getString(R.string.login_http_error));
	}
	
	private void loadingDialogDismiss(){
		// Dismissing is posted to the UI thread because the request callbacks may run on another
		// thread.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoadingDialog.dismiss();
				try{
					// The sleep runs inside the posted Runnable, so it holds the UI thread for 300
					// ms after the dialog is dismissed.
					Thread.sleep(300);
				}catch(InterruptedException e){
                            		e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * A null argument falls back to the username field.
	 */
	public void usernameFocus(MaterialEditText p){
		if(p == null){
			mUsernameEditView.setFocusable(true);
			mUsernameEditView.setFocusableInTouchMode(true);
			mUsernameEditView.requestFocus();
		}else{
			p.setFocusable(true);
			p.setFocusableInTouchMode(true);
			p.requestFocus();
		}
	}
	
	/**
	 * 登录验证方法
	 */
	private boolean isEditTextwEmpty(MaterialEditText m, String e){
		// Returns true when the trimmed text is empty, for example "   ". In that case it also
		// sets the error text e on the field and focuses that same field, so callers only need the
		// boolean result.
		if(TextUtils.isEmpty(m.getText().toString().trim())){
			m.setError(e);
			usernameFocus(m);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The host activity must be a LoginActivity, or the cast throws.
	 */
	public void setCurrentItem(int item) {
		LoginActivity activity = (LoginActivity) getActivity();
		activity.setCurrentItem(item);
		// Every page switch made through this method also passes 0 to setBackView on the host
		// activity.
		activity.setBackView(0);
	}
}
