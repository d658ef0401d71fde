/*
 * Shows the stored user's profile summary (avatar, nickname, account, balance, spending, recharge
 * total and voucher count) and opens the matching screen when one of its rows is tapped. initData
 * reads the stored uid and sets the avatar bitmap held by GlobalApplication. It then fetches the
 * summary with a GET request and fills the text views on the UI thread. The same fetch runs on
 * creation, on every resume and on any pull. The activation and recharge listeners read back the
 * account and balance text views, so they pass whatever those views currently display.
 */
package com.albedex.apps.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.activity.ConsumeListActivity;
import com.albedex.apps.activity.ProductActivateActivity;
import com.albedex.apps.activity.RechargeActivity;
import com.albedex.apps.activity.RechargeListActivity;
import com.albedex.apps.activity.SettingsActivity;
import com.albedex.apps.activity.UserInfoActivity;
import com.albedex.apps.activity.VoucherListActivity;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.GlobalApplication;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 用户个人页面
 * 
 */
public class UserFragment extends BaseFragment implements
		SwipyRefreshLayout.OnRefreshListener {
	private static final String TAG = "UserFragment";
	@ViewInject(R.id.user_srl)
	private SwipyRefreshLayout mSwipyRefreshLayout;
	@ViewInject(R.id.user_personal_center_head_mrl)
	private MaterialRippleLayout mPersonalCenterHeadMaterialRippleLayout; // 个人中心用户头像MRL
	@ViewInject(R.id.user_personal_center_mrl)
	private MaterialRippleLayout mPersonalCenterMaterialRippleLayout; // 我的订单点击MRL
	@ViewInject(R.id.user_product_activate_mrl)
	private MaterialRippleLayout mProductActivateMaterialRippleLayout; // 我的商品激活点击MRL
	@ViewInject(R.id.user_consume_mrl)
	private MaterialRippleLayout mConsumeMaterialRippleLayout; // 消费记录点击MRL
	@ViewInject(R.id.user_recharge_mrl)
	private MaterialRippleLayout mRechargeMaterialRippleLayout; // 充值按钮点击MRL
	@ViewInject(R.id.user_recharge_record_mrl)
	private MaterialRippleLayout mRechargeRecordMaterialRippleLayout; // 充值记录点击MRL
	@ViewInject(R.id.user_voucher_mrl)
	private MaterialRippleLayout mVoucherMaterialRippleLayout; // 红包记录点击MRL
	@ViewInject(R.id.user_settings_mrl)
	private MaterialRippleLayout mSettingsMaterialRippleLayout; // 设置点击MRL
	@ViewInject(R.id.uesr_head_psiv)
	private PorterShapeImageView mHeadPorterShapeImageView; // 我的页面顶部用户头像
	@ViewInject(R.id.uesr_nickname_tv)
	private TextView mNicknameTextView; // 我的页面顶部用户昵称
	@ViewInject(R.id.user_consume_tv)
	private TextView mConsumeTextView; // 我的页面消费记录变量
	@ViewInject(R.id.user_recharge_record_tv)
	private TextView mRechargeRecordTextView; // 我的页面充值记录变量
	@ViewInject(R.id.uesr_account_tv)
	private TextView mAccountTextView; // 用户账号
	@ViewInject(R.id.uesr_balance_tv)
	private TextView mBalanceTextView; // 用户余额（元）
	@ViewInject(R.id.user_voucher_tv)
	private TextView mVoucherTextView; // 用户红包数量（张）
	private HttpUtils mHttpUtils;
	private BitmapUtils mBitmapUtils;

	/**
	 * Read again on each initData call; 0 means no user is stored and nothing is fetched.
	 */
	private int mUid; // 用户UID

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_home_user, container, false);
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	/**
	 * 初始化方法
	 * 
	 */
	private void init() {
		// initUtils must run before initData, because initData sends through mHttpUtils and may
		// stop mSwipyRefreshLayout.
		initUtils();
		initListener();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is fetched again each time the fragment resumes, in addition to the fetch
		// made from init.
		initData();
	}

	private void initUtils() {
		mHttpUtils = new HttpUtils();
		mHttpUtils.configCurrentHttpCacheExpiry(6000); // 设置缓存时间
		mBitmapUtils = new BitmapUtils(context);
		mBitmapUtils.configDiskCacheEnabled(false); // 设置硬盘缓存
		mBitmapUtils.configMemoryCacheEnabled(false); // 设置内存缓存
		mSwipyRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);
	}

	private void initData() {
		mUid = SharedPrefsUtil.getValue(context, "uid", 0);
		// Without a stored uid, the avatar and text fields keep their previous contents and no
		// request is made.
		if (mUid != 0) {
			GlobalApplication application = (GlobalApplication) context
					.getApplicationContext();
			// The avatar comes from the bitmap held by the application object, not from this
			// response.
			mHeadPorterShapeImageView.setImageBitmap(application
					.getmHeadBitmap());// 我的页面顶部头像

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("uid", String.valueOf(mUid));
			mHttpUtils.send(HttpRequest.HttpMethod.GET,
					ServiceURL.FIND_USER_LJG,
					params, new RequestCallBack<String>() {
						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							// Responses arriving after the fragment is detached are dropped before
							// any view or getString call.
							if (!isAdded())
								return;
							try {
								JSONTokener jsonParser = new JSONTokener(
										responseInfo.result);
								JSONObject person = (JSONObject) jsonParser
										.nextValue();
								// The response carries a result object whose status string selects
								// the branch, and the user data sits in a separate myLjg object.
								JSONObject resultObj = person
										.getJSONObject("result");
								String status = resultObj.getString("status");
								if ("success".equals(status)) {
									final JSONObject userObj = person
											.getJSONObject("myLjg");
									// View updates are posted to the UI thread; the JSON reads
									// inside can still fail there, so they have their own handler.
									context.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												mNicknameTextView // 昵称
														.setText(userObj
																.getString("nickname"));
												mAccountTextView // 账号
														.setText(userObj
																.getString("account"));
												// Amounts are read as doubles, formatted by
												// Format.priceFormat and followed by a space and the
												// yuan unit string.
												mBalanceTextView // 余额
														.setText(Format
																.priceFormat(userObj
																		.getDouble("balance"))
																+ " "
																+ getString(R.string.yuan));
												mConsumeTextView // 消费记录
														.setText(Format
																.priceFormat(userObj
																		.getDouble("consumeAmount"))
																+ " "
																+ getString(R.string.yuan));
												mRechargeRecordTextView // 充值记录
														.setText(Format
																.priceFormat(userObj
																		.getDouble("rechargeAmount"))
																+ " "
																+ getString(R.string.yuan));
												// The voucher count is read as an int and followed
												// by a space and the zhang unit string.
												mVoucherTextView // 红包记录
														.setText(userObj
																.getInt("voucherCount")
																+ " "
																+ getString(R.string.zhang));
												// The spinner is stopped only if a pull started it.
												if (mSwipyRefreshLayout
														.isRefreshing()) {
													mSwipyRefreshLayout
															.setRefreshing(false);
												}
											} catch (JSONException e) {
												mSwipyRefreshLayout.setRefreshing(false);
												T.showShort(
														context,
														getString(R.string.login_http_error));
											}
										}
									});
								} else if ("error".equals(status)) {
									// An error status stops the spinner and shows the generic
									// error; any other status leaves the views and spinner
									// unchanged.
									mSwipyRefreshLayout.setRefreshing(false);
									T.showShort(
											context,
											getString(R.string.login_http_error));
								}
							} catch (JSONException | ClassCastException e) {
								// Malformed JSON, missing keys or a top-level value that is not an
								// object all end here.
								mSwipyRefreshLayout.setRefreshing(false);
								T.showShort(context,
										getString(R.string.login_http_error));
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (!isAdded())
								return;
							// A network failure keeps the values already shown and only stops the
							// spinner.
							mSwipyRefreshLayout.setRefreshing(false);
							T.showShort(context,
									getString(R.string.login_http_error));
						}
					});
		}
	}

	private void initListener() {
		// 我的页面用户头像点击监听事件
		mPersonalCenterHeadMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						Intent intent = new Intent(context,
								UserInfoActivity.class);// 个人中心页面
						startActivity(intent);
					}
				});
		// 我的页面商品激活点击监听事件
		mProductActivateMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View view) {
						Intent intent = new Intent(context,
								ProductActivateActivity.class);// 商品激活页面
						// The account passed on is the text currently in the account view, which
						// is filled by the last successful fetch.
						intent.putExtra("account", mAccountTextView.getText()
								.toString());
						startActivity(intent);
					}
				});
		// 我的页面消费记录点击监听事件
		mConsumeMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						Intent intent = new Intent(context,
								ConsumeListActivity.class);
						startActivity(intent);
					}
				});
		// 我的页面充值按钮点击监听事件
		mRechargeMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						Intent intent = new Intent(context,
								RechargeActivity.class);
						intent.putExtra("account", mAccountTextView.getText()
								.toString());
						// The balance extra is the displayed text, including the formatted price
						// and the yuan suffix, not a number.
						intent.putExtra("balance", mBalanceTextView.getText()
								.toString());
						startActivity(intent);
					}
				});
		// 我的页面充值记录点击监听事件
		mRechargeRecordMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						Intent intent = new Intent(context,
								RechargeListActivity.class);
						startActivity(intent);
					}
				});
		// 我的页面红包记录点击监听事件
		mVoucherMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						Intent intent = new Intent(context,
								VoucherListActivity.class);
						startActivity(intent);
					}
				});
		// 我的页面我的订单点击监听事件
		mPersonalCenterMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						// Opens the same UserInfoActivity as the avatar row.
						Intent intent = new Intent(context,
								UserInfoActivity.class);// 个人中心页面
						startActivity(intent);
					}
				});
		// 我的页面个人设置点击监听事件
		mSettingsMaterialRippleLayout
				.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						Intent intent = new Intent(context,
								SettingsActivity.class);// 设置页面
						startActivity(intent);
					}
				});
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Both pull directions trigger the same full refetch, since the direction is not read.
		initData();
	}
}
