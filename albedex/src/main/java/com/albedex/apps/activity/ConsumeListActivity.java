/*
 * Shows the signed-in user's consumption records, fetched from the server and listed with a
 * product image, name, order number, date and price. onCreate injects the views and calls init,
 * which sets up the HTTP and image helpers, the toolbar and the adapter, then sends the first
 * request. The adapter and the response callback share the same mDatas list, which each successful
 * response clears and refills. A swipe in either direction repeats the request. isFristOpen
 * carries over between requests and decides whether the empty layout shows while a request is
 * starting.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.albedex.apps.bean.OrderInfoBean;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.ui.AnimaUtils;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 消费记录列表
 */
@ContentView(R.layout.activity_consume_lists)
public class ConsumeListActivity extends BaseActivity implements
		SwipyRefreshLayout.OnRefreshListener {
	@ViewInject(R.id.consume_list_lv)
	private ListView mListView;
	@ViewInject(R.id.consume_list_srl)
	private SwipyRefreshLayout mSwipyRefreshLayout;
	@ViewInject(android.R.id.empty)
	private LinearLayout mEmptyLinearLayout;
	@ViewInject(R.id.not_recharge_tv)
	private TextView mNotRechargeTextView;

	private HttpUtils mHttpUtils;
	private BitmapUtils mBitmapUtils;

	private List<OrderInfoBean> mDatas = new ArrayList<OrderInfoBean>();
	private CommonAdapter<OrderInfoBean> mAdapter;

	private int mUid;
	/** 是否已经打开过，true为打开过，false为没有打开过 */
	private boolean isFristOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		init();
	}

	@Override
	public void init() {
		initParameter();
		initActionBar();
		initAdapter();
		initData();
	}

	private void initParameter() {
		mHttpUtils = new HttpUtils();
		// Sets this HttpUtils' response cache expiry to 6000 ms, so a refresh soon after a load
		// may get the cached answer instead of a new one.
		mHttpUtils.configCurrentHttpCacheExpiry(6000L);

		// Row images use both disk and memory caching and show the loading drawable until the real
		// image arrives.
		mBitmapUtils = new BitmapUtils(this);
		mBitmapUtils.configDiskCacheEnabled(true);
		mBitmapUtils.configMemoryCacheEnabled(true);
		mBitmapUtils.configDefaultLoadingImage(R.mipmap.loading);

		// A stored uid of 0 means there is no user, and initData then sends no request at all.
		mUid = SharedPrefsUtil.getValue(this, "uid", 0);
	}

	private void initData() {
		if (mUid != 0) {
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("uid", String.valueOf(mUid));
			mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.FIND_CONSUME_LOG_LIST,
					params, new RequestCallBack<String>() {
						@Override
						public void onStart() {
							super.onStart();

							// After a load that found records, the flag is true and the current
							// list stays in view during a reload. On a first load, or after an
							// empty result, the empty layout is shown while waiting.
							if (isFristOpen) {
								mEmptyLinearLayout.setVisibility(View.GONE);
							} else {
								mEmptyLinearLayout.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {

								// Clearing before parsing makes a refresh replace the records
								// rather than add to them. The adapter holds this same list, so it
								// must be changed in place.
								mDatas.clear();

								JSONTokener jsonParser = new JSONTokener(
										responseInfo.result);

								JSONObject parent = (JSONObject) jsonParser
										.nextValue();
								// totalCount picks the branch: above 0 fills the list, exactly 0
								// shows the no-records text, and anything else only sets the error
								// text.
								Integer totalCount = (Integer) parent
										.get("totalCount");

								// 有数据返回
								if (totalCount != null && totalCount > 0) {
									JSONArray productArray = parent
											.getJSONArray("result");

									// Each element of "result" becomes one OrderInfoBean. The
									// server's "dateCreate" field is stored as the payment date.
									for (int i = 0, length = productArray.length(); i < length; i++) {
										OrderInfoBean bean = new OrderInfoBean();

										JSONObject jsonObject = productArray
												.getJSONObject(i);
										bean.setPid(JSONUtils.getInt(
												jsonObject, "pid"));
										bean.setProductName(JSONUtils
												.getString(jsonObject,
														"productName"));
										bean.setOsn(JSONUtils.getString(
												jsonObject, "osn"));
										bean.setPrice(JSONUtils.getFloat(
												jsonObject, "price"));
										bean.setDatePayment(JSONUtils
												.getString(jsonObject,
														"dateCreate"));
										bean.setStatus(JSONUtils.getInt(
												jsonObject, "status"));
										mDatas.add(bean);
									}

									// Notify once, after every bean has been added, so the list
									// redraws one time.
									mAdapter.notifyDataSetChanged();
									mEmptyLinearLayout
											.setVisibility(View.GONE);
									mNotRechargeTextView
											.setVisibility(View.GONE);
									showListView();

									// 第一次打开成功
									isFristOpen = true;

								} else {
									if (totalCount == 0) {
										mNotRechargeTextView
												.setVisibility(View.VISIBLE);
										mEmptyLinearLayout
												.setVisibility(View.GONE);
										mListView.setVisibility(View.GONE);
										// Resetting the flag makes the next request show the empty
										// layout again, since there is no list to keep on screen.
										isFristOpen = false;

									} else {
										mNotRechargeTextView
												.setText(getString(R.string.login_http_error));
									}
								}

								// Only stops the spinner when a pull-to-refresh started this load;
								// the first load never turned it on.
								if (mSwipyRefreshLayout.isRefreshing()) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mSwipyRefreshLayout
													.setRefreshing(false);
										}
									});
								}

							} catch (JSONException e) {
								mNotRechargeTextView
										.setText(getString(R.string.login_http_error));

							} finally {
								// Runs on every path, including a JSON error, so the empty layout
								// shown in onStart never stays up.
								mEmptyLinearLayout.setVisibility(View.GONE);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A network failure shows the error text and stops any refresh
							// spinner, but leaves the previous records in the list.
							mNotRechargeTextView
									.setText(getString(R.string.login_http_error));
							mNotRechargeTextView.setVisibility(View.VISIBLE);
							mEmptyLinearLayout.setVisibility(View.GONE);
							mSwipyRefreshLayout.setRefreshing(false);
						}
					});
		}
	}

	private void showListView() {
		// 显示listview
		mListView.setAnimation(AnimaUtils.getAlphaAnimation(800, 0.0f, 1.0f));
		mListView.setVisibility(View.VISIBLE);
	}

	private void initAdapter() {
		mSwipyRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);

		mAdapter = new CommonAdapter<OrderInfoBean>(this, mDatas,
				R.layout.list_item_consume_record) {

			@Override
			public void convert(ViewHolder helper, OrderInfoBean item) {
				helper.setText(R.id.item_consume_record_osn_tv, getString(R.string.order_osn) 
						+ item.getOsn());
				helper.setText(R.id.item_consume_record_name_tv,
						item.getProductName());
				helper.setText(R.id.item_consume_record_date_tv,
						Format.dateFormat(item.getDatePayment()));
				helper.setText(
						R.id.item_consume_record_price_tv,
						Format.priceFormat(item.getPrice()) + " "
								+ getString(R.string.yuan));
				mBitmapUtils.display(helper.getView(R.id.item_consume_record_iv),
						ServiceURL.FIND_PRODUCT_IMG_BY_PID + item.getPid());
			}
		};

		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Pulling in either direction reloads the whole list from the server; there is no paging.
		initData();
	}

	private void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar is not null here because setSupportActionBar has just installed the
		// toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the screen; other items go to the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
