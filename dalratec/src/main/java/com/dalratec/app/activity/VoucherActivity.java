/*
 * Shows the logged-in user's vouchers in a pull-to-refresh XListView. initView shows a loading
 * dialog and submits loadingThread to a ThreadPool. The runnable fetches a map from findMyVoucher,
 * copies its Voucher_list into mDataArrays when totalCount is positive, and sends message 257 to
 * listRefreshHandler. The handler then builds a new VoucherAdapter or shows the empty-state text,
 * and dismisses the dialog. A pull-down repeats the same load through onRefresh, while loading
 * more does nothing.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.adapter.VoucherAdapter;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.common.ui.listview.XListView;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.Voucher;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VoucherActivity extends BaseActivity implements XListView.IXListViewListener {
	private Button voucherBtnBack; // 返回按钮
	private TextView tvNotInfo;
	private XListView listview;
	/**
	 * Written by the worker thread and read by listRefreshHandler; a load with a missing or zero
	 * totalCount keeps whatever the previous load left here.
	 */
	private List<Voucher> mDataArrays = new ArrayList<Voucher>();
	private VoucherAdapter adapter;
	private GlobalApplication application;
    /**
     * Time of the previous onLoad; it stays null until the first refresh, which is labelled "刚刚".
     */
    private Date lastDateTime = null;
    private LoadingDialog dialog;
	/**
	 * onCreate method
	 * 
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_voucher);
		AppManager.getInstance().addActivity(this);
		// Created before initView because initView shows it at once.
		dialog = new LoadingDialog(this);
		findViewById();
		initView();
	}

	/**
	 * 获取组件
	 * 
	 */
	@Override
	protected void findViewById() {
		voucherBtnBack = (Button) this.findViewById(R.id.voucher_btn_back);
		listview = (XListView) this.findViewById(R.id.voucher_list);
		tvNotInfo = (TextView) this.findViewById(R.id.voucher_not_info);
	}

	/**
	 * 重写按键事件
	 * 
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for any key code, not only back, before the default key handling.
		application = (GlobalApplication) getApplicationContext();
		application.setWebViewType("USER_ACTIVITY");
		return super.onKeyDown(keyCode, event);
	}
		
	@Override
	protected void initView() {
		dialog.show();
		voucherBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				application = (GlobalApplication) getApplicationContext();
				application.setWebViewType("USER_ACTIVITY");
				closeActivity();
			}
		});
		// 上拉加载设置
		listview.setPullLoadEnable(true);
		// Registers this activity so that the list calls onRefresh and onLoadMore.
		listview.setXListViewListener(this);
		
		// 加载列表
		ThreadPool threadPool = new ThreadPool();
		threadPool.submit(loadingThread);
		
		tvNotInfo.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves touches on the empty-state text unconsumed.
				return false;
			}
		});
	}
	
	/**
	 * XListView的下拉刷新与加载
	 * 
	 */
	private void onLoad() {
		// The label shows the previous refresh time, then the current time is stored; a pull at
		// 10:05 after one at 09:58 shows 09:58 with the MM-dd date.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		listview.stopRefresh();
		listview.stopLoadMore();
		if (lastDateTime == null) {
			listview.setRefreshTime("刚刚");
		} else {
			listview.setRefreshTime(sdf.format(lastDateTime));
		}
		lastDateTime = new Date();
	}
	
	/**
	 * 异步刷新
	 * 
	 */
	public void onRefresh() {
		ThreadPool threadPool = new ThreadPool();
		threadPool.submit(loadingThread);
		// Called right after the task is submitted, not when data arrives, so the refresh
		// indicator stops before the list updates.
		onLoad();
	}

	/**
	 * 加载更多
	 * 
	 */
	public void onLoadMore() {
	}
	
	/**
	 * Launch Thread
	 */
	private Thread loadingThread = new Thread(new Runnable() {
		public void run() {
			try {
				UserBiz userBiz = new UserBizImpl();
				MUserinfo muserinfo = CommonTools.getMUserinfo(getApplicationContext());
				Map<String, Object> vouchers = userBiz.findMyVoucher(muserinfo.getId());
				// The null check covers a map with no totalCount entry.
				Integer totalCount = (Integer) vouchers.get("totalCount");
				if(totalCount != null && totalCount >0){
					List<Voucher> voucherList = (List<Voucher>) vouchers.get("Voucher_list");
					mDataArrays = new ArrayList<Voucher>();
					mDataArrays.addAll(voucherList);
				}
				Message message = new Message();
				message.what = 257;
				listRefreshHandler.sendMessage(message);
			} catch (Exception e) {
				// On failure the handler still runs, so the dialog closes and the empty state
				// appears if no data was loaded.
				listRefreshHandler.sendEmptyMessage(257);
				CommonTools.sendException(e, VoucherActivity.this, false);
			}
		}
	});

	/**
	 * 刷新列表Handler
	 */
	private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				if(mDataArrays != null && mDataArrays.size() >0){
					// A fresh adapter is set on every successful load rather than updating the
					// existing one.
					adapter = new VoucherAdapter(getApplicationContext(),
							mDataArrays);
					listview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}else{
					tvNotInfo.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}
				dialog.dismiss();
				break;
			}
			return false;
		}
	});
}
