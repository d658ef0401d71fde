/*
 * Lists the current user's orders, fetched with status argument 3; tapping one loads that order's
 * chat history before ChatActivity opens for it. init shows a dialog and submits obligationThread,
 * whose message 0x101 makes listRefreshHandler rebuild the adapter or show the empty-state text.
 * An item click copies the order's pid, proName, odid and osn into fields and submits
 * loadMsgThread. That worker converts the history and stores it in the GlobalApplication.
 * loadMsgHandler then starts ChatActivity with those four fields as extras.
 */
package com.dalratec.app.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.ChatActivity;
import com.dalratec.app.adapter.ChatMsgViewAdapter;
import com.dalratec.app.adapter.ObligationAdapter;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.common.ui.listview.XListView;
import com.dalratec.app.entity.ChatMsgEntity;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.OrderEntity;
import com.dalratec.app.global.GlobalApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ObligationFragment extends LazyFragment implements
		XListView.IXListViewListener {

	private boolean isPrepared;

	private View view;
	private XListView listview;
	private TextView tvNotOrderInfo;

	private LoadingDialog dialog;

	private ObligationAdapter mAdapter;
	private List<OrderEntity> mDataArrays = new ArrayList<OrderEntity>();
	private Date lastDateTime;

	/**
	 * Written by the item click listener and read later by loadMsgThread (odid) and loadMsgHandler
	 * (all four), so they describe the most recently tapped order.
	 */
	private int pid;
	private String proName;
	private int odid;
	private String osn;

	/**
	 * Assigned in init; loadMsgThread relies on it, which holds because the click listener that
	 * starts that thread is registered only in init.
	 */
	private GlobalApplication application;
	/**
	 * Rebuilt by each loadMsgThread run and then passed to application.setChatList.
	 */
	private List<ChatMsgEntity> list;

	@Override
	protected void lazyLoad() {
		// Every resume while visible reruns init, creating a new dialog and fetching again.
		if (!isPrepared || !isVisible) {
			return;
		}
		init();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		view = inflater.inflate(R.layout.fragment_obligation, container, false);
		listview = (XListView) view.findViewById(R.id.fragment_obligation_list);
		tvNotOrderInfo = (TextView) view
				.findViewById(R.id.fragment_obligation_not_order_info);

		return view;
	}

	private void init() {
		application = (GlobalApplication) getActivity().getApplicationContext();

		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);

		dialog = new LoadingDialog(getActivity());
		dialog.show();

		ThreadPool threadPool = new ThreadPool();
		threadPool.submit(obligationThread);

		tvNotOrderInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				new ThreadPool().submit(obligationThread);
				return false;
			}
		});

		listview.setRefreshTime("刚刚");

		// 列表点击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int postion, long index) {
				// Reuses the dialog created in init; loadMsgHandler dismisses it once the history
				// has been handled.
				dialog.show();

				// Positions are offset by one: list position 1 reads mDataArrays index 0.
				OrderEntity oe = mDataArrays.get(postion - 1);
				pid = oe.getPid();
				proName = oe.getProName();
				odid = oe.getOdid();
				osn = oe.getOsn();

				ThreadPool threadPool = new ThreadPool();
				threadPool.submit(loadMsgThread);
			}
		});
	}

	// 待付款
	private Thread obligationThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				Context context = getActivity().getApplicationContext();
				MUserinfo userinfo = CommonTools.getMUserinfo(context);
				UserBiz biz = new UserBizImpl();
				// Same worker as the other order lists except that 3 is passed as the status
				// argument.
				Map<String, Object> resultMap = biz.findOdlistByUid(
						userinfo.getId(), 3, context);
				List<OrderEntity> orderList = (List<OrderEntity>) resultMap
						.get("orderList");

				// Replaced before the message is posted; the click listener indexes into whichever
				// list is current at click time.
				mDataArrays = new ArrayList<OrderEntity>();
				if (orderList != null && orderList.size() > 0) {
					mDataArrays.addAll(orderList);
				}

				Message message = new Message();
				message.what = 0x101;
				listRefreshHandler.sendMessage(message);
			} catch (Exception e) {
				// Failures still post 0x101 so the dialog closes; the list then shows whatever
				// mDataArrays held.
				listRefreshHandler.sendEmptyMessage(0x101);
				CommonTools.sendException(e, null, false);
			}
		}
	});

	// 刷新订单列表
	private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x101:
				// Each successful load creates a fresh ObligationAdapter over mDataArrays; an
				// empty result swaps the list for the empty-state text.
				if (mDataArrays != null && mDataArrays.size() > 0) {
					mAdapter = new ObligationAdapter(view.getContext(),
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

	/**
	 * The header shows "刚刚" on the first refresh and the previous refresh time, formatted "MM-dd
	 * HH:mm", afterwards; the current time is stored last for the next call.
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
		threadPool.submit(obligationThread);
		// The refresh indicator stops right after submit returns, not when the fetch completes.
		onLoad();
	}

	@Override
	public void onLoadMore() {

	}

	// 载入聊天记录
	private Thread loadMsgThread = new Thread(new Runnable() {
		@Override
		public void run() {
			Context context = getActivity().getApplicationContext();

			list = new ArrayList<ChatMsgEntity>();
			MUserinfo userinfo = CommonTools.getMUserinfo(context);
			UserBiz userBiz = new UserBizImpl();
			ChatMsgEntity entity = new ChatMsgEntity();
			Bitmap bitmap;
			// Sent with the count of messages already held in the collection of
			// ChatMsgViewAdapter.getInstance(context) as the second argument.
			int pageSize = 10;
			try {
				Map<String, Object> map = userBiz.loadHistoryO(odid,
						ChatMsgViewAdapter.getInstance(context).getColl()
								.size(), pageSize);
				List<ChatMsgEntity> cmeList = (List<ChatMsgEntity>) map
						.get("cmeList");

				if (cmeList != null && cmeList.size() > 0) {
					for (int i = 0; i < cmeList.size(); i++) {
						// Each server entry is copied into a new ChatMsgEntity; date, name,
						// message type, isComMeg and sender key are copied directly, and the text
						// is rewritten per type below.
						entity = new ChatMsgEntity();
						entity.setDate(cmeList.get(i).getDate());
						entity.setName(cmeList.get(i).getName());
						entity.setMsgType(cmeList.get(i).getMsgType());
						entity.setComMeg(cmeList.get(i).isComMeg());
						entity.setSenderKey(cmeList.get(i).getSenderKey());
						// Example for type 2: if getImagePath returned "/img/" and the file name
						// were "a.jpg", the text becomes "/img/a.jpg"; type 1 likewise prefixes
						// the voice path and also copies time; any other type gets no text.
						switch (cmeList.get(i).getMsgType()) {
						case 0: // 文字
							entity.setText(cmeList.get(i).getText());
							break;
						case 1: // 音频
							entity.setText(CommonTools.getVoicePath(context)
									+ cmeList.get(i).getText());
							entity.setTime(cmeList.get(i).getTime());
							break;
						case 2: // 图片
							String filePath = CommonTools.getImagePath(context)
									+ cmeList.get(i).getFileName();
							entity.setText(filePath);
							entity.setFileName(cmeList.get(i).getFileName());
							entity.setFileDir(cmeList.get(i).getFileDir());
							break;
						default:
							break;
						}

						entity.setClosePro(true);

						// The current user's head bitmap is fetched once per message and attached
						// only to entries whose isComMeg is false.
						bitmap = userBiz.getUserHead(context,
								userinfo.getId());
						if (entity.isComMeg() == false) {
							entity.setHead(bitmap);
						}

						list.add(entity);
					}
				}
				// Handed over also when empty, so no other order's history is kept.
				application.setChatList(list);
			} catch (Exception e) {
				CommonTools.sendException(e, null, false);
			}

			// Sent after both success and failure, so ChatActivity opens even when loading the
			// history threw.
			Message message = new Message();
			message.what = 0x101; // 正常
			loadMsgHandler.sendMessage(message);
		}
	});

	// 跳转聊天界面
	private Handler loadMsgHandler = new Handler(new Handler.Callback() {
		// The history is not put in the intent; it was stored in GlobalApplication by
		// loadMsgThread, and only the four order fields travel as extras.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x101:
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), ChatActivity.class);
				intent.putExtra("pid", pid);
				intent.putExtra("proName", proName);
				intent.putExtra("odid", odid);
				intent.putExtra("osn", osn);
				startActivity(intent);
				break;
			default:
				break;
			}

			// Closes the dialog shown by the item click, whatever the message code.
			dialog.dismiss();
			return false;
		}
	});

}
