/*
 * Shows the current user's orders, fetched with status argument 1, in a pull-to-refresh list that
 * loads only once the fragment is resumed and visible. lazyLoad calls init, which shows a loading
 * dialog and submits inProcessedThread. That worker replaces mDataArrays and posts message 0x101
 * to listRefreshHandler. The handler either builds a new adapter or shows the empty-state text,
 * then dismisses the dialog. Pull-to-refresh and touching the empty-state text submit the same
 * worker again.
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
import com.dalratec.app.adapter.InProcessedAdapter;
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

public class InProcessedFragment extends LazyFragment implements
		XListView.IXListViewListener {

	/**
	 * Set only in onResume; together with the inherited isVisible flag it gates lazyLoad.
	 */
	private boolean isPrepared;

	private View view;
	private XListView listview;
	private TextView tvNotOrderInfo;

	private LoadingDialog dialog;

	private InProcessedAdapter mAdapter;
	private List<OrderEntity> mDataArrays = new ArrayList<OrderEntity>();
	/**
	 * Time of the previous pull-to-refresh; it stays null until the first one, which is why onLoad
	 * shows "刚刚" then.
	 */
	private Date lastDateTime;

	@Override
	protected void lazyLoad() {
		// Reached on every resume while visible, so each resume reruns init: a new dialog,
		// re-registered listeners and a fresh fetch.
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
		threadPool.submit(inProcessedThread);

		// Touching the empty-state text starts another fetch; returning false leaves the event
		// unconsumed.
		tvNotOrderInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				new ThreadPool().submit(inProcessedThread);
				return false;
			}
		});

		listview.setRefreshTime("刚刚");
	}

	// 进行中
	private Thread inProcessedThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// Runs off the main thread, and the order list is read from the result map under
				// the key "orderList".
				Context context = getActivity().getApplicationContext();
				MUserinfo userinfo = CommonTools.getMUserinfo(context);
				UserBiz biz = new UserBizImpl();
				Map<String, Object> resultMap = biz.findOdlistByUid(
						userinfo.getId(), 1, context);
				List<OrderEntity> orderList = (List<OrderEntity>) resultMap
						.get("orderList");

				// A fresh list is assigned before the message is sent, so the handler sees either
				// this fetch's orders or an empty list when orderList is null or empty.
				mDataArrays = new ArrayList<OrderEntity>();
				if (orderList != null && orderList.size() > 0) {
					mDataArrays.addAll(orderList);
				}

				Message message = new Message();
				message.what = 0x101;
				listRefreshHandler.sendMessage(message);
			} catch (Exception e) {
				listRefreshHandler.sendEmptyMessage(0x101);
				CommonTools.sendException(e, null, false);
			}
		}
	});

	// 刷新订单列表
	private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		// Runs on the looper of the thread that constructed the fragment, because the Handler was
		// created without an explicit Looper; any message code dismisses the dialog.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x101:
				// Each successful load creates a new adapter instead of updating the old one; an
				// empty result hides the list and shows the empty-state text.
				if (mDataArrays != null && mDataArrays.size() > 0) {
					mAdapter = new InProcessedAdapter(view.getContext(),
							mDataArrays);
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

	private void onLoad() {
		// Stops the header and footer indicators and labels the header with the previous refresh
		// time: the first call shows "刚刚", later calls show the preceding call's time as "MM-dd
		// HH:mm", and the current time is saved last for the next call.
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
		threadPool.submit(inProcessedThread);
		// onLoad runs as soon as submit returns, without waiting for listRefreshHandler, so the
		// refresh indicator stops before new data appears.
		onLoad();
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Returns null until a load has produced at least one order.
	 */
	public InProcessedAdapter getmAdapter() {
		return mAdapter;
	}

}
