/*
 * Lists the signed-in user's unpaid orders (status "1") fetched from the server in pages of eight,
 * and lets the user open a product, pay for an order or close it after a confirmation dialog.
 * onCreateView injects the views, then init builds the HTTP and bitmap helpers, the close dialog
 * and the adapter before the first request. Every load goes through refreshListView, whose
 * callback fills mDatas via jsonToDatas; that parse also sets the swipe directions from the total
 * count and pushes the total to the enclosing OrderFragment's badge. mPage counts loaded pages and
 * is shared by pull-down reloads, load-more, resume and post-cancel refreshes.
 */
package com.albedex.apps.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.albedex.apps.activity.PaymentActivity;
import com.albedex.apps.activity.ProductDetailsActivity;
import com.albedex.apps.bean.OrderInfoBean;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 待付款的fragment.
 */
public class UnPaymentFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {

	/**
	 * TAG.
	 */
	public static final String TAG = UnPaymentFragment.class.getSimpleName();
	
	/**
	 * Created in initUtils, which must run before any request or image load uses these helpers.
	 */
	private HttpUtils mHttpUtils;
	private BitmapUtils mBitmapUtils;
	
	/**
	 * Order number and name of the row whose close button was tapped, kept so the dialog's confirm
	 * callback knows which order to cancel.
	 */
	private String mOsn;
	private String mProductName;
	/**
	 * Zero means no stored uid, and refreshListView then sends no request.
	 */
	private int mUid;
	/**
	 * Number of eight-item pages currently loaded; reloads from page 1 ask for mPage * 8 items so
	 * the list keeps its length.
	 */
	private int mPage = 1;
	@ViewInject(R.id.un_payment_srl)
	SwipyRefreshLayout mSwipyRefreshLayout;
	@ViewInject(R.id.un_payment_loadding_ll)
	LinearLayout mLoaddingLinearLayout;
	@ViewInject(android.R.id.empty)
	LinearLayout mEmptyLinearLayout;
	@ViewInject(android.R.id.list)
	ListView mListView;
	private MaterialDialog mCloseDialog;

	/**
	 * Backing list shared with mAdapter; cleared on full reloads and appended to on load-more.
	 */
	private List<OrderInfoBean> mDatas = new ArrayList<>();
	private CommonAdapter<OrderInfoBean> mAdapter;

	/**
	 * Found among the fragment manager's fragments in initUtils; stays null if none is an
	 * OrderFragment.
	 */
	private OrderFragment mOrderFragment;

