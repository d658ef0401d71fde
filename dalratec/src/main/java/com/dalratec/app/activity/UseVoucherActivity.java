/*
 * Lists the user's vouchers and sends a chosen voucher total back to PaymentActivity. initView
 * shows a loading dialog and runs loadingThread, which fetches vouchers for the cached user id
 * into mDataArrays. listRefreshHandler then binds a new UseVoucherAdapter on the main thread, or
 * shows the empty-state text when there are none, and dismisses the dialog. changeTotalText stores
 * the total that the submit button passes on as the "total" extra; the back button and the back
 * key reopen PaymentActivity without it.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.adapter.UseVoucherAdapter;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.common.ui.listview.XListView;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.Voucher;
import com.dalratec.app.global.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @Title:代金券选择
 * @Description:代金券选择
 * @Fuction List:
 * 					1.onCreate:     对界面按钮等的初始化
 * 					2.findViewById: 对控件的初始化
 * 					3.initView:     对控件设置一些属性以及初始化数据
 */
public class UseVoucherActivity extends BaseActivity implements XListView.IXListViewListener{
	//所用到的对象及其变量
	private Button voucherBtnBack, useVoucherSubmitBtn;
	/**
	 * Written by loadingThread and read by listRefreshHandler once the 257 message arrives.
	 */
	private List<Voucher> mDataArrays = new ArrayList<Voucher>();
	private XListView listview;  
    private UseVoucherAdapter adapter = null;
	/**
	 * Time of the previous pull refresh; null until the first one, so the first label reads "刚刚".
	 */
	private Date lastDateTime;
	/**
	 * Stays null until changeTotalText runs; submit does nothing while it is null or 0.
	 */
	private Double total;
	private TextView tvNotInfo,useVoucherBottomTotalTv;
	private RelativeLayout useVoucherBottomRl;
	//加载等待对话框
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_voucher);		// 设置界面view
		//将此activity的引用加到AppManager里
		AppManager.getInstance().addActivity(this);
		//启动等待对象
		dialog = new LoadingDialog(this);
		// initial Component
		findViewById();
		//initial View
		initView();
	}

	/**
	 * findViewById:对控件的初始化
	 */
	@Override
	protected void findViewById() {
		voucherBtnBack = (Button)findViewById(R.id.use_voucher_btn_back);
		listview = (XListView) findViewById(R.id.use_voucher_list);
		tvNotInfo = (TextView) findViewById(R.id.use_voucher_not_info);
		useVoucherBottomRl = (RelativeLayout) findViewById(R.id.use_voucher_bottom_layout);
		useVoucherBottomTotalTv = (TextView) findViewById(R.id.use_voucher_bottom_total_tv);
		useVoucherSubmitBtn = (Button) findViewById(R.id.use_voucher_submit_btn);
	}

	/**
	 * initView: 对控件设置一些属性
	 */
	@Override
	protected void initView() {
		// Dismissed in listRefreshHandler, which gets message 257 from both the success and the
		// exception paths.
		dialog.show();
		//返回
		voucherBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reopens PaymentActivity with no bundle and closes this screen, so no voucher
				// total is passed back.
				openActivity(PaymentActivity.class);
				closeActivity();
			}
			
		});
		//代金券的加载
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
        // create executor for processing tasks asynchronously  
        ThreadPool pool = new ThreadPool();  
        // start the thread  
        pool.submit(loadingThread);
        tvNotInfo.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}
		});
        //提交结算
        useVoucherSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//如果代金券金额不为空并且不等于0
				if(total != null && total != 0){
					Bundle pBundle = new Bundle();
					// A total of 20.0 arrives in PaymentActivity as the double extra "total" =
					// 20.0.
					pBundle.putDouble("total", total);
					openActivity(PaymentActivity.class,pBundle);
					closeActivity();
				}
			}
		});
	}

	/**
	 * 拦截手机后退键，返回支付界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			openActivity(PaymentActivity.class);
			closeActivity();
			// Consuming the key stops the default back handling, so PaymentActivity is always
			// reopened first.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * changeTotalText:显示结算总金额
	 * @param total : 总金额
	 */
	public void changeTotalText(Double total){
		// Concatenating a Double keeps its decimal, so 15 shows as "使用代金券：15.0元".
		useVoucherBottomTotalTv.setText("使用代金券："+total+"元");
		this.total = total;
	}
	
    // 加载用线程
    private Thread loadingThread = new Thread(new Runnable() {
		@Override
		public void run() { 
			try {
				// create service
				UserBiz userBiz = new UserBizImpl();
				// 取出缓存中的id
				MUserinfo muf = CommonTools.getMUserinfo(getApplicationContext());
				Map<String, Object> map = userBiz.findMyVoucher(muf.getId());
				
				// 解析result
				Integer totalcount = (Integer) map.get("totalCount");
				// 总条数
				if (totalcount != null && totalcount > 0) {
					@SuppressWarnings("unchecked")
					List<Voucher> voucher_list = (List<Voucher>) map.get("Voucher_list");
					// A fresh list on each load replaces earlier results instead of adding to
					// them.
					mDataArrays = new ArrayList<Voucher>();
					mDataArrays.addAll(voucher_list);
					for (int i = 0; i < mDataArrays.size(); i++) {
						Voucher bill = mDataArrays.get(i);
						bill.getStatus();
					}
				}
				// 发送刷新页面的信号
				Message msg = new Message();
				msg.what = 257;
				listRefreshHandler.sendMessage(msg);
			} catch (Exception e) {
				// Even after a failure message 257 is sent, so the dialog closes and the view is
				// built from the current mDataArrays.
				listRefreshHandler.sendEmptyMessage(257);
				CommonTools.sendException(e, UseVoucherActivity.this, false);
			}
		}
	});
	
	// listview刷新Handler
	private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		//有数据返回时候回到主线程进行的操作
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257: //刷新界面
				if(mDataArrays != null && mDataArrays.size() > 0){
					// 实例化，并且传入数据
					adapter = new UseVoucherAdapter(UseVoucherActivity.this, mDataArrays);
					listview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}else{
					// With no vouchers the bottom bar and list are hidden and the empty text
					// shown; nothing in this class makes them visible again.
					useVoucherBottomRl.setVisibility(View.GONE);
					listview.setVisibility(View.GONE);
					tvNotInfo.setVisibility(View.VISIBLE);
				}
				dialog.dismiss();
				break;
			}
			return false; 
		}
	});


    /**
     * 刷新
     */
	@Override
	public void onRefresh() {
	    // Reruns the same loader; onLoad runs right away, so the refresh indicator stops before
	    // the new data arrives.
	    new ThreadPool().submit(loadingThread); //加载数据   
		//刷新完成
		onLoad();
	}

	//不支持加载更多
	@Override
	public void onLoadMore() {}

    /**
     * 设置刷新时间
     */
	private void onLoad() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		listview.stopRefresh();
        listview.stopLoadMore();
		// The label shows the time of the previous refresh, formatted like "03-15 14:20", and then
		// the current time is stored for the next one.
		if (lastDateTime == null) {
  			listview.setRefreshTime("刚刚");
		} else {
			listview.setRefreshTime(sdf.format(lastDateTime));
		}
		lastDateTime = new Date();
	}
	
}
