/*
 * Lists the current user's finished orders in pages of eight, with pull down to reload and pull up
 * to load the next page. refreshListView sends the query, and its callback either clears or keeps
 * mDatas before jsonToDatas appends the parsed orders. jsonToDatas also sets the allowed pull
 * direction and passes the total to a badge on the parent OrderFragment. mPage is shared by all
 * paths: it grows on each pull up and drops back when a pull up fails. A reload asks for page 1
 * sized mPage times eight, which fetches every row loaded so far. Depending on order status, a row
 * opens a chat screen or an evaluation screen.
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
import com.albedex.apps.activity.ChatActivity;
import com.albedex.apps.activity.EvaluateActivity;
import com.albedex.apps.bean.OrderInfoBean;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.albedex.apps.utils.Tools;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 订单 - 已完成列表
 */
public class FinishedFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {
	public static final String TAG = "FinishedFragment";

	@ViewInject(android.R.id.list)
	ListView mListView;
	@ViewInject(R.id.finished_loadding_ll)
	LinearLayout mLoaddingLinearLayout;
	/** 空数据的显示控件 */
	@ViewInject(android.R.id.empty)
	LinearLayout mEmptyLinearLayout;
	@ViewInject(R.id.finished_srl)
	SwipyRefreshLayout mSwipyRefreshLayout;
	/** 列表数据 */
	private List<OrderInfoBean> mDatas = new ArrayList<OrderInfoBean>();
	/** 当前用户ID */
	private int mUid;
	private HttpUtils mHttpUtils;
	/** 加载图片 */
	private BitmapUtils mBitmapUtils;
	/** 列表适配器 */
	private CommonAdapter<OrderInfoBean> mAdapter;
	/** 分页请求的页码 */
	private int mPage = 1;
	/** 是否上拉加载更多 */
	private boolean isBoth;
	/** 订单Fragment */
	private OrderFragment mOrderFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_finished,
				container, false);
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	private void init() {
		initParameters();
		initAdapter();
		// On first creation mPage is 1, so this asks for page 1 with eight rows and clears the
		// list.
		refreshListView(mUid, "4", mPage * 8, mPage, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The uid is read again on each resume and the list is reloaded from page 1 with mPage
		// times eight rows, so after two pages it requests sixteen rows in one call.
		mUid = SharedPrefsUtil.getValue(context, "uid", 0);
		refreshListView(mUid, "4", mPage * 8, 1, true);
	}

	private void initParameters() {
		mUid = SharedPrefsUtil.getValue(context, "uid", 0);
		mHttpUtils = new HttpUtils();
		mBitmapUtils = new BitmapUtils(context);
		// Responses cached by HttpUtils are reused for 6000 milliseconds.
		mHttpUtils.configCurrentHttpCacheExpiry(6000L);
		mBitmapUtils.configDiskCacheEnabled(true);
		mBitmapUtils.configMemoryCacheEnabled(true);
		mBitmapUtils.configDefaultLoadingImage(R.mipmap.loading);
		// Looks up the OrderFragment held by the same fragment manager; if several match, the last
		// one in the list is kept.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof OrderFragment) {
				mOrderFragment = (OrderFragment) fragment;
			}
		}
	}

	private void initAdapter() {
		mSwipyRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);
		// The list shows mEmptyLinearLayout in its place whenever the adapter is empty, and
		// tapping that view reloads.
		mListView.setEmptyView(mEmptyLinearLayout);
		mAdapter = new CommonAdapter<OrderInfoBean>(context, mDatas,
				R.layout.list_item_finished) {

			@Override
			public void convert(ViewHolder helper, final OrderInfoBean item) {
				helper.setText(R.id.finished_osn_tv, item.getOsn());
				helper.setText(R.id.finished_product_name_tv,
						item.getProductName());
				helper.setText(R.id.finished_date_tv, item.getDateFinished());
				mBitmapUtils
						.display(helper.getView(R.id.finished_product_iv),
								ServiceURL.FIND_PRODUCT_IMG_BY_PID
										+ item.getPid());
				
				Button button = helper.getView(R.id.finished_evaluate_btn);
				// Rows with status 1 open a chat for the order instead of the evaluation screen.
				// The row click listener is cleared here because row views are reused, and a view
				// bound earlier in the other branch would still carry its evaluate listener.
				if (item.getStatus() == 1) {
					button.setText("查看办理信息");
					helper.getView(R.id.finished_mrl).setOnClickListener(null);
					button.setOnClickListener(new NoDoubleClickListener() {
						public void onNoDoubleClick(View view) {
							Intent intent = new Intent(context, ChatActivity.class);
							intent.putExtra("odid", item.getOdid());
							intent.putExtra("pid", item.getPid());
							intent.putExtra("name", item.getProductName());
							intent.putExtra("osn", item.getOsn());
							intent.putExtra("finished", "finished");
							startActivity(intent);
							mOrderFragment.setmPosition(3);
						}
					});
				} else {
					// In this branch both the whole row and the button open the evaluation screen.
					button.setText("评价");
					button.setClickable(true);
					helper.getView(R.id.finished_mrl).setOnClickListener(new NoDoubleClickListener() {
						public void onNoDoubleClick(View view) {
							goToEvaluate(item);
						}
					});
					button.setOnClickListener(new NoDoubleClickListener() {
						public void onNoDoubleClick(View view) {
							goToEvaluate(item);
						}
					});
				}
			}
		};
		mListView.setAdapter(mAdapter);
		mEmptyLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshListView(mUid, "4", mPage * 8, 1, true);
			}
		});
	}

	private void goToEvaluate(OrderInfoBean item) {
		Intent intent = new Intent(context, EvaluateActivity.class);
		intent.putExtra("pid", item.getPid());
		intent.putExtra("odid", item.getOdid());
		intent.putExtra("name", item.getProductName());
		startActivity(intent);
		mOrderFragment.setmPosition(3);
	}

	/**
	 * JSON转换Bean
	 * 
	 * @param result
	 */
	private void jsonToDatas(String result) {
		try {
			OrderInfoBean bean;
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject parent = (JSONObject) jsonParser.nextValue();
			// A totalCount that is not an integer throws ClassCastException, which is caught below
			// and shows the same error toast as malformed JSON.
			Integer totalCount = (Integer) parent.get("totalCount");
			JSONObject jsonObject;

			// Parsed rows are appended; the caller decides through isClear whether the old rows
			// were removed first.
			if (totalCount != null && totalCount > 0) {
				JSONArray resultArray = parent.getJSONArray("result");
				for (int i = 0; i < resultArray.length(); i++) {
					bean = new OrderInfoBean();
					jsonObject = resultArray.getJSONObject(i);
					bean.setPid(JSONUtils.getInt(jsonObject, "pid"));
					bean.setOdid(JSONUtils.getInt(jsonObject, "odid"));
					bean.setOsn(JSONUtils.getString(jsonObject, "osn"));
					bean.setProductName(JSONUtils.getString(jsonObject, "productName"));
					bean.setStatus(JSONUtils.getInt(jsonObject, "status"));
					bean.setDateFinished(Tools.getSimpleDate(JSONUtils
							.getString(jsonObject, "dateFinished")));
					mDatas.add(bean);
				}
			}
			mAdapter.notifyDataSetChanged();
			// More pages remain while the total exceeds the rows requested so far. With 20 orders,
			// mPage 2 gives 20 > 16, so pull up stays allowed; mPage 3 gives 20 > 24, which is
			// false, so only pull down remains.
			if (totalCount > mPage * 8) {
				mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
				// After a pull up, the list scrolls to the first row of the new page, which is
				// position 8 for page 2. Posting runs this after the work already queued on the UI
				// thread.
				if (mPage > 1 && isBoth) {
					mListView.post(new Runnable() {
						public void run() {
							mListView.smoothScrollBy(30, 200);
							mListView.smoothScrollToPosition((mPage - 1) * 8);
						}
					});
				}
			} else {
				mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			}
			// The badge receives the server's total, not the number of rows loaded.
			mOrderFragment.updateBadgeView(OrderFragment.BadgeViewCountEnum.FINISHED_BADGEVIEW_COUNT, totalCount);
		} catch (JSONException | ClassCastException e) {
			T.showShort(context, getString(R.string.login_http_error));
		}
	}

	/**
	 * 根据条件刷新列表
	 * 
	 * @param uid
	 * @param status
	 */
	private void refreshListView(int uid, String status, int pageCount, int page, final boolean isClear) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("uid", String.valueOf(uid));
		params.addQueryStringParameter("status", status);
		params.addQueryStringParameter("pageCount", String.valueOf(pageCount));
		params.addQueryStringParameter("page", String.valueOf(page));
		mHttpUtils.send(HttpRequest.HttpMethod.GET,
				ServiceURL.FIND_OD_LIST_BY_UID, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Clearing happens only once a response arrives, so the old rows stay
						// visible while the request runs and after a failure.
						if (isClear) {
							mDatas.clear();
						}
						jsonToDatas(responseInfo.result);
						mAdapter.notifyDataSetChanged();
						context.runOnUiThread(new Runnable() {
							public void run() {
								mSwipyRefreshLayout.setRefreshing(false);
								mLoaddingLinearLayout.setVisibility(View.GONE);
							}
						});
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Returns early when the fragment is detached, since getString needs an
						// attached fragment and the views may be gone.
						if (!isAdded()) {
							return;
						}
						mSwipyRefreshLayout.setRefreshing(false);
						mLoaddingLinearLayout.setVisibility(View.GONE);
						// A failed pull up undoes the mPage increment made in onRefresh, so the
						// next pull up asks for the same page again.
						if (!isClear) {
							mPage--;
						}
						T.showShort(context, getString(R.string.login_http_error));
					}
				});
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		if (direction == SwipyRefreshLayoutDirection.TOP) {
			isBoth = false;
			// Pull down reloads every row loaded so far in one request; pull up asks only for the
			// next eight rows and appends them.
			refreshListView(mUid, "4", mPage * 8, 1, true);
		} else {
			isBoth = true;
			mPage++;
			refreshListView(mUid, "4", 8, mPage, false);
		}
	}
}
