/*
 * Shows the current user's orders, fetched with status argument 2, in a pull-to-refresh list
 * loaded lazily once the fragment is resumed and visible. init shows a loading dialog and submits
 * purchasedThread. That worker replaces mDataArrays and posts 0x101 to listRefreshHandler. The
 * handler builds a new adapter or shows the empty-state text, then dismisses the dialog.
 * Pull-to-refresh and touching the empty-state text rerun the same worker.
 */
package com.dalratec.app.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.adapter.PurchasedAdapter;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.common.ui.listview.XListView;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.OrderEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchasedFragment extends LazyFragment implements
		XListView.IXListViewListener {

	private boolean isPrepared;

	private View view;
	private XListView listview;
	private TextView tvNotOrderInfo;

	private LoadingDialog dialog;

	private PurchasedAdapter mAdapter;
	private List<OrderEntity> mDataArrays = new ArrayList<OrderEntity>();
	private Date lastDateTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void lazyLoad() {
		// Reached from every onResume while visible, so each resume repeats init with a new dialog
		// and a new fetch.
		if (!isPrepared || !isVisible) {
			return;
		}
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		/**
		 * 懒加载
		 */
		isPrepared = true;
		lazyLoad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the fragment_in_processed layout and its view ids, the same resources
		// InProcessedFragment uses.
		view = inflater.inflate(R.layout.fragment_in_processed, container,
				false);
		listview = (XListView) view.findViewById(R.id.fragment_in_processed_list);
		tvNotOrderInfo = (TextView) view.findViewById(R.id.fragment_in_processed_not_order_info);
		return view;
	}

	private void init() {
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);

		dialog = new LoadingDialog(getActivity());
		dialog.show();

		ThreadPool threadPool = new ThreadPool();
		threadPool.submit(purchasedThread);

		// Touching the empty-state text submits another fetch; returning false does not consume
		// the event.
		tvNotOrderInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				new ThreadPool().submit(purchasedThread);
				return false;
			}
		});

		listview.setRefreshTime("刚刚");
	}

	// 已完成
	private Thread purchasedThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				Context context = getActivity().getApplicationContext();
				MUserinfo userinfo = CommonTools
						.getMUserinfo(getActivity().getApplicationContext());
				UserBiz biz = new UserBizImpl();
				// Passing 2 as the status argument is the only thing that sets this worker apart
				// from the other order fragments.
				Map<String, Object> resultMap = biz.findOdlistByUid(
						userinfo.getId(), 2, context);
				List<OrderEntity> orderList = (List<OrderEntity>) resultMap
						.get("orderList");

				// A fresh list is assigned before the message is posted, so the handler sees this
				// fetch's orders, or an empty list when orderList is null or empty.
				mDataArrays = new ArrayList<OrderEntity>();
				if (orderList != null && orderList.size() > 0) {
					mDataArrays.addAll(orderList);
				}

				Message message = new Message();
				message.what = 0x101;
				listRefreshHandler.sendMessage(message);
			} catch (Exception e) {
				// On failure the handler still runs and dismisses the dialog, showing whatever
				// mDataArrays held when the exception was thrown.
				listRefreshHandler.sendEmptyMessage(0x101);
				CommonTools.sendException(e, null, false);
			}
		}
	});

	// 刷新订单列表
	private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		// Runs on the looper of the thread that constructed the fragment; every message dismisses
		// the dialog, whatever its code.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x101:
				// A new PurchasedAdapter is created on each non-empty load rather than refreshing
				// the existing one.
				if (mDataArrays != null && mDataArrays.size() > 0) {
					mAdapter = new PurchasedAdapter(view.getContext(), mDataArrays);
					listview.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();

					tvNotOrderInfo.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
				} else {
					tvNotOrderInfo.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
				}

				dialog.dismiss();
				break;
			default:
				break;
			}

			dialog.dismiss();
			return false;
		}
	});

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The first refresh labels the header "刚刚"; each later one shows the previous refresh time in
	 * "MM-dd HH:mm" form, and the current time is then stored.
	 */
	private void onLoad() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm",
				Locale.getDefault());
		listview.stopRefresh();
		listview.stopLoadMore();
		if (lastDateTime == null) {
			listview.setRefreshTime("刚刚");
		} else {
			listview.setRefreshTime(sdf.format(lastDateTime));
		}

		lastDateTime = new Date();
	}

	@Override
	public void onRefresh() {
		ThreadPool threadPool = new ThreadPool();
		threadPool.submit(purchasedThread);
		// Called right after submitting, so the refresh indicator stops without waiting for the
		// new data.
		onLoad();
	}

	@Override
	public void onLoadMore() {

	}

}
