/*
 * Shows a paged list of orders fetched for the stored user id with status "2". Pulling down
 * reloads the list, and pulling up appends eight more rows. refreshListView sends the GET request,
 * and its callback either clears or keeps mDatas before handing the body to jsonToDatas.
 * jsonToDatas fills that shared list, refreshes the adapter, chooses which pull directions are
 * allowed and pushes the total to the parent OrderFragment. mPage counts loaded pages of eight,
 * and mForwardCount carries that count across a trip to a detail or appeal screen so onResume can
 * reload the same number of rows in one request.
 */
package com.albedex.apps.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import com.albedex.apps.activity.AppealActivity;
import com.albedex.apps.activity.ProductDetailsActivity;
import com.albedex.apps.bean.OrderInfoBean;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 待使用页面
 * 
 */
public class UnUseFragment extends BaseFragment implements
		SwipyRefreshLayout.OnRefreshListener {
	public static final String TAG = "UnUseFragment";
	@ViewInject(R.id.un_use_srl)
	private SwipyRefreshLayout mSwipyRefreshLayout;
	@ViewInject(android.R.id.list)
	private ListView mListView;
	@ViewInject(android.R.id.empty)
	private LinearLayout mEmptyLinearLayout;
	@ViewInject(R.id.un_use_loadding_ll)
	LinearLayout mLoaddingLinearLayout;
	private CommonAdapter<OrderInfoBean> mAdapter; // 适配器
	private List<OrderInfoBean> mDatas = new ArrayList<>(); // 数据集合
	private HttpUtils mHttpUtils;
	private BitmapUtils mBitmapUtils;
	private int mUid;
	/**
	 * Number of eight-row pages loaded so far. Pull-up increments it before its request and a
	 * failed append decrements it again, and top reloads ask for mPage * 8 rows so the visible
	 * depth is kept.
	 */
	private int mPage = 1; // 当前页数
	/**
	 * True while the latest pull came from the bottom; jsonToDatas only auto-scrolls to new rows
	 * when this is set and more than one page is loaded.
	 */
	private boolean isBoth; // 是否上拉加载更多
	/**
	 * Parent found in the fragment manager; it receives the badge count and the tab position set
	 * before leaving for another screen.
	 */
	private OrderFragment mOrderFragment;
	/**
	 * Zero means onResume does a normal reload; a positive value is used by one resume and then
	 * reset to zero.
	 */
	private int mForwardCount; // 转发页面返回时，记录应该加载的数据行数

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_un_use, container,
				false);
		ViewUtils.inject(this, view); // 注入view. findViewById
		init();
		return view;
	}

	private void init() {
		initUtils();
		initAdapter();
		// First load: with mPage at 1 this asks for 8 rows of page 1 and clears the list on
		// success.
		refreshListView(mUid, "2", mPage * 8, mPage, true);
	}

	/**
	 * 当前页面显示时
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The uid is read again on every resume, so a uid stored elsewhere since the last resume
		// decides which orders are requested; a uid of 0 makes refreshListView send nothing.
		mUid = SharedPrefsUtil.getValue(context, "uid", 0);
		// After returning from a detail or appeal screen, mPage is 1 and mForwardCount holds the
		// old depth. For example, 3 pages gives 24, so 24 rows are asked for as page 1 and mPage
		// becomes 24 / 8 = 3 again.
		if (mForwardCount > 0) {
			refreshListView(mUid, "2", mForwardCount, mPage, true);
			mPage = mForwardCount / 8;
		} else {
			// A normal resume reloads everything loaded so far as a single first page; for
			// example, mPage 2 asks for 16 rows of page 1.
			refreshListView(mUid, "2", mPage * 8, 1, true);
		}
		// Reset so the restored depth is applied only once per return.
		mForwardCount = 0;
	}

	private void initUtils() {
		mUid = SharedPrefsUtil.getValue(context, "uid", 0);
		mHttpUtils = new HttpUtils();
		mBitmapUtils = new BitmapUtils(context);
		mHttpUtils.configCurrentHttpCacheExpiry(6000); // 设置缓存时间
		// 图片设置
		mBitmapUtils.configDiskCacheEnabled(true); // 设置硬盘缓存
		mBitmapUtils.configMemoryCacheEnabled(true); // 设置内存缓存
		mBitmapUtils.configDefaultLoadingImage(R.mipmap.loading); // 设置加载图片

		// 获取OrderFragment
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// When several fragments are OrderFragment instances, the last one in the list is kept.
		for (Fragment fragment : fragments) {
			if (fragment instanceof OrderFragment) {
				mOrderFragment = (OrderFragment) fragment;
			}
		}
	}

	/**
	 * 初始化List适配器
	 */
	private void initAdapter() {
		mSwipyRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);
		// The ListView shows this layout whenever mDatas has no rows.
		mListView.setEmptyView(mEmptyLinearLayout);
		mAdapter = new CommonAdapter<OrderInfoBean>(context, mDatas,
				R.layout.list_item_un_use) {
			@Override
			public void convert(ViewHolder helper,
					final OrderInfoBean item) {
				helper.setText(R.id.un_use_osn_tv, item.getOsn());
				helper.setText(R.id.un_use_introduction_tv,
						item.getIntroduction());
				helper.setText(R.id.un_use_date_tv, item.getDatePayment());
				helper.setText(R.id.un_use_product_name_tv,
						item.getProductName());
				int time = item.getTimes();
				// A times value of -1 is shown with the infinite-count string; any other value is
				// shown after the multiply string, so 3 becomes that string followed by 3.
				if (time == -1) {
					helper.setText(R.id.un_payment_count_tv,
							getString(R.string.infinite_count));
				} else {
					helper.setText(R.id.un_payment_count_tv,
							getString(R.string.multiply) + time);
				}
				// The image URL is the product image address with the pid appended, loaded through
				// the caches and loading placeholder configured in initUtils.
				mBitmapUtils.display(helper.getView(R.id.un_use_product_iv),
						ServiceURL.FIND_PRODUCT_IMG_BY_PID
								+ item.getPid());
				MaterialRippleLayout useItemLayout = (MaterialRippleLayout) helper
						.getView(R.id.un_use_mrl);
				Button launchButton = (Button) helper
						.getView(R.id.un_use_launch_btn);
				useItemLayout.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View view) {
						Intent intent = new Intent(context,
								ProductDetailsActivity.class);
						intent.putExtra("pid", item.getPid());
						intent.putExtra("name", item.getProductName());
						startActivity(intent);
						// Before leaving, tell the parent which tab to show and save the loaded
						// depth in mForwardCount, resetting mPage to 1, so onResume reloads the
						// same rows in one request.
						mOrderFragment.setmPosition(1);
						mForwardCount = mPage * 8;
						mPage = 1;
					}
				});
				launchButton.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View view) {
						Intent intent = new Intent(context,
								AppealActivity.class);
						intent.putExtra("odid", item.getOdid());
						intent.putExtra("osn", item.getOsn());
						intent.putExtra("pid", item.getPid());
						intent.putExtra("name", item.getProductName());
						startActivity(intent);
						// Same bookkeeping as the item click, so the list depth survives the
						// return from the appeal screen.
						mOrderFragment.setmPosition(1);
						mForwardCount = mPage * 8;
						mPage = 1;
					}
				});

			}
		};
		mListView.setAdapter(mAdapter);
		// Tapping the empty view reloads the current depth from page 1.
		mEmptyLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshListView(mUid, "2", mPage * 8, 1, true);
			}
		});
	}

	/**
	 * 解析返回的json数据
	 */
	private void jsonToDatas(String result) {
		try {
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject parent = (JSONObject) jsonParser.nextValue();
			// A missing totalCount key raises JSONException and a non-Integer value raises
			// ClassCastException; both end in the error toast below.
			Integer totalCount = (Integer) parent.get("totalCount");
			// Rows are parsed only when the server reports at least one; otherwise the list keeps
			// what refreshListView left, which is empty after a clearing reload.
			if (totalCount != null && totalCount > 0) {
				JSONArray resultArray = parent.getJSONArray("result");
				for (int i = 0; i < resultArray.length(); i++) {
					OrderInfoBean bean = new OrderInfoBean();
					JSONObject jsonObject = resultArray.getJSONObject(i);
					bean.setPid(jsonObject.getInt("pid"));
					bean.setIntroduction(jsonObject.getString("introduction"));
					bean.setUnit(jsonObject.getString("unit"));
					bean.setPrice(jsonObject.getInt("price"));
					bean.setDateCreate(jsonObject.getString("dateCreate"));
					bean.setDatePayment(jsonObject.getString("datePayment"));
					bean.setProductName(jsonObject.getString("productName"));
					bean.setOsn(jsonObject.getString("osn"));
					bean.setOdid(jsonObject.getInt("odid"));
					bean.setTimes(jsonObject.getInt("times"));
					bean.setStatus(jsonObject.getInt("status"));

					// Rows are appended, so an append request adds after the earlier pages, while
					// a clearing request starts from the list emptied in onSuccess.
					mDatas.add(bean);
				}
			}
			mAdapter.notifyDataSetChanged();
			// Pull-up is enabled only while the server holds more rows than loaded so far. For
			// example, totalCount 20 with mPage 2 (16 rows) allows BOTH, while totalCount 16
			// limits pulls to TOP.
			if (totalCount > mPage * 8) {
				mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
				if (mPage > 1 && isBoth) {
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.smoothScrollBy(30, 200);
							// After an append, scroll so the first new row shows; for example,
							// mPage 3 targets position 16. Posting waits until the list has taken
							// in the new data.
							mListView.smoothScrollToPosition((mPage - 1) * 8);
						}
					});
				}
			} else {
				mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			}
			// The parent's badge for this list is set to the server's totalCount.
			mOrderFragment.updateBadgeView(
					OrderFragment.BadgeViewCountEnum.UN_USE_BADGEVIEW_COUNT, totalCount);
		} catch (JSONException | ClassCastException e) {
			// Parse or cast failures show the generic network error, and rows added before the
			// failure stay in mDatas.
			T.showShort(context,
					getString(R.string.login_http_error));
		}
	}

	/**
	 * 获取待使用数据
	 */
	private void refreshListView(int uid, String status, int pageCount,
			int page, final boolean isClear) {
		// With uid 0 no request is sent and the refresh and loading indicators are left as they
		// are.
		if (uid != 0) {
			RequestParams params = new RequestParams();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("uid", String
					.valueOf(uid)));
			nameValuePairs.add(new BasicNameValuePair("status", status));
			nameValuePairs.add(new BasicNameValuePair("pageCount", String
					.valueOf(pageCount)));
			nameValuePairs.add(new BasicNameValuePair("page", String
					.valueOf(page)));
			// Sent as query parameters: pageCount is the row count callers derive from multiples
			// of 8, and page is 1 for reloads or mPage for appends.
			params.addQueryStringParameter(nameValuePairs);

			mHttpUtils.send(HttpRequest.HttpMethod.GET,
					ServiceURL.FIND_OD_LIST_BY_UID,
					params, new RequestCallBack<String>() {
						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							// Clearing happens only after a successful response, so a failed
							// reload keeps the rows already shown.
							if (isClear) {
								mDatas.clear();
							}
							jsonToDatas(responseInfo.result);
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Indicator changes are posted to the UI thread after parsing,
									// whether or not parsing succeeded.
									mSwipyRefreshLayout.setRefreshing(false);
									mLoaddingLinearLayout
											.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Failures that arrive after the fragment is detached are ignored,
							// since getString needs an attached fragment.
							if (!isAdded()) {
								return;
							}
							// A failed append undoes the increment made in onRefresh, so the next
							// pull-up asks for the same page again.
							if (!isClear) {
								mPage--;
							}
							mSwipyRefreshLayout.setRefreshing(false);
							mLoaddingLinearLayout.setVisibility(View.GONE);
							T.showShort(context,
									getString(R.string.login_http_error));
						}
					});
		}
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Pull-down reloads all loaded rows as page 1 and replaces the list.
		if (direction == SwipyRefreshLayoutDirection.TOP) {
			isBoth = false;
			refreshListView(mUid, "2", mPage * 8, 1, true);
		} else {
			isBoth = true;
			// Pull-up advances mPage first and requests only that page of 8 rows, appending them;
			// for example, from mPage 2 it asks for page 3.
			refreshListView(mUid, "2", 8, ++mPage, false);
		}
	}
}
