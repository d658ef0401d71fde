/*
 * Runs the app's home screen: a five-page pager of fragments driven by a bottom bar of tabs, whose
 * icons and text are tinted to mark the selected page, with an underline that follows page
 * scrolls. Tab clicks switch pages directly. The chat tab opens a separate screen instead, and the
 * order and user tabs send a user whose stored uid is 0 to login. While the activity is started, a
 * location listener saves the latest longitude and latitude to shared preferences. Push messages
 * either force a logout or raise chat or order badge counts, and back must be pressed twice within
 * two seconds to exit.
 */
package com.albedex.apps;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.albedex.apps.activity.AdvisoryActivity;
import com.albedex.apps.activity.LoginActivity;
import com.albedex.apps.activity.SearchActivity;
import com.albedex.apps.cim.CIMMonitorActivity;
import com.albedex.apps.cim.client.android.CIMPushManager;
import com.albedex.apps.cim.nio.mutual.Message;
import com.albedex.apps.common.GlobalApplication;
import com.albedex.apps.common.LocationService;
import com.albedex.apps.common.ui.AHHelper;
import com.albedex.apps.common.ui.BadgeView;
import com.albedex.apps.common.ui.CustomViewPager;
import com.albedex.apps.fragment.ChatFragment;
import com.albedex.apps.fragment.EnterpriseFragment;
import com.albedex.apps.fragment.OrderFragment;
import com.albedex.apps.fragment.PersonFragment;
import com.albedex.apps.fragment.UserFragment;
import com.albedex.apps.utils.ImageUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.albedex.apps.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_home)
@SuppressLint("NewApi")
public class HomeActivity extends CIMMonitorActivity {

	@ViewInject(R.id.home_bottom_tabline)
	ImageView mTabline;
	
	@ViewInject(R.id.home_bottom_chat_ll)
	LinearLayout mChatLinearLayout;
	
	@ViewInject(R.id.home_bottom_order_ll)
	LinearLayout mOrderLinearLayout;

	@ViewInject(R.id.home_bottom_enterprise_iv)
	ImageView mEnterpriseImageView;

	@ViewInject(R.id.home_bottom_person_iv)
	ImageView mPersonImageView;
	
	@ViewInject(R.id.home_bottom_chat_iv)
	ImageView mChatImageView;
	
	@ViewInject(R.id.home_bottom_order_iv)
	ImageView mOrderImageView;

	@ViewInject(R.id.home_bottom_user_iv)
	ImageView mUserImageView;

	@ViewInject(R.id.home_bottom_enterprise_tv)
	TextView mEnterpriseTextView;

	@ViewInject(R.id.home_bottom_person_tv)
	TextView mPersonTextView;
	
	@ViewInject(R.id.home_bottom_chat_tv)
	TextView mChatTextView;
	
	@ViewInject(R.id.home_bottom_order_tv)
	TextView mOrderTextView;

	@ViewInject(R.id.home_bottom_user_tv)
	TextView mUserTextView;

	@ViewInject(R.id.home_viewpager)
	CustomViewPager mHomeViewpager;

	private ActionBar mActionBar;
	
	/**
	 * Width in pixels of one tab slot, a fifth of the screen width as computed by initTabline;
	 * onPageScrolled multiplies it by page positions to place the underline.
	 */
	private int lineWidth;

	private List<Fragment> mFragments;

	private FragmentStatePagerAdapter mAdapter;

	/**
	 * Page last reported by onPageSelected; onPageScrolled pairs it with the scroll position to
	 * tell which way the swipe is going.
	 */
	private int mCurrentPageIndex;