	/**
	 * True when the last swipe came from the bottom, so jsonToDatas scrolls to the newly loaded
	 * page.
	 */
	private boolean isBoth;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_un_payment,
				container, false);
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	/**
	 * Order matters: the dialog and adapter must exist before refreshListView, whose callback uses
	 * mAdapter and the swipe layout.
	 */
	private void init() {
		initUtils();
		iniDialog();
		initAdapter();
		refreshListView(mUid, "1", mPage * 8, mPage, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read because the stored uid may have changed while the fragment was paused.
		mUid = SharedPrefsUtil.getValue(context, "uid", 0);
		// Reloads page 1 with all loaded pages in one request, e.g. mPage 3 asks for 24 items, so
		// the list keeps its length after returning from payment.
		refreshListView(mUid, "1", mPage * 8, 1, true);
	}

	/**
	 * 初始化二个Utils
	 */
	private void initUtils() {
		mUid = SharedPrefsUtil.getValue(context, "uid", 0);

		mHttpUtils = new HttpUtils();
		mBitmapUtils = new BitmapUtils(context);

		// Cached GET responses expire after one second, so repeated refreshes reach the server.
		mHttpUtils.configCurrentHttpCacheExpiry(1000L);
		mBitmapUtils.configDiskCacheEnabled(true);
		mBitmapUtils.configMemoryCacheEnabled(true);
		mBitmapUtils.configDefaultLoadingImage(R.mipmap.loading);

		// Takes the last OrderFragment found if more than one is present.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof OrderFragment) {
				mOrderFragment = (OrderFragment) fragment;
			}
		}

	}

	/**
	 * 初始化Adpter.
	 */
	private void initAdapter() {

		mSwipyRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);
		
		// The empty view shows when mDatas has no rows; tapping it retries the load.
		mListView.setEmptyView(mEmptyLinearLayout);

		mAdapter = new CommonAdapter<OrderInfoBean>(context, mDatas,
				R.layout.list_item_un_payment) {

			@Override
			public void convert(ViewHolder helper, final OrderInfoBean item) {

				helper.setText(R.id.un_payment_osn_tv, item.getOsn());
				helper.setText(R.id.un_payment_introduction_tv, item.getIntroduction());
				helper.setText(R.id.un_payment_product_name_tv,
						item.getProductName());
				helper.setText(R.id.un_payment_price_tv, Format.priceFormat(item.getPrice()) + " " +
						UnPaymentFragment.this.getString(R.string.yuan) + "/\u4efd");
				helper.setText(R.id.un_payment_date_tv, item.getDateCreate());

				// Each row's image is loaded by product id from the server's image endpoint, with
				// the loading image shown meanwhile.
				mBitmapUtils.display(
						helper.getView(R.id.un_payment_product_iv),
						ServiceURL.SERVER_URL
								+ "/p/findProductImgByPid?pid="
								+ item.getPid());

				helper.getView(R.id.un_payment_mrl).setOnClickListener(
						new NoDoubleClickListener() {

							@Override
							public void onNoDoubleClick(View v) {
								Intent intent = new Intent(UnPaymentFragment.this.context,
										ProductDetailsActivity.class);
								intent.putExtra("pid", item.getPid());
								intent.putExtra("name", item.getProductName());
								startActivity(intent);

								mOrderFragment.setmPosition(0);
							}
						});

				helper.getView(R.id.un_payment_close_btn).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Store the row's order before showing the shared dialog, since
								// the dialog callback reads only these fields.
								setmOsn(item.getOsn());
								setmProductName(item.getProductName());
								mCloseDialog.show();
							}
						});

				helper.getView(R.id.un_payment_payment_btn)
						.setOnClickListener(new NoDoubleClickListener() {

							@Override
							public void onNoDoubleClick(View view) {
								Intent intent = new Intent(UnPaymentFragment.this.context,
										PaymentActivity.class);
								intent.putExtra("osn", item.getOsn());
								intent.putExtra("pid", item.getPid());
								startActivity(intent);

								mOrderFragment.setmPosition(0);
							}
						});
			}

		};

		mListView.setAdapter(mAdapter);

		mEmptyLinearLayout.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same request shape as init: mPage * 8 items from page mPage with the
						// list cleared.
						refreshListView(mUid, "1", mPage * 8, mPage, true);

					}
				});
	}

	private void iniDialog() {

		mCloseDialog = new MaterialDialog.Builder(context)
				.title(R.string.close_order)
				.titleColorRes(R.color.title)
				.contentColorRes(R.color.content)
				.content(R.string.confirm_close_order)
				.positiveText(R.string.confirm)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						// Runs only on the positive button; cancelling the dialog does nothing.
						cancelOrder();
					}
				}).build();
	}

	private void jsonToDatas(String result) {
		try {
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject parent = (JSONObject) jsonParser.nextValue();

			// A non-integer totalCount raises ClassCastException, handled by the catch below like
			// a JSON error.
			Integer totalCount = (Integer) parent.get("totalCount");
			if (totalCount != null) {
				// With a zero count no rows are added, so after a clearing reload the empty view
				// appears.
				if (totalCount > 0) {

					JSONArray resultArray = parent.getJSONArray("result");
					for (int i = 0; i < resultArray.length(); i++) {
						OrderInfoBean bean = new OrderInfoBean();

						JSONObject jsonObject = resultArray.getJSONObject(i);
						bean.setPid(JSONUtils.getInt(jsonObject, "pid"));
						bean.setPrice(JSONUtils.getFloat(jsonObject, "price"));
						bean.setProductName(JSONUtils.getString(jsonObject,
								"productName"));
						bean.setDateCreate(JSONUtils.getString(jsonObject,
								"dateCreate"));
						bean.setOsn(JSONUtils.getString(jsonObject, "osn"));
						bean.setIntroduction(JSONUtils.getString(jsonObject, "introduction"));

						mDatas.add(bean);

					}
				}

			}

			mAdapter.notifyDataSetChanged();
			// More rows exist than are loaded, so pulling up to load more is enabled; e.g. total
			// 20 with mPage 2 gives 20 > 16 and BOTH, while mPage 3 gives 20 > 24 false and only
			// TOP.
			if (totalCount > mPage * 8) {
			    mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
			    // After a load-more the list is nudged and then scrolled to the first row of the
			    // new page, e.g. mPage 2 scrolls to position 8.
			    if (mPage > 1 && isBoth) {
                    mListView.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            mListView.smoothScrollBy(30, 200);
                            mListView.smoothScrollToPosition((mPage - 1) * 8);
                        }
                    });
                }
                
            } else {
                mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            }

			// The badge gets the server's total count, not the number of rows loaded.
			mOrderFragment
					.updateBadgeView(
							OrderFragment.BadgeViewCountEnum.UN_PAYMENT_BADGEVIEW_COUNT,
							totalCount);

		} catch (JSONException | ClassCastException e) {
			T.showShort(context, getString(R.string.login_http_error));
		}

	}

	/**
	 * 取消订单
	 */
	private void cancelOrder() {
		RequestParams params = new RequestParams();
		// Uses the osn saved when the close button was tapped.
		params.addQueryStringParameter("osn", getmOsn());

		mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.CANCEL_ORDER,
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String result = responseInfo.result;
							JSONTokener jsonParser = new JSONTokener(result);
							JSONObject parent = (JSONObject) jsonParser
									.nextValue();
							String status = parent.getJSONObject("result")
									.getString("status");
							// Any status other than "success" produces no message.
							if ("success".equals(status)) {
								// 刷新页面
								refreshListView(mUid, "1", mPage * 8, 1, true);

								T.showShort(context, getmProductName() + getString(R.string.order_cancel_success));
							}
						} catch (JSONException e) {
							T.showShort(context, getString(R.string.login_http_error));
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Skip the toast when the fragment is no longer attached, since getString
						// needs an attached fragment.
						if (!isAdded()) {
							return;
						}
						T.showShort(context, getString(R.string.login_http_error));
					}
				});
	}

	/**
	 * 刷新ListView
	 * @param uid
	 * @param status
	 * @param pageCount
	 * @param page
	 * @param isClear
	 */
	private void refreshListView(int uid, String status, int pageCount, int page, 
			final boolean isClear) {

	    // A uid of 0 means no user is stored, so nothing is requested and the spinner is left as
	    // it is.
	    if (uid != 0) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("uid", String.valueOf(uid));
		params.addQueryStringParameter("status", status);
		params.addQueryStringParameter("pageCount",
				String.valueOf(pageCount));
		params.addQueryStringParameter("page", String.valueOf(page));

		mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.SERVER_URL
				+ "/p/findODListByUID", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Full reloads replace the list, while load-more appends to it.
						if (isClear) {
							mDatas.clear();
						}

						jsonToDatas(responseInfo.result);

						mAdapter.notifyDataSetChanged();

						// Stops the refresh spinner and hides the loading view once the data is
						// applied.
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mSwipyRefreshLayout.setRefreshing(false);
								mLoaddingLinearLayout.setVisibility(View.GONE);
							}
						});
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					    if (!isAdded()) {
					        return;
					    }
					    // A failed load-more undoes the mPage increment made in onRefresh so the
					    // next attempt asks for the same page.
					    if (!isClear) {
					        mPage--;
					    }
					    mSwipyRefreshLayout.setRefreshing(false);
					    mLoaddingLinearLayout.setVisibility(View.GONE);
					    T.showShort(context, getString(R.string.login_http_error));
					}

				});
	    }
	}

	public String getmOsn() {
		return mOsn;
	}

	public void setmOsn(String mOsn) {
		this.mOsn = mOsn;
	}

	public String getmProductName() {
		return mProductName;
	}

	public void setmProductName(String mProductName) {
		this.mProductName = mProductName;
	}

	/**
	 * 以动画收起条目后删除该项数据
	 * 
	 * @param v
	 * @param index
	 */
	private void deleteCell(final View v, final int index) {
		// Removes the row's data only after the collapse finishes, so the view does not vanish
		// before it has shrunk.
		Animation.AnimationListener al = new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				// index is taken when the animation starts; mDatas must not change before it ends
				// or another row may be removed.
				mDatas.remove(index);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		};
		collapse(v, al);

	}

	/**
	 * Shrinks v's height linearly to zero over 500 ms and then hides it.
	 */
	private void collapse(final View v, Animation.AnimationListener al) {
		final int initialHeight = v.getMeasuredHeight();

		Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// At the final frame the view is hidden instead of set to zero height.
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					// Height falls in proportion to elapsed time, e.g. 200 px at interpolatedTime
					// 0.25 gives 200 - 50 = 150 px.
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the animation system that layout bounds change each frame, so parents are
				// redrawn.
				return true;
			}
		};

		if (al != null) {
			anim.setAnimationListener(al);
		}
		anim.setDuration(500L);

		v.startAnimation(anim);

	}

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Pull-down reloads all loaded pages from page 1, e.g. mPage 2 requests 16 items.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            isBoth = false;
            refreshListView(mUid, "1", mPage * 8, 1, true);
        } else {
            // Pull-up loads only the next page of eight; mPage is incremented first, e.g. from 2
            // to 3, and onFailure rolls it back.
            isBoth = true;
            mPage++;
            refreshListView(mUid, "1", 8, mPage, false);
        }
    }

}
