/*
 * Shows the signed-in user's consumption records in a pull-to-refresh list. On start a loading
 * dialog is shown and loadingThread is submitted to a thread pool; it asks
 * UserBiz.findConsumeLogList for the stored user's records and copies them into mDataArrays. The
 * worker then sends code 257 to listRefreshHandler, which binds a fresh adapter when there are
 * rows or reveals the empty-state text, and hides the dialog. Pull-to-refresh reruns the same
 * task, and leaving by key or back button sets the application's web view type to "USER_ACTIVITY".
 */
package com.dalratec.app.activity;

import android.content.Context;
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
import com.dalratec.app.adapter.UserExpenseCalendarAdapter;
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
 * 用户消费记录界面
 * 
 */
public class ExpenseCalendarActivity extends BaseActivity implements XListView.IXListViewListener {

	private LoadingDialog dialog;
	private Button expenseCalendarBtnBack;// 返回
	private TextView tvNotInfo;//消费记录为空时界面显示
	
	private XListView listview;
	/**
	 * Replaced, not appended, on each load that returns rows; read by the handler on the UI
	 * thread.
	 */
	private List<OrderEntity> mDataArrays = new ArrayList<OrderEntity>();// 消费记录列表数据
	private UserExpenseCalendarAdapter adapter;
	/**
	 * Time of the previous refresh; null until the first one, which is then labelled as just now.
	 */
	private Date lastDateTime;// 刷新列表的刷新时间
	private GlobalApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expense_calendar);
		
		AppManager.getInstance().addActivity(this);
		dialog = new LoadingDialog(this);
		findViewById();
		initView();
	}
	
	@Override
	protected void findViewById() {
		expenseCalendarBtnBack = (Button) findViewById(R.id.expense_calendar_btn_back);
		listview = (XListView)findViewById(R.id.expense_calendar_list);
		tvNotInfo = (TextView) findViewById(R.id.expense_calendar_not_info);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for every key, not only Back, and sets the type before the default key handling.
		application = (GlobalApplication) this.getApplicationContext();
		application.setWebViewType("USER_ACTIVITY");
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void initView() {
		dialog.show();
		expenseCalendarBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				application = (GlobalApplication) ExpenseCalendarActivity.this.getApplicationContext();
				application.setWebViewType("USER_ACTIVITY");
				closeActivity();
			}
		});
		
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		// The same Thread object is handed to the pool on every load and runs there as a plain
		// task.
		new ThreadPool().submit(loadingThread);// 提交线程池，加载消费记录列表数据
		
		tvNotInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}
		});
	}
	
	/**
	 * 消费记录列表数据加载
	 */
	private Thread loadingThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				UserBiz biz = new UserBizImpl();
				Context context = ExpenseCalendarActivity.this.getApplicationContext();
				MUserinfo userinfo = CommonTools.getMUserinfo(context);
				Map<String, Object> map = biz.findConsumeLogList(userinfo.getId(),context);
				Integer totalCount = (Integer) map.get("totalCount");
				// A missing or zero totalCount leaves mDataArrays as it was, so a refresh that
				// returns nothing keeps the previous rows.
				if (totalCount != null && totalCount > 0) {
					List<OrderEntity> orderList = (List<OrderEntity>) map.get("orderList");
					
					mDataArrays = new ArrayList<OrderEntity>();
					mDataArrays.addAll(orderList);
				}
				Message message = new Message();
				message.what = 257;
				listRefreshHandler.sendMessage(message);
			} catch (Exception e) {
				// On any failure the handler is still told to finish, so the dialog is dismissed
				// and whatever data is held gets shown.
				listRefreshHandler.sendEmptyMessage(257);
			}
		}
	});
	
	/**
	 * 消费记录列表数据加载Handler
	 */
	private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 257:
					// A new adapter is built on each load rather than updating the old one; with
					// no rows only the empty text is made visible.
					if (mDataArrays != null && mDataArrays.size() > 0) {
						adapter = new UserExpenseCalendarAdapter(getApplicationContext(),mDataArrays);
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
			return false;
		}
	});
	
	private void onLoad() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		listview.stopRefresh();
		listview.stopLoadMore();
		// The first call labels the refresh as just now; later calls show the previous refresh
		// time in "MM-dd HH:mm" form, then record the current time.
		if (lastDateTime == null) {
			listview.setRefreshTime("刚刚");
		} else {
			listview.setRefreshTime(sdf.format(lastDateTime));
		}
		lastDateTime = new Date();
	}
	
	@Override
	public void onRefresh() {
		new ThreadPool().submit(loadingThread);
		// Runs right after submitting, so the pull indicator stops before the data has loaded.
		onLoad();
	}

	@Override
	public void onLoadMore() {
	}
}