	/**
	 * Shared service taken from the application object in onStart and used again in onStop to undo
	 * the registration.
	 */
	private LocationService locationService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come before init, because init reads the injected views and the pager.
		ViewUtils.inject(this);
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_search:
			intent = new Intent(HomeActivity.this, SearchActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Builds the pager, sets every tab to the normal style, then highlights the enterprise tab so
	 * the bar matches page 0, where the pager starts.
	 */
	@Override
	public void init() {
		initFragments();
		resetBottomStyle();
		mEnterpriseTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_focus));
		bottomFocus(mEnterpriseImageView, R.mipmap.ic_home_white_24dp);
	}

	@Override
	protected void onStart() {
		super.onStart();
		locationService = ((GlobalApplication) getApplication()).locationService;
        locationService.registerListener(mLocationListener);
		// The "from" extra picks the location option: 0 or absent uses the default client option,
		// 1 uses getOption(), and any other value keeps whatever option the service already holds.
		int type = getIntent().getIntExtra("from", 0);
		if (type == 0) {
			locationService.setLocationOption(locationService
					.getDefaultLocationClientOption());
		} else if (type == 1) {
			locationService.setLocationOption(locationService
					.getOption());
		}
		locationService.start();
	}

	@Override
	protected void onStop() {
		// Unregistering here pairs with the registration in onStart, so each visible period holds
		// exactly one listener.
		locationService.unregisterListener(mLocationListener); // 注销掉监听
		locationService.stop(); // 停止定位服务

		super.onStop();
	}

	private void initTabline() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// For example, a 1080-pixel-wide screen gives 216 pixels per tab.
		lineWidth = outMetrics.widthPixels / 5;
		ViewGroup.LayoutParams lp = mTabline.getLayoutParams();
		lp.width = lineWidth;
		mTabline.setLayoutParams(lp);
	}

	/**
	 * Puts all five tabs' text and icons in the normal colour; callers then re-tint the chosen tab
	 * with bottomFocus, using the same icon resource as here for that tab.
	 */
	private void resetBottomStyle() {
		mEnterpriseTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_normal));
		mPersonTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_normal));
		mChatTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_normal));
		mOrderTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_normal));
		mUserTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_normal));
		Drawable bottomDrawableEnterprise = AHHelper.getTintDrawable(this,
                R.mipmap.ic_home_white_24dp, getResources().getColor(R.color.home_bottom_text_normal));
		Drawable bottomDrawablePerson = AHHelper.getTintDrawable(this,
				R.mipmap.ic_account_box_white_24dp, getResources().getColor(R.color.home_bottom_text_normal));
		Drawable bottomDrawableChat = AHHelper.getTintDrawable(this,
				R.mipmap.ic_message_white_24dp, getResources().getColor(R.color.home_bottom_text_normal));
		Drawable bottomDrawableOrder = AHHelper.getTintDrawable(this,
				R.mipmap.ic_assignment_black_24dp, getResources().getColor(R.color.home_bottom_text_normal));
		Drawable bottomDrawableUser = AHHelper.getTintDrawable(this,
				R.mipmap.ic_timer_auto_white_24dp, getResources().getColor(R.color.home_bottom_text_normal));
		
		mEnterpriseImageView.setImageDrawable(bottomDrawableEnterprise);
		mPersonImageView.setImageDrawable(bottomDrawablePerson);
		mChatImageView.setImageDrawable(bottomDrawableChat);
		mOrderImageView.setImageDrawable(bottomDrawableOrder);
		mUserImageView.setImageDrawable(bottomDrawableUser);
	}

	/**
	 * Replaces iv's image with drawable dra tinted in the focus colour.
	 */
	private void bottomFocus(ImageView iv, int dra) {
		Drawable bottomDrawable = AHHelper.getTintDrawable(this,
				dra, getResources().getColor(R.color.home_bottom_text_focus));
		iv.setImageDrawable(bottomDrawable);
	}

	/**
	 * Page last chosen by a tab click; the chat tab uses it to put the pager back on that page
	 * after opening its own screen.
	 */
	private int position;
	/**
	 * Stored user id, where 0 means not logged in; refreshed in initFragments and in onResume.
	 */
	private int mUid;
	@OnClick({ R.id.home_bottom_enterprise_ll, R.id.home_bottom_person_ll, R.id.home_bottom_chat_ll, R.id.home_bottom_order_ll, R.id.home_bottom_user_ll })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_bottom_enterprise_ll:
			// Passing false skips the smooth scroll, so the pager jumps straight to the page.
			mHomeViewpager.setCurrentItem(0, false);
			position = 0;
			break;
		case R.id.home_bottom_person_ll:
			mHomeViewpager.setCurrentItem(1, false);
			position = 1;
			break;
		case R.id.home_bottom_chat_ll:
			Intent intent = new Intent(HomeActivity.this, AdvisoryActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.activity_open, 0);
			// Re-selects the last page chosen by a tab and removes the chat badge, resetting its
			// count, since the user is opening the messages screen.
			mHomeViewpager.setCurrentItem(position, false);
			removeBadgeView(mChatLinearLayout, CHAT);
			break;
		case R.id.home_bottom_order_ll:
			// When not logged in, only the login screen opens; the page and position stay
			// unchanged.
			if (mUid == 0) {
				intent = new Intent(HomeActivity.this, LoginActivity.class);
				startActivity(intent);
			} else {
				mHomeViewpager.setCurrentItem(3, false);
				position = 3;
				removeBadgeView(mOrderLinearLayout, ORDER);
			}
			break;
		case R.id.home_bottom_user_ll:
			if (mUid == 0) {
				intent = new Intent(HomeActivity.this, LoginActivity.class);
				startActivity(intent);
			} else {
				mHomeViewpager.setCurrentItem(4, false);
				position = 4;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so a login or logout made on another screen takes effect; a
		// logged-out user is sent back to page 0.
		mUid = SharedPrefsUtil.getValue(this, "uid", 0);
		if (mUid == 0) {
			mHomeViewpager.setCurrentItem(0, false);
		}
		// An "order" value of "Y" is a one-shot request to show the order page; writing "N" makes
		// it fire only once.
		String order = SharedPrefsUtil.getValue(this, "order", "");
		if ("Y".equals(order)) {
			mHomeViewpager.setCurrentItem(3, false);
			SharedPrefsUtil.putValue(this, "order", "N");
		}
	}

	private static final String CHAT = "chat";
	private static final String ORDER = "order";
	private Map<String, BadgeView> badgeViewMap = new HashMap<String, BadgeView>();
	private OrderFragment orderFragment;
    
    /**
     * Creates the badge for key on first use, attached to targetView with white text on a red
     * background of radius 12 at the right; later calls only update the count. Returns the badge
     * so callers can keep adjusting it.
     */
    private BadgeView setBadgeView(int badgeCount, View targetView, String key) {
    	BadgeView badgeView = badgeViewMap.get(key);
    	if (badgeView == null) {
    		badgeView = new BadgeView(this);
    		badgeView.setTargetView(targetView);
    		badgeView.setBadgeCount(badgeCount);
    		badgeView.setTextColor(textColor);
    		badgeView.setBackground(BADGE_VIEW_DIP_RADIUS, bgColor);
    		badgeView.setBadgeGravity(Gravity.RIGHT);
    		badgeView.setBadgeMargin(0, 4, 10, 0);
    		badgeViewMap.put(key, badgeView);
    	} else {
    		badgeView.setBadgeCount(badgeCount);
    	}
    	return badgeView;
    }
    /**
     * Hides and detaches the badge, drops it from the map so the next setBadgeView builds a fresh
     * one, and zeroes the matching counter so the next message counts from 1. Does nothing if key
     * has no badge.
     */
    private void removeBadgeView(LinearLayout layoutView, String key) {
    	BadgeView badgeView = badgeViewMap.get(key);
    	if (badgeView != null) {
    		badgeView.setVisibility(View.GONE);
    		layoutView.removeView(badgeView);
    		badgeViewMap.remove(key);
    		if (CHAT.equals(key)) {
    			mChatBadgeCount = 0;
    		} else if (ORDER.equals(key)) {
    			mOrderBadgeCount = 0;
    		}
    	}
    }
	/**
	 * The push connection starts only for a logged-in user. The order in which fragments are added
	 * defines page indexes 0 to 4, which the tab clicks, onPageSelected, onResume and
	 * onPageScrolled all rely on.
	 */
	private void initFragments() {
		mUid = SharedPrefsUtil.getValue(this, "uid", 0);
		ImageUtils.getUserHead(this, mUid);
		if (mUid != 0) {
			CIMPushManager.init(this, mUid);
		}
		mFragments = new ArrayList<Fragment>();
		Fragment enterpriseFragment = new EnterpriseFragment();
		Fragment personFragment = new PersonFragment();
		Fragment chatFragment = new ChatFragment();
		// Kept in a field so onMessageReceived can forward order messages to it.
		orderFragment = new OrderFragment();
		Fragment userFragment = new UserFragment();
		mFragments.add(enterpriseFragment);
		mFragments.add(personFragment);
		mFragments.add(chatFragment);
		mFragments.add(orderFragment);
		mFragments.add(userFragment);
		// getItem hands back the instances already held in mFragments instead of creating a new
		// fragment for each call.
		mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}
		};
		// With five pages and a limit of 5, every page stays within the offscreen range, so no
		// fragment state is torn down when switching tabs.
		mHomeViewpager.setOffscreenPageLimit(5);
		mHomeViewpager.setAdapter(mAdapter);
		mHomeViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Clears every tab, then highlights only the one for the new page and sets the
				// screen title to match.
				resetBottomStyle();
				switch (position) {
				case 0:
					mEnterpriseTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_focus));
					bottomFocus(mEnterpriseImageView, R.mipmap.ic_home_white_24dp);
					 setTitle(getString(R.string.enterprise_product));
					break;
				case 1:
					mPersonTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_focus));
					bottomFocus(mPersonImageView, R.mipmap.ic_account_box_white_24dp);
					setTitle(getString(R.string.person_product));
					break;
				case 3:
					mOrderTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_focus));
					bottomFocus(mOrderImageView, R.mipmap.ic_assignment_black_24dp);
					setTitle(getString(R.string.my_order));
					break;
				case 4:
					mUserTextView.setTextColor(getResources().getColor(R.color.home_bottom_text_focus));
					bottomFocus(mUserImageView, R.mipmap.ic_timer_auto_white_24dp);
					setTitle(getString(R.string.personal_center));
					break;
				default:
					break;
				}
				// Recorded after restyling, so later scroll callbacks measure from the newly
				// selected page.
				mCurrentPageIndex = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPx) {
				// Every branch works out to (position + positionOffset) * lineWidth. For example,
				// with lineWidth 216, swiping from page 1 toward 2 at offset 0.5 gives 1*216 +
				// 0.5*216 = 324; swiping from 1 back toward 0 at offset 0.5 gives 216 + (0.5 -
				// 1)*216 = 108. The cast truncates toward zero, and any pair not listed keeps the
				// previous margin.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTabline.getLayoutParams();
				if (mCurrentPageIndex == 0 && position == 0) {// 0->1
					layoutParams.leftMargin = (int) (positionOffset * lineWidth + mCurrentPageIndex * lineWidth);
				} else if (mCurrentPageIndex == 1 && position == 0) {// 1->0
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				} else if (mCurrentPageIndex == 1 && position == 1) {// 1->2
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + positionOffset * lineWidth);
				} else if (mCurrentPageIndex == 2 && position == 1) {// 2->1
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				} else if (mCurrentPageIndex == 2 && position == 2) {// 2->3
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + positionOffset * lineWidth);
				} else if (mCurrentPageIndex == 2 && position == 1) {// 2->1
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				} else if (mCurrentPageIndex == 3 && position == 3) {// 3->4
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + positionOffset * lineWidth);
				} else if (mCurrentPageIndex == 3 && position == 2) {// 3->2
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				} else if (mCurrentPageIndex == 4 && position == 4) {
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + positionOffset * lineWidth);
				} else if (mCurrentPageIndex == 4 && position == 3) {// 4->3
					layoutParams.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				}
				mTabline.setLayoutParams(layoutParams);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press, or one more than 2000 ms after the last, shows a "press once more to
        // exit" toast and records the time. A second press inside that window finishes the
        // activity and ends the process. Back presses are consumed by returning true; other keys
        // return false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(HomeActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
        }
        return false;
    }

	@Override
	public void onMessageReceived(Message message) {
		// Type "999" forces a logout: it stops push, writes uid 0 so tabs and onResume treat the
		// user as logged out, shows a forced-offline toast and opens login.
		if (message.getType().equals("999")) {
			CIMPushManager.stop(this);
			SharedPrefsUtil.putValue(this, "uid", 0);
			T.showShort(this,"你被迫下线!");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			// An odid of 0 marks a chat message; any other value is the order it concerns. The
			// order badge grows only while page 3 is not showing, but the order fragment is told
			// about every order message. Non-logout messages also trigger Tools.messageHint.
			if (message.getOdid() == 0) {
				mChatBadgeCount++;
				setBadgeView(mChatBadgeCount, mChatLinearLayout, CHAT);
			} else {
				if (mHomeViewpager.getCurrentItem() != 3) {
					mOrderBadgeCount++;
					setBadgeView(mOrderBadgeCount, mOrderLinearLayout, ORDER);
				}
				orderFragment.changedHandlingBadgeViewColor(message.getOdid(), message.getContent(), message.getTimestamp());
			}
			Tools.messageHint(this);
		}
	}
	/**
	 * Stores coordinates as strings; a null result or a server error is skipped, so preferences
	 * keep the last good fix.
	 */
	private BDLocationListener mLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (null != location && location.getLocType() != BDLocation.TypeServerError) {
				SharedPrefsUtil.putValue(HomeActivity.this, "longitude", String.valueOf(location.getLongitude()));
				SharedPrefsUtil.putValue(HomeActivity.this, "latitude", String.valueOf(location.getLatitude()));
			}
		}
	};
	/**
	 * Radius passed to BadgeView.setBackground for every badge built by setBadgeView.
	 */
	private static final int BADGE_VIEW_DIP_RADIUS = 12;
    @ResInject(id=R.color.white, type=ResType.Color)
    int textColor;
    @ResInject(id=R.color.red, type=ResType.Color)
    int bgColor;
    @ResInject(id=R.color.product_price, type=ResType.Color)
    int changedColor;
    /**
     * Time of the last back press that showed the toast; starting at 0 means the first press
     * always exceeds the 2000 ms window.
     */
    private long exitTime = 0;
    /**
     * Counts shown on the chat and order badges, raised by onMessageReceived and reset to 0 by
     * removeBadgeView.
     */
    private int mChatBadgeCount;
    private int mOrderBadgeCount;
}
