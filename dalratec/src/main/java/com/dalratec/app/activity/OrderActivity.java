/*
 * Holds four order-list fragments in a ViewPager and keeps a row of four radio buttons in step
 * with it. Swiping checks the matching button, and checking a button moves the pager. The
 * fragments array and TAB_IDS share one index order, so both must stay the same length.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.dalratec.app.R;
import com.dalratec.app.activity.fragment.InProcessedFragment;
import com.dalratec.app.activity.fragment.ObligationFragment;
import com.dalratec.app.activity.fragment.PurchasedFragment;
import com.dalratec.app.activity.fragment.ToEvaluateFragment;
import com.dalratec.app.global.AppManager;

/**
 * 订单页：HomeActivity 的订单标签。四页依次是订单状态 1-4 的列表，1 为已购买
 */
public class OrderActivity extends FragmentActivity {

	/** 订单页的 RadioButton，顺序同页码 */
	private static final int[] TAB_IDS = { R.id.order_tab_0, R.id.order_tab_1,
			R.id.order_tab_2, R.id.order_tab_3 };

	// Static so PaymentActivity can turn the page; set by the latest instance.
	private static ViewPager mPager;
	private RadioGroup tabGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}

	/**
	 * 获取页面对象
	 */
	private void findViewById() {
		mPager = (ViewPager) findViewById(R.id.order_pager);
		tabGroup = (RadioGroup) findViewById(R.id.order_tabs);
	}

	private void initView() {
		// Each fragment is built once here, and getItem returns it for its position.
		final Fragment[] fragments = { new InProcessedFragment(),
				new PurchasedFragment(), new ObligationFragment(),
				new ToEvaluateFragment() };
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position runs 0 to 3 and indexes TAB_IDS directly. A page with no matching id
				// would throw here.
				tabGroup.check(TAB_IDS[position]);
			}
		});
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A linear scan maps the checked id back to its page index. An id not in TAB_IDS
				// leaves the page unchanged.
				for (int i = 0; i < TAB_IDS.length; i++) {
					if (TAB_IDS[i] == checkedId) {
						mPager.setCurrentItem(i);
					}
				}
			}
		});
		// Both listeners are set before this check, so checking tab 0 also moves the pager to page
		// 0 through onCheckedChanged.
		tabGroup.check(TAB_IDS[0]);
		// HomeActivity passes the unread order-chat count; the chats are on the page of orders in
		// progress.
		if (getIntent().getIntExtra("chatMsgNum", 0) > 0) {
			// Moving to index 2 fires onPageSelected, which checks TAB_IDS[2], so the tab row
			// follows the page.
			mPager.setCurrentItem(2);
		}
	}

	/**
	 * 切换到指定订单页
	 */
	public static void mPagerSetCurrentItem(int item) {
		// Acts on whichever instance last ran onCreate. mPager stays null, and this call throws,
		// until an OrderActivity has been created.
		mPager.setCurrentItem(item);
	}
}
