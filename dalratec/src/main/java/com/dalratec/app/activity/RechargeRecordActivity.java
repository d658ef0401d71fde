/*
 * Lists the current user's recharge records in a pull-to-refresh XListView. initView shows the
 * loading dialog, wires the back button and submits loadingThread to a ThreadPool. That worker
 * fetches records for the user's id, fills mDataArrays and sends message 257 to
 * listRefreshHandler. The handler then either sets a new adapter or shows the empty notice, and
 * dismisses the dialog. Leaving by the back button or by any key press sets the application's web
 * view type to "USER_ACTIVITY".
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
import com.dalratec.app.adapter.RechargeRecordAdapter;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.common.ui.listview.XListView;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.OrderEntity;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 充值记录页面
 */
public class RechargeRecordActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * 适配器
	 */
	private RechargeRecordAdapter adapter;
	/**
	 * Assigned only when the user leaves the screen, to set the web view type.
	 */
	private GlobalApplication application;
	/**
	 * 订单记录数据
	 */
	private List<OrderEntity> mDataArrays = new ArrayList<OrderEntity>();
	/**
	 * 返回按钮
	 */
	private Button rechargeRecordBtnBack;
	/**
	 * 显示列表
	 */
	private XListView listview;
	/**
	 * 提示暂无数据
	 */
	private TextView tvNotInfo;
   /**
    * 记录刷新时间
    */
   private Date lastDateTime;
   /**
    * 加载进度条
    */
	private LoadingDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_recharge_record);
         AppManager.getInstance().addActivity(this);
         // Created before initView, because initView shows it straight away.
         dialog = new LoadingDialog(RechargeRecordActivity.this);
         findViewById();
 	     initView(); 
     }
	@Override
	protected void findViewById() {
  	    this.rechargeRecordBtnBack = (Button) findViewById(R.id.recharge_record_btn_back);
  	    this.listview =(XListView) findViewById(R.id.recharge_record_list);
  	    this.tvNotInfo = (TextView) findViewById(R.id.recharge_record_not_info);
	}
	
    @Override
 	protected void initView() {
 		dialog.show();
    	//返回事件
        this.rechargeRecordBtnBack.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
				application = (GlobalApplication)getApplicationContext();
				application.setWebViewType("USER_ACTIVITY");
 				closeActivity();
 			}
 		});
        
        //开通上拉加载
        this.listview.setPullLoadEnable(true);
        this.listview.setXListViewListener(this);
		new ThreadPool().submit(loadingThread);
		// Returning false leaves touches on the empty notice unconsumed.
		this.tvNotInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}
    
    /**
     * Runs for every key, not only back, before default handling continues.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	application = (GlobalApplication)getApplicationContext();
		application.setWebViewType("USER_ACTIVITY");
    	return super.onKeyDown(keyCode,event);
    }
    
	/**
	 * The same Runnable object is submitted again on each pull-to-refresh.
	 */
	private Thread loadingThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// 根据userId查询充值明细
				MUserinfo user = CommonTools.getMUserinfo(RechargeRecordActivity.this.getApplicationContext());
				UserBiz biz = new UserBizImpl();
				Map<String, Object> rtn = biz.findRechargeLogList(user.getId());
				// A null or zero totalCount leaves mDataArrays unchanged, so a first load with no
				// records keeps the empty list and the handler shows tvNotInfo.
				Integer count = (Integer)rtn.get("totalCount");
				if (count != null && count > 0) {
					List<OrderEntity> orderList = (List<OrderEntity>) rtn.get("orderList");
					// A fresh list is built on each load so a refresh replaces the rows instead of
					// appending duplicates.
					mDataArrays = new ArrayList<OrderEntity>();
					mDataArrays.addAll(orderList);  
				}
				//更新
				Message msg = new Message();
				msg.what = 257;
				listRefreshHandler.sendMessage(msg);
			} catch (Exception e) {
				// Failures still send 257, so the dialog is dismissed and the empty notice appears
				// when no data exists.
				listRefreshHandler.sendEmptyMessage(257);
				CommonTools.sendException(e, RechargeRecordActivity.this, false);
			}
		}
	});
    /**
	 * 更新主页面的handler
	 */
	private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 257:
					if (mDataArrays != null && mDataArrays.size() > 0) {
						// A new adapter is built on each update from the current mDataArrays.
						adapter = new RechargeRecordAdapter(RechargeRecordActivity.this.getApplicationContext(),mDataArrays);
						listview.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						tvNotInfo.setVisibility(View.VISIBLE);
					}
					dialog.dismiss();
					break;
				default:
				break;
			}
			// Returning false lets the Handler pass the message on to its own handleMessage as
			// well.
			return false;
		}
	});
	

	/**
	 * 停止刷新
	 */
	private void onLoad() {
		// 设置时间格式
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm",Locale.getDefault());
		// Ends both header and footer indicators. The label shows the time of the previous
		// refresh: "刚刚" on the first call, later the earlier time in month-day hour:minute form.
		listview.stopRefresh();
		listview.stopLoadMore();
		// 设置刷新时间
		if (lastDateTime == null) {
			listview.setRefreshTime("刚刚");
		} else {
			listview.setRefreshTime(sdf.format(lastDateTime));
		}
		lastDateTime = new Date();
	}

	@Override
	public void onRefresh() {
        // 刷新
        new ThreadPool().submit(loadingThread);
        // 刷新时间
		onLoad();
	}

	@Override
	public void onLoadMore() {}
}
