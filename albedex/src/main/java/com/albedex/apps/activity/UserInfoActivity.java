/*
 * Shows the signed-in user's profile (avatar, nickname, real name, address, phone, email) and lets
 * the user edit it. The uid read from shared preferences keys every request: initDatas fetches the
 * profile over HTTP GET and fills the text views, and a pull-to-refresh gesture repeats that
 * fetch. Tapping a row opens one of the dialogs that initDialog builds once. Text edits go through
 * saveUserInfo, which posts all three editable fields together, taking the untouched ones from the
 * current text views. An avatar change runs as a chain of activity results: a gallery pick or
 * camera capture, then a crop, then getImageToView saves the image as a PNG, uploads it and
 * updates the copy held by GlobalApplication.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.afollestad.materialdialogs.MaterialDialog.InputCallback;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.bean.MUserinfo;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.GlobalApplication;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.ImageUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.albedex.apps.utils.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 用户信息界面
 */
@ContentView(R.layout.activity_user_info)
public class UserInfoActivity extends BaseActivity implements
		SwipyRefreshLayout.OnRefreshListener {

	private static final String TAG = "UserInfoActivity";

	/**
	 * Pull-to-refresh container; initParameter registers this activity as its listener, so a swipe
	 * in either direction reaches onRefresh.
	 */
	@ViewInject(R.id.user_info_srl)
	SwipyRefreshLayout mSwipyRefreshLayout;
	/**
	 * 昵称TextView
	 */
	@ViewInject(R.id.user_info_nickname_tv)
	private TextView mNicknameTextView;
	/**
	 * 昵称长按RippleLayout
	 */
	@ViewInject(R.id.user_info_nickname_mrl)
	private MaterialRippleLayout mNicknameMaterialRippleLayout;
	/**
	 * 电话TextView
	 */
	@ViewInject(R.id.user_info_phone_tv)
	private TextView mPhoneTextView;
	/**
	 * 电话长按RippleLayout
	 */
	@ViewInject(R.id.user_info_phone_mrl)
	private MaterialRippleLayout mPhoneMaterialRippleLayout;
	/**
	 * 邮箱TextView
	 */
	@ViewInject(R.id.user_info_email_tv)
	private TextView mEmailTextView;
	/**
	 * 邮箱长按RippleLayout
	 */
	@ViewInject(R.id.user_info_email_mrl)
	private MaterialRippleLayout mEmailMaterialRippleLayout;
	/**
	 * 头像ImageView
	 */
	@ViewInject(R.id.user_info_head_psiv)
	private PorterShapeImageView mHeadPorterShapeImageView;
	/**
	 * 头像长按RippleLayout
	 */
	@ViewInject(R.id.user_info_head_mrl)
	private MaterialRippleLayout mHeadMaterialRippleLayout;
	/**
	 * 真实名称TextView
	 */
	@ViewInject(R.id.user_info_real_name_tv)
	private TextView mRealNameTextView;
	/**
	 * 真实名称长按RippleLayout
	 */
	@ViewInject(R.id.user_info_real_name_mrl)
	private MaterialRippleLayout mRealnameMaterialRippleLayout;
	/**
	 * 地址TextView
	 */
	@ViewInject(R.id.user_info_address_tv)
	private TextView mAddressTextView;
	/**
	 * 地址长按RippleLayout
	 */
	@ViewInject(R.id.user_info_address_mrl)
	private MaterialRippleLayout mAddressMaterialRippleLayout;
	/** 用户详细信息Dialog */
	private MaterialDialog mHeadDialog, mNicknameDialog, mRealNameDialog,
			mAddressDialog, mVerifPhoneDialog;
	/** 等待Dialog */
	private MaterialDialog mLoadingDialog;
	/**
	 * One HttpUtils instance serves the profile fetch, the text saves and the avatar upload, so
	 * initParameter must create it before initDatas sends the first request.
	 */
	private HttpUtils mHttpUtils;
	/**
	 * Created with both its memory cache and its disk cache turned off.
	 */
	private BitmapUtils mBitmapUtils;
	/** uid **/
	private int mUid;
	/** 是否第一次打开 **/
	private boolean isFristOpen = true;
	/** 是否OnResume执行 **/
	private boolean isOnResume;
	/** 是否是第一次初始化Dialog */
	private boolean isInitDialog = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills every @ViewInject field from the layout named by @ContentView; it has to run
		// before init, because every init step touches those views.
		ViewUtils.inject(this);
		init();
	}

	/**
	 * The order matters: initParameter creates the HTTP client and reads mUid, and initDatas needs
	 * both; the listeners are attached before the first load starts.
	 */
	@Override
	public void init() {
		initParameter();
		initActionBar();
		initListener();
		initDatas();
	}

	/**
	 * 初始化参数变量
	 */
	private void initParameter() {
		mHttpUtils = new HttpUtils();
		mBitmapUtils = new BitmapUtils(this);
		mBitmapUtils.configDiskCacheEnabled(false);
		mBitmapUtils.configMemoryCacheEnabled(false);
		// Sets the HttpUtils response cache expiry to 6000, which controls how long a cached
		// result for the same GET request can be reused before the server is asked again.
		mHttpUtils.configCurrentHttpCacheExpiry(6000L);
		// 获取uid
		mUid = SharedPrefsUtil.getValue(UserInfoActivity.this,
				"uid", 0);
		mSwipyRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light);
		// Registering here is what links the swipe gesture to onRefresh, which simply calls
		// initDatas again.
		mSwipyRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 初始化用户数据
		if (isOnResume)
			initDatas();
	}

	/**
	 * 初始化用户数据
	 */
	private void initDatas() {
		// The preference read falls back to 0 when no uid is stored, so with no uid nothing is
		// loaded and the views keep their layout text.
		if (mUid != 0) {
			// GlobalApplication holds the decoded avatar bitmap, and getImageToView replaces it
			// after a successful upload; the avatar shown here comes from that copy, not from the
			// profile response.
			GlobalApplication mGlobalApplication = (GlobalApplication) getApplicationContext();
			// 设置用户头像
			mHeadPorterShapeImageView.setImageBitmap(mGlobalApplication
					.getmHeadBitmap());
			// 设置请求参数
			RequestParams params = new RequestParams();
			// 设置用户uid
			params.addQueryStringParameter("uid", String.valueOf(mUid));
			// 获取用户个人信息
			mHttpUtils.send(HttpRequest.HttpMethod.GET,
					ServiceURL.FIND_USER_INFO,
					params, new RequestCallBack<String>() {
						// The loading dialog is built on the first call and shown only while
						// isFristOpen is true; later refreshes rely on the swipe spinner instead.
						@Override
						public void onStart() {
							super.onStart();
							// 第一次显示等待界面
							if (isFristOpen) {
								// 显示等待界面
								if (mLoadingDialog == null) {
									mLoadingDialog = new MaterialDialog.Builder(
											UserInfoActivity.this)
											.content(R.string.loading)
											.progress(true, 0)
											.progressIndeterminateStyle(false)
											.build();
									mLoadingDialog.setCanceledOnTouchOutside(
											false);
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mLoadingDialog.show();
									}
								});
							}
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							try {
								// nextValue returns whichever JSON value starts the body; if that
								// value is an array or a string, the cast below throws
								// ClassCastException, and the catch treats that like a parse
								// error.
								JSONTokener jsonParser = new JSONTokener(
										responseInfo.result);
								JSONObject person = (JSONObject) jsonParser
										.nextValue();
								// Expected shape: an object with result.status and, on "success",
								// a myInfo object. Its telephone, telephoneIsValidate,
								// mailIsValidate, nickname, realname and address keys are read
								// with getString or getInt, so any missing key throws
								// JSONException and lands in the catch below.
								JSONObject resultObj = person
										.getJSONObject("result");
								String status = resultObj.getString("status");
								MUserinfo mUserinfo = new MUserinfo();

								// Any status other than "success" leaves the views unchanged and
								// shows the generic error toast.
								if ("success".equals(status)) {
									// 得到用户信息
									JSONObject userObj = person
											.getJSONObject("myInfo");
									// The validation flags are read as ints; only the value 1
									// fills the phone and email views below, and any other value
									// leaves their previous text in place.
									mUserinfo.setPhone(userObj
											.getString("telephone"));
									mUserinfo.setIsValidate(userObj
											.getInt("telephoneIsValidate"));
									mUserinfo.setIsEmailValidate(userObj
											.getInt("mailIsValidate"));
									mUserinfo.setNickname(userObj
											.getString("nickname"));
									mUserinfo.setRealname(userObj
											.getString("realname"));
									mUserinfo.setAddress(userObj
											.getString("address"));
									// 显示用户信息
									mNicknameTextView
											.setText(mUserinfo.getNickname());
									mRealNameTextView
											.setText(mUserinfo.getRealname());
									mAddressTextView
											.setText(mUserinfo.getAddress());
									// 判断用户手机号码是否激活
									if (mUserinfo.getIsValidate() == 1) {
										// 显示用户手机号码
										mPhoneTextView.setText(mUserinfo
												.getPhone());
									}
									// 判断用户邮箱是否激活
									if (mUserinfo.getIsEmailValidate() == 1) {
										// 显示用户邮箱
										mEmailTextView
												.setText(mUserinfo.getEmail());
									}
								} else {
									// 初始化错误
									T.showShort(UserInfoActivity.this,
											getString(R.string.login_http_error));
								}
								// Only a swipe starts the spinner, so it is stopped here only when
								// it is active.
								if (mSwipyRefreshLayout.isRefreshing()) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mSwipyRefreshLayout
													.setRefreshing(false);
										}
									});
								}
							} catch (JSONException | ClassCastException e) {
								T.showShort(UserInfoActivity.this,
										getString(R.string.login_http_error));
							} finally {
								// The flag is cleared after any response that reaches onSuccess,
								// even one that fails to parse, but not in onFailure. A network
								// failure on the first fetch therefore brings the loading dialog
								// back on the next attempt.
								isFristOpen = false;
								if (mLoadingDialog.isShowing())
									mLoadingDialog.dismiss();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Both indicators are cleared, so neither the loading dialog nor the
							// swipe spinner stays on after a network error.
							if (mLoadingDialog.isShowing())
								mLoadingDialog.dismiss();
							mSwipyRefreshLayout.setRefreshing(false);
							T.showShort(UserInfoActivity.this,
									getString(R.string.login_http_error));
						}
					});
		}
	}

	/**
	 * 初始化用户信息监听器
	 */
	private void initListener() {
		// 头像设置监听器
		mHeadMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						// 显示头像修改方式详细信息Dialog
						initDialog();
						// The preview is copied from the current avatar drawable each time the
						// dialog opens, so it reflects a photo uploaded earlier in this session.
						PorterShapeImageView headDialogiv = (PorterShapeImageView) mHeadDialog
								.getCustomView().findViewById(
										R.id.dialog_head_psiv);
						headDialogiv.setImageDrawable(mHeadPorterShapeImageView
								.getDrawable());
						mHeadDialog.show();
					}
				});
		// 昵称设置监听器
		mNicknameMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						// 显示昵称修改详细信息Dialog
						initDialog();
						mNicknameDialog.show();
					}
				});
		// 真实名称设置监听器
		mRealnameMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						// 显示真实名称修改详细信息Dialog
						initDialog();
						mRealNameDialog.show();
					}
				});
		// 地址设置监听器
		mAddressMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						// 显示地址修改详细信息Dialog
						initDialog();
						mAddressDialog.show();
					}
				});
		// 电话设置监听器
		mPhoneMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						// 显示电话验证Dialog
						initDialog();
						// The phone row always opens the verification prompt; its positive button
						// leads to VerifyPhoneActivity.
						mVerifPhoneDialog.show();
					}
				});
		// 邮箱设置监听器（暂无操作）
		mEmailMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
					}
				});
	}

	/**
	 * 保存个人设置信息
	 * 
	 * @param saveType
	 *            0：昵称，1：真实名称，2：地址
	 * @param value
	 *            保存值
	 */
	private void saveUserInfo(final int saveType, final String value) {
		// 设置请求参数
		RequestParams params = new RequestParams();
		// 设置用户uid
		params.addQueryStringParameter("uid", String.valueOf(mUid));
		// A full record is built each time. For saveType 1 with value "Li", nickname and address
		// come from their text views and realname is "Li". Any other saveType adds none of the
		// three fields, only uid and transcode.
		switch (saveType) {
		case 0:// 昵称
			params.addQueryStringParameter("nickname", value);
			// 获取真实名称及地址
			params.addQueryStringParameter("realname", mRealNameTextView
					.getText().toString());
			params.addQueryStringParameter("address", mAddressTextView.getText()
					.toString());
			break;
		case 1:// 真实名称
			params.addQueryStringParameter("nickname", mNicknameTextView
					.getText().toString());
			params.addQueryStringParameter("realname", value);
			params.addQueryStringParameter("address", mAddressTextView.getText()
					.toString());
			break;
		case 2:// 地址
			// 获取昵称及真实名称
			params.addQueryStringParameter("nickname", mNicknameTextView
					.getText().toString());
			params.addQueryStringParameter("realname", mRealNameTextView
					.getText().toString());
			params.addQueryStringParameter("address", value);
			break;
		}
		params.addQueryStringParameter("transcode", "transcode");

		// 保存用户个人信息
		mHttpUtils.send(HttpRequest.HttpMethod.POST,
				ServiceURL.SAVE_USER_INFO, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONTokener jsonParser = new JSONTokener(
							responseInfo.result);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					JSONObject resultObj = person.getJSONObject("result");
					String status = resultObj.getString("status");
					if (status != null) {
						// desc is read before the status is compared, so a response without a desc
						// key falls into the catch even when the save succeeded.
						String desc = resultObj.getString("desc");

						if ("success".equals(status)) {
							T.showShort(UserInfoActivity.this,
									getString(R.string.save_success));
							// The text view changes only after the server reports success. This
							// matters because later saves read the other two fields back from
							// these views, so a view must never hold text the server rejected.
							switch (saveType) {
							case 0:// 昵称
								mNicknameTextView.setText(value);
								break;
							case 1:// 真实名称
								mRealNameTextView.setText(value);
								break;
							case 2:// 地址
								mAddressTextView.setText(value);
								break;
							}
						} else {
							// 保存失败，显示服务器描述
							T.showShort(UserInfoActivity.this, desc);
						}
					}
					// The catch below does not reach this step, so a parse error leaves a running
					// spinner as it was.
					if (mSwipyRefreshLayout.isRefreshing()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mSwipyRefreshLayout.setRefreshing(false);
							}
						});
					}
				} catch (JSONException | ClassCastException e) {
					T.showShort(UserInfoActivity.this,
							getString(R.string.login_http_error));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// mLoadingDialog is null-checked because only the first profile fetch creates it.
				if (mLoadingDialog != null && mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();
				T.showShort(UserInfoActivity.this,
						getString(R.string.login_http_error));
			}
		});
	}

	/**
	 * 初始化Dialog
	 */
	private void initDialog() {
		// The dialogs are built once and reused. The prefill and hint of the three input dialogs
		// are captured from the text views at this first build.
		if (isInitDialog) {
			// 头像详细信息Dialog
			mHeadDialog = new MaterialDialog.Builder(this)
					.title(R.string.change_head)
					.titleColorRes(R.color.title)
					.customView(R.layout.dialog_head, true)
					.positiveText(R.string.local_read)
					.negativeText(R.string.photograph).neutralText(R.string.cancel)
					.callback(new ButtonCallback() {
						// Request code 0 sends the picked image's Uri through the crop step in
						// onActivityResult.
						@Override
						public void onPositive(MaterialDialog dialog) {
							// 初始化从相册读取
							Intent intentFromGallery = new Intent();
							intentFromGallery.setType("image/*");
							intentFromGallery
									.setAction(Intent.ACTION_GET_CONTENT);
							// 0：相册选取请求
							startActivityForResult(intentFromGallery, 0);
						}

						// With an SD card, the camera writes its full image to the user's head
						// file path, which onActivityResult case 1 reads back. Without one, no
						// output path is set, and case 1 only shows the no-SD-card toast.
						@Override
						public void onNegative(MaterialDialog dialog) {
							// 初始化从拍摄获取
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断是否具有SD卡
							if (Tools.hasSdcard()) {
								intentFromCapture
										.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(ImageUtils
														.getUserHeadName(
																UserInfoActivity.this,
																mUid))));
							}
							// 1：拍照请求
							startActivityForResult(intentFromCapture, 1);
						}
					}).build();

			// 昵称详细信息Dialog
			mNicknameDialog = new MaterialDialog.Builder(this)
					.title(R.string.nickname)
					.titleColorRes(R.color.title)
					.inputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PERSON_NAME
							| InputType.TYPE_TEXT_FLAG_CAP_WORDS)
					.positiveText(R.string.confirm).negativeText(R.string.cancel)
					.input(mNicknameTextView.getText(),
							mNicknameTextView.getText(), false,
							new InputCallback() {
								@Override
								public void onInput(MaterialDialog dialog,
										CharSequence input) {
									// Blank or whitespace-only input is dropped with no save and
									// no message; any other input is sent untrimmed.
									if (input != null
											&& !"".equals(input.toString()
													.trim())) {
										// 保存修改昵称信息
										saveUserInfo(0, input.toString());
									}
								}
							}).build();
			// 真实名称详细信息Dialog
			mRealNameDialog = new MaterialDialog.Builder(this)
					.title(R.string.real_name)
					.titleColorRes(R.color.title)
					.inputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PERSON_NAME
							| InputType.TYPE_TEXT_FLAG_CAP_WORDS)
					.positiveText(R.string.confirm).negativeText(R.string.cancel)
					.input(mRealNameTextView.getText(),
							mRealNameTextView.getText(), false,
							new InputCallback() {
								@Override
								public void onInput(MaterialDialog dialog,
										CharSequence input) {
									if (input != null
											&& !"".equals(input.toString()
													.trim())) {
										// 保存修改真实名称信息
										saveUserInfo(1, input.toString());
									}
								}
							}).build();
			// 地址详细信息Dialog
			mAddressDialog = new MaterialDialog.Builder(this)
					.title(R.string.address)
					.titleColorRes(R.color.title)
					.inputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PERSON_NAME
							| InputType.TYPE_TEXT_FLAG_CAP_WORDS)
					.positiveText(R.string.confirm).negativeText(R.string.cancel)
					.input(mAddressTextView.getText(),
							mAddressTextView.getText(), false,
							new InputCallback() {
								@Override
								public void onInput(MaterialDialog dialog,
										CharSequence input) {
									if (input != null
											&& !"".equals(input.toString()
													.trim())) {
										// 保存修改地址信息
										saveUserInfo(2, input.toString());
									}
								}
							}).build();
			// 电话验证信息Dialog
			mVerifPhoneDialog = new MaterialDialog.Builder(this)
					.title(R.string.verify_phone)
					.titleColorRes(R.color.title)
					.contentColorRes(R.color.content)
					.content(R.string.verify_phone_hint)
					.positiveText(R.string.confirm).negativeText(R.string.cancel)
					.callback(new ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							super.onPositive(dialog);
							// 跳转至验证界面
							Intent intent = new Intent(UserInfoActivity.this,
									VerifyPhoneActivity.class);
							startActivity(intent);
						}
					}).build();
			// Cleared only after all five dialogs exist, so the block runs once per activity
			// instance.
			isInitDialog = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 is a gallery pick, 1 a camera capture, and 2 the crop result from
		// ImageUtils.startPhotoZoom. Codes 0 and 1 both feed the crop, and only code 2 changes the
		// avatar.
		switch (requestCode) {
		case 0:// 相册选取
			if (data != null) {
				startActivityForResult(ImageUtils.startPhotoZoom(data.getData()),
						2);
			}
			break;
		case 1:// 拍照
			// The crop step gets the file the camera wrote, at the same path built in the head
			// dialog's negative button.
			if (Tools.hasSdcard()) {
				File tempFile = new File(
						ImageUtils.getUserHeadName(
								UserInfoActivity.this, mUid));
				startActivityForResult(
						ImageUtils.startPhotoZoom(Uri
								.fromFile(tempFile)), 2);
			} else {
				T.showShort(UserInfoActivity.this,
						getString(R.string.not_sdcard));
			}
			break;
		case 2:// 裁剪结果
			if (data != null) {
				getImageToView(data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The crop is expected to return its bitmap in the "data" extra. The bitmap is written as a
	 * PNG to the user's head file; PNG is lossless, so the quality argument 90 has no effect. The
	 * file is then uploaded, and only after the upload succeeds is the bitmap shown and stored. If
	 * the upload fails, the old avatar stays on screen although the file on disk is already
	 * overwritten. An IO error prints a stack trace and sends no request.
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			final Bitmap photo = extras.getParcelable("data");
			// 存储图片
			final File headFile = new File(ImageUtils
					.getUserHeadName(UserInfoActivity.this, mUid));
			try {
				if (!headFile.exists())
					headFile.createNewFile();
				FileOutputStream out = new FileOutputStream(headFile);
				photo.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
				// 设置请求参数
				RequestParams params = new RequestParams();
				// 设置用户uid
				params.addQueryStringParameter("uid", String.valueOf(mUid));
				// Adding a File as a body parameter makes the request multipart, with the image
				// under the "photo" part and uid still in the query string.
				params.addBodyParameter("photo", headFile);
				// 上传用户头像
				mHttpUtils.send(HttpRequest.HttpMethod.POST,
						ServiceURL.SAVE_PHOTO, params,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								mHeadPorterShapeImageView.setImageBitmap(photo);
								T.showShort(
										UserInfoActivity.this,
										getString(
												R.string.head_save_success));
								// 存入Application
								GlobalApplication mGlobalApplication = (GlobalApplication) getApplicationContext();
								// Decoding the saved file, rather than reusing photo, gives
								// GlobalApplication its own bitmap, which initDatas shows on later
								// loads.
								mGlobalApplication.setmHeadBitmap(BitmapFactory
										.decodeFile(headFile.getAbsolutePath()));
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								T.showShort(
										UserInfoActivity.this,
										getString(R.string.head_save_failed));
							}
						});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// The swipe direction is ignored; every refresh repeats the same profile fetch.
		initDatas();
	}

	private void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Needs a Toolbar with id toolbar in the layout; without it, getSupportActionBar below
		// would have no bar to configure.
		setSupportActionBar(toolbar);
		// 设置返回箭头
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int itemId = item.getItemId();
		// The up arrow enabled in initActionBar arrives as android.R.id.home and just finishes
		// this activity; every other item goes to the superclass.
		if (itemId == android.R.id.home) {
			finish();
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
}
