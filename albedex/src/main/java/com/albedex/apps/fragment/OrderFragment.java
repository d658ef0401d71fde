/*
 * Shows the user's orders as four swipeable tabs: unpaid, to receive, handling and finished. Each
 * tab title carries a count badge. onCreateView builds the tab strip, pager and badges. Each
 * onResume then fetches the counts for the stored uid, writes them to the badges and picks a
 * starting tab. Selecting a page dims every tab and highlights the chosen one. Other code can push
 * counts with updateBadgeView, request a start tab with setmPosition, or hand a message to the
 * handling page with changedHandlingBadgeViewColor.
 */
package com.albedex.apps.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.BadgeView;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 我的订单界面
public class OrderFragment extends BaseFragment implements
		Toolbar.OnMenuItemClickListener {

	/**
	 * Filled by ViewUtils.inject in onCreateView, so it is 0 until then; setBadgeView uses it as
	 * the badge text colour.
	 */
	@ResInject(id = R.color.colorPrimary, type = ResType.Color)
	int textColor;
	/**
	 * Dimmed colour for tab text and badge backgrounds; resetTabStyle applies it to all four tabs.
	 */
	@ResInject(id = R.color.text_disabled, type = ResType.Color)
	int textDisabled;
	/**
	 * Highlight colour for the selected tab's text and badge background.
	 */
	@ResInject(id = R.color.text_enabled, type = ResType.Color)
	int textEnabled;

	/**
	 * These views stay null until ViewUtils.inject runs in onCreateView.
	 */
	@ViewInject(R.id.toolbar)
	Toolbar mToolbar;
	@ViewInject(R.id.order_viewpager)
	ViewPager mViewPager;
	@ViewInject(R.id.order_tab)
	ViewGroup mViewGroup;

	/**
	 * Taken from the layout that initAdapter inflates and adds to mViewGroup at runtime.
	 */
	private SmartTabLayout mSmartTabLayout;
	// 角标
	private BadgeView mUnPaymentBadgeView, mUnUseBadgeView,
			mHandlingBadgeView, mFinishedBadgeView;
	// 标签
	private AppCompatTextView mUnPaymentActv, mUnUseActv, mHandlingActv,
			mFinishedActv;

	// 其他界面跳转进来时,定位到特定position,取值为0、1、2、3
	private int mPosition;
	private static final String TAG = "OrderFragment";

	// 自定义类型,用于角标数据显示
	public enum BadgeViewCountEnum {
		/**
		 * Constants follow the tab order 0 to 3; updateBadgeView maps each one to a single badge.
		 */
		UN_PAYMENT_BADGEVIEW_COUNT, // 未支付角标数据
		UN_USE_BADGEVIEW_COUNT, // 待收货角标数据
		HANDLING_BADGEVIEW_COUNT, // 处理中角标数据
		FINISHED_BADGEVIEW_COUNT // 已完成角标数据
	}

	/**
	 * Passed straight to setPadding, which takes pixels, so this is 44 px rather than a
	 * density-scaled value.
	 */
	private static final int TAB_TEXT_PADDING_TOP = 44; // Tab上边距
	private static final int BADGE_VIEW_DEFAULT_VALUE = 0; // 角标默认值
	private static final int BADGE_VIEW_DIP_RADIUS = 12; // 角标半径

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_top, container,
				false);
		// Injection must come before init, because initAdapter reads mViewGroup, mViewPager and
		// the injected colours.
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	/**
	 * 初始化操作
	 */
	private void init() {
		initAdapter();
	}

	@Override
	public void onResume() {
		// Runs on every resume, so returning from another screen refetches the counts and may
		// switch the visible tab.
		super.onResume();
		// 刷新各标签角标数量
		initDatas();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returns false, so menu clicks are left for other handlers.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Builds the tab strip and the four-page adapter, then styles each tab, attaches its badge and
	 * wires page and click listeners.
	 */
	private void initAdapter() {
		// 创建标题栏
		View view = LayoutInflater.from(context).inflate(
				R.layout.tablayout_badge_text_basic, mViewGroup, false);
		mViewGroup.addView(view);
		mSmartTabLayout = (SmartTabLayout) view
				.findViewById(R.id.viewpagertab);
		// With four pages, a limit of 4 keeps every created page alive, so
		// changedHandlingBadgeViewColor can find HandlingFragment among the fragment manager's
		// fragments.
		mViewPager.setOffscreenPageLimit(4);
		FragmentPagerItems.Creator creator = FragmentPagerItems.with(context);
		// 订单类型包括:未支付,待收货,处理中,已完成
		creator.add(getString(R.string.un_payment), UnPaymentFragment.class);
		creator.add(getString(R.string.un_use), UnUseFragment.class);
		creator.add(getString(R.string.handling), HandlingFragment.class);
		creator.add(getString(R.string.finished), FinishedFragment.class);
		// The order of the creator.add calls fixes the positions 0 to 3 that the switch cases,
		// click handlers and initDatas rely on.
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
				getSupportFragmentManager(), creator.create());
		mViewPager.setAdapter(adapter);
		// This must run before getTabAt, because the tab views are created from the pager's
		// adapter here.
		mSmartTabLayout.setViewPager(mViewPager);

		// The casts require the tab layout to produce AppCompatTextView tabs; any other view type
		// throws ClassCastException.
		mUnPaymentActv = (AppCompatTextView) mSmartTabLayout.getTabAt(0);
		mUnUseActv = (AppCompatTextView) mSmartTabLayout.getTabAt(1);
		mHandlingActv = (AppCompatTextView) mSmartTabLayout.getTabAt(2);
		mFinishedActv = (AppCompatTextView) mSmartTabLayout.getTabAt(3);
		// Only the top padding changes; the left, right and bottom padding are read back and kept.
		mUnPaymentActv.setPadding(mUnPaymentActv.getPaddingLeft(),
				TAB_TEXT_PADDING_TOP, mUnPaymentActv.getPaddingRight(),
				mUnPaymentActv.getPaddingBottom());
		mUnUseActv.setPadding(mUnUseActv.getPaddingLeft(),
				TAB_TEXT_PADDING_TOP, mUnUseActv.getPaddingRight(),
				mUnUseActv.getPaddingBottom());
		mHandlingActv.setPadding(mHandlingActv.getPaddingLeft(),
				TAB_TEXT_PADDING_TOP, mHandlingActv.getPaddingRight(),
				mHandlingActv.getPaddingBottom());
		mFinishedActv.setPadding(mFinishedActv.getPaddingLeft(),
				TAB_TEXT_PADDING_TOP, mFinishedActv.getPaddingRight(),
				mFinishedActv.getPaddingBottom());

		// 设置标签角标
		mUnPaymentBadgeView = setBadgeView(BADGE_VIEW_DEFAULT_VALUE,
				mUnPaymentActv);
		// Every badge starts at BADGE_VIEW_DEFAULT_VALUE (0) with the dimmed background.
		mUnUseBadgeView = setBadgeView(BADGE_VIEW_DEFAULT_VALUE, mUnUseActv);
		mHandlingBadgeView = setBadgeView(BADGE_VIEW_DEFAULT_VALUE,
				mHandlingActv);
		mFinishedBadgeView = setBadgeView(BADGE_VIEW_DEFAULT_VALUE,
				mFinishedActv);
		// Highlights the first badge to match the initial page 0.
		mUnPaymentBadgeView.setBackground(BADGE_VIEW_DIP_RADIUS, textEnabled);
		// 设置默认选中第一项
		mViewPager.setCurrentItem(0);
		// SmartTabLayout takes this listener in place of one set directly on the pager.
		mSmartTabLayout
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Resets first, then highlights. Moving from page 0 to page 2 dims tab 0
						// and brightens tab 2's text and badge.
						resetTabStyle();
						switch (position) {
						case 0:
							mUnPaymentActv.setTextColor(textEnabled);
							mUnPaymentBadgeView.setBackground(
									BADGE_VIEW_DIP_RADIUS, textEnabled);
							break;
						case 1:
							mUnUseActv.setTextColor(textEnabled);
							mUnUseBadgeView.setBackground(BADGE_VIEW_DIP_RADIUS,
									textEnabled);
							break;
						case 2:
							mHandlingActv.setTextColor(textEnabled);
							mHandlingBadgeView.setBackground(
									BADGE_VIEW_DIP_RADIUS, textEnabled);
							break;
						case 3:
							mFinishedActv.setTextColor(textEnabled);
							mFinishedBadgeView.setBackground(
									BADGE_VIEW_DIP_RADIUS, textEnabled);
							break;
						}
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}

				});
		// A tap only changes the page; the restyling comes from onPageSelected.
		mUnPaymentActv.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View view) {
				mViewPager.setCurrentItem(0);
			}
		});

		mUnUseActv.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View view) {
				mViewPager.setCurrentItem(1);
			}
		});

		mHandlingActv.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View view) {
				mViewPager.setCurrentItem(2);
			}
		});

		mFinishedActv.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View view) {
				mViewPager.setCurrentItem(3);
			}
		});
	}

	/**
	 * Loads the per-status order counts for the logged-in user and picks the tab to show.
	 */
	private void initDatas() {
		// A stored uid of 0 means no request is sent, and the badges and page stay as they are.
		int uid = SharedPrefsUtil.getValue(context, "uid", 0);
		if (uid != 0) {
			HttpUtils http = new HttpUtils();
			RequestParams params = new RequestParams();
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("uid", String
					.valueOf(uid)));
			// The uid travels as a query-string parameter on the GET.
			params.addQueryStringParameter(nameValuePairs);
			http.send(HttpRequest.HttpMethod.GET,
					ServiceURL.FINDORDER_STATUS_COUNT, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								String result = responseInfo.result;
								// 解析数据
								JSONTokener jsonParser = new JSONTokener(result);
								JSONObject jsonObject = (JSONObject) jsonParser
										.nextValue();
								// Expected shape:
								// {"result":{"status":"success"},"order_status_count":{"unPayment":n,"unUse":n,"handling":n,"finished":n}}.
								JSONObject jResult = jsonObject
										.getJSONObject("result");
								String status = jResult.getString("status");
								// Any other status leaves the badges and the current page
								// unchanged.
								if ("success".equals(status)) {
									JSONObject jOrderCount = jsonObject
											.getJSONObject("order_status_count");
									int unPayment = jOrderCount
											.getInt("unPayment");
									int unUse = jOrderCount.getInt("unUse");
									int handling = jOrderCount
											.getInt("handling");
									int finished = jOrderCount
											.getInt("finished");
									mUnPaymentBadgeView.setText(String
											.valueOf(unPayment));
									mUnUseBadgeView.setText(String
											.valueOf(unUse));
									mHandlingBadgeView.setText(String
											.valueOf(handling));
									mFinishedBadgeView.setText(String
											.valueOf(finished));
									// An "order" flag of "Y" forces tab 1 once. It is then set to
									// "N", so later resumes fall through to the other rules.
									String isFromEntity = SharedPrefsUtil
											.getValue(context, "order", "");
									if ("Y".equals(isFromEntity)) {
										mViewPager.setCurrentItem(1);

										// 恢复Value值
										SharedPrefsUtil.putValue(context,
												"order", "N");
									} else {
										// Order of choice: the flag, then a nonzero mPosition,
										// then the first tab with a positive count. With counts 0,
										// 0, 3, 5 the result is tab 2; with all zero the page is
										// left alone. mPosition 0 cannot force tab 0.
										if (mPosition != 0) {
											mViewPager.setCurrentItem(mPosition);
										} else if (unPayment != 0
												|| unUse != 0
												|| handling != 0
												|| finished != 0) {
											if (unPayment > 0) {
												mViewPager.setCurrentItem(0);
											} else if (unUse > 0) {
												mViewPager.setCurrentItem(1);
											} else if (handling > 0) {
												mViewPager.setCurrentItem(2);
											} else if (finished > 0) {
												mViewPager.setCurrentItem(3);
											}
										}
									}
								}
							} catch (JSONException e) {
								// A malformed body is reported with the same login_http_error text
								// as a network failure.
								T.showShort(context,
										getString(R.string.login_http_error));
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// getString needs the fragment attached, so a response arriving after
							// detach is dropped here.
							if (!isAdded()) {
								return;
							}
							T.showShort(context,
									getString(R.string.login_http_error));
						}
					});
		}
	}

	/**
	 * 刷新标签页角标数据
	 * 
	 * @param badgeViewType
	 * @param count
	 */
	public void updateBadgeView(BadgeViewCountEnum badgeViewType, int count) {
		// Changes only the badge text, not its colour. A null argument throws NullPointerException
		// in the switch.
		switch (badgeViewType) {
		case UN_PAYMENT_BADGEVIEW_COUNT:
			mUnPaymentBadgeView.setText(String.valueOf(count));
			break;
		case UN_USE_BADGEVIEW_COUNT:
			mUnUseBadgeView.setText(String.valueOf(count));
			break;
		case HANDLING_BADGEVIEW_COUNT:
			mHandlingBadgeView.setText(String.valueOf(count));
			break;
		case FINISHED_BADGEVIEW_COUNT:
			mFinishedBadgeView.setText(String.valueOf(count));
			break;
		default:
			break;
		}
	}

	/**
	 * 设置标签角标
	 * 
	 * @param defaultValue
	 * @param view
	 */
	private BadgeView setBadgeView(int defaultValue, View view) {
		// Attaches a new badge to the given tab view, dimmed and centred horizontally, with 8 as
		// its top margin.
		BadgeView badgeView = new BadgeView(context);
		badgeView.setTargetView(view);
		badgeView.setBadgeCount(defaultValue);
		badgeView.setTextColor(textColor);
		badgeView.setBackground(BADGE_VIEW_DIP_RADIUS, textDisabled);
		badgeView.setBadgeGravity(Gravity.CENTER_HORIZONTAL);
		badgeView.setBadgeMargin(0, 8, 0, 0);
		return badgeView;
	}

	/**
	 * 通知处理中页面显示消息提示,并切换到处理中选项卡
	 */
	public void changedHandlingBadgeViewColor(int odid, String content,
			long time) {
		// Scans every fragment in the manager; if several match, the last one wins. With no match
		// the message is dropped, but the page still switches.
		HandlingFragment fragment = null;
		List<Fragment> fragList = getSupportFragmentManager().getFragments();
		for (Fragment frag : fragList) {
			if (frag instanceof HandlingFragment)
				fragment = (HandlingFragment) frag;
		}
		if (fragment != null)
			fragment.showMessageHint(odid, content, time);

		// Switching to page 2 fires onPageSelected, which highlights the handling tab.
		mViewPager.setCurrentItem(2);
	}

	/**
	 * 重置标签样式
	 */
	private void resetTabStyle() {
		// Dims all four tab texts and badges, so the caller only has to highlight one.
		mUnPaymentActv.setTextColor(textDisabled);
		mUnUseActv.setTextColor(textDisabled);
		mHandlingActv.setTextColor(textDisabled);
		mFinishedActv.setTextColor(textDisabled);
		mUnPaymentBadgeView.setBackground(BADGE_VIEW_DIP_RADIUS, textDisabled);
		mUnUseBadgeView.setBackground(BADGE_VIEW_DIP_RADIUS, textDisabled);
		mHandlingBadgeView.setBackground(BADGE_VIEW_DIP_RADIUS, textDisabled);
		mFinishedBadgeView.setBackground(BADGE_VIEW_DIP_RADIUS, textDisabled);
	}

	/**
	 * Set this before onResume so initDatas can use it. The useful values are 1 to 3, because 0
	 * falls through to the count-based choice.
	 */
	public int getmPosition() {
		return mPosition;
	}

	public void setmPosition(int mPosition) {
		this.mPosition = mPosition;
	}

}
