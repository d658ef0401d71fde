/*
 * Shows the attachments of one work order, whose id comes from the "odid" intent extra, in two
 * switchable lists: data attachments and delivery attachments. Each list has its own loader
 * runnable, run through ThreadPool. The loader fetches files with OrderBiz into a shared field,
 * then posts message 257 to a main-thread handler that builds the adapter and picks which list, or
 * the shared empty text, is visible. The data list loads on start, on its tab and on
 * pull-to-refresh; the delivery list loads only when its tab is tapped. The upload button opens
 * FileManagerSelect, and the chosen folder comes back in onActivityResult.
 */
package com.dalratec.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.adapter.FileListAdapter;
import com.dalratec.app.biz.OrderBiz;
import com.dalratec.app.biz.OrderBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.FileManagerSelect;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.common.ui.listview.XListView;
import com.dalratec.app.entity.FileEntity;
import com.dalratec.app.global.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 工单附件管理
 */
public class FileManageActivity extends BaseActivity implements XListView.IXListViewListener {
	
	private XListView dataListView;								// 数据附件ListView
	private XListView deliveryListView;							// 交付附件ListView
	private TextView uploadBtn;									// 上传按钮
	private TextView fileDataTv;								// 数据附件
	private TextView fileDeliveryTv;							// 交付附件
	private FileListAdapter dataAdapter;						// 数据附件适配器
	private FileListAdapter deliveryAdapter;					// 交付附件适配器
	
	private LoadingDialog dialog;								// 加载窗口
	/**
	 * Filled by loadingDataThread off the main thread and read by loadingDataHandler after message
	 * 257; each load with files swaps in a new list instead of editing the one an adapter already
	 * holds.
	 */
	private List<FileEntity> mDataArrays = new ArrayList<FileEntity>();
	private List<FileEntity> mDeliveryArrays = new ArrayList<FileEntity>();
	
	private Button backBtn;										// 返回按钮
	/**
	 * Shared empty-state text for both lists: either handler shows it and hides both lists when
	 * its own list is empty.
	 */
	private TextView fileDeliveryNotTv;							// 空

	/**
	 * Used as the request code for FileManagerSelect; onActivityResult matches it against
	 * requestCode, not resultCode.
	 */
	public static final int FILE_RESULT_CODE=1;
	private int odid;											// 工单ID
	/**
	 * Null until the first refresh; onLoad shows the previous value, then overwrites it with the
	 * current time.
	 */
	private Date lastDateTime;									// 最后一次获取新的页面时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manage);
		// 将此Activity添加到AppManager的Activity集合中
		AppManager.getInstance().addActivity(this);
		
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		dataListView = (XListView) findViewById(R.id.file_data_list);
		deliveryListView = (XListView) findViewById(R.id.file_delivery_list);
		uploadBtn = (TextView) findViewById(R.id.file_top_upload_btn);
		backBtn = (Button) findViewById(R.id.file_top_btn_back);
		fileDeliveryNotTv = (TextView) findViewById(R.id.file_delivery_not_tv);
		fileDataTv = (TextView) findViewById(R.id.file_data_tv);
		fileDeliveryTv = (TextView) findViewById(R.id.file_delivery_tv);
		
	}

	@Override
	protected void initView() {
		dialog = new LoadingDialog(this);
		// Defaults to 0 when the extra is absent; the same id goes to both loaders, both adapters
		// and FileManagerSelect.
		odid = this.getIntent().getIntExtra("odid", 0);
		
		// Only the data list gets pull-to-refresh and load-more listeners; the delivery list has
		// neither.
		dataListView.setPullLoadEnable(true);
		dataListView.setXListViewListener(this);
		// The first load fills only the data list; the delivery list stays empty until its tab is
		// tapped.
		new ThreadPool().submit(loadingDataThread);

		// 上传文件
		uploadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(FileManageActivity.this, FileManagerSelect.class);
				intent.putExtra("odid", odid);
				 startActivityForResult(intent, FILE_RESULT_CODE); 
			}
		});
		// 关闭页面
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		fileDataTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tapped tab gets the gray background and the other tab white, and its list is
				// fetched again from the server on every tap.
				fileDataTv.setBackgroundResource(R.color.gray_border);
				fileDeliveryTv.setBackgroundResource(R.color.white);
				new ThreadPool().submit(loadingDataThread);
			}
		});
		fileDeliveryTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fileDataTv.setBackgroundResource(R.color.white);
				fileDeliveryTv.setBackgroundResource(R.color.gray_border);
				
				new ThreadPool().submit(loadingDeliveryThread);
				
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
			// resultCode is not checked, so any returned intent with extras shows the toast with
			// the "file" string.
			if (FILE_RESULT_CODE == requestCode  && data != null) {
				Bundle bundle = data.getExtras();
				if(bundle != null) {
					CommonTools.showLongToast(FileManageActivity.this, "选择文件夹为：" + bundle.getString("file"));
				}
				
			}
		
	}
	
	/**
	 * 加载数据附件目录
	 */
	private Thread loadingDataThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				OrderBiz orderBiz = new OrderBizImpl();
				Map<String, Object> resultMap = orderBiz.findAllOAttribute(odid, FileManageActivity.this.getApplicationContext());
				Integer totalCount = (Integer) resultMap.get("totalCount");
				// With a missing or zero count, mDataArrays keeps its last contents, so the
				// handler still shows the earlier files; a positive count with no "fileList"
				// throws in addAll and goes to the catch.
				if (null != totalCount && totalCount.intValue() > 0) {
					List<FileEntity> orderList = (List<FileEntity>) resultMap.get("fileList");
						mDataArrays = new ArrayList<FileEntity>();
						mDataArrays.addAll(orderList);
				}

				// The message is sent for any count, so the handler, not the loader, chooses
				// between the list and the empty text.
				Message message = new Message();
				message.what = 257;		// 工单获取成功
				loadingDataHandler.sendMessage(message);				// 向Handler发送消息
			} catch (Exception e) {
				// On failure no message is sent, so the handler does not run and the screen keeps
				// its current state.
				CommonTools.sendException(e, FileManageActivity.this, false);
			}
		}
	});
	
	/**
	 * 加载交付附件目录
	 */
	private Thread loadingDeliveryThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				OrderBiz orderBiz = new OrderBizImpl();
				Map<String, Object> resultMap = orderBiz.findFinalAttribute(odid, FileManageActivity.this.getApplicationContext());
				Integer totalCount = (Integer) resultMap.get("totalCount");
				// Same rule as the data loader: without a positive count, mDeliveryArrays keeps
				// its previous contents.
				if (null != totalCount && totalCount.intValue() > 0) {
					List<FileEntity> orderList = (List<FileEntity>) resultMap.get("fileList");
					mDeliveryArrays = new ArrayList<FileEntity>();
					mDeliveryArrays.addAll(orderList);
				}

				Message message = new Message();
				message.what = 257;		// 工单获取成功
				loadingDeliveryHandler.sendMessage(message);				// 向Handler发送消息
			} catch (Exception e) {
				CommonTools.sendException(e, FileManageActivity.this, false);
			}
		}
	});
	
	/**
	 * 加载数据附件目录的handler
	 */
	private Handler loadingDataHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				if (null != mDataArrays && mDataArrays.size() > 0) {
					// A new adapter is built on every load because the loader replaces mDataArrays
					// with a new list object, which the old adapter would not see.
					dataAdapter = new FileListAdapter(FileManageActivity.this.getApplicationContext(), mDataArrays, odid);
					dataListView.setAdapter(dataAdapter);
					dataAdapter.notifyDataSetChanged();
					dialog.dismiss();
					fileDeliveryNotTv.setVisibility(View.GONE);
					deliveryListView.setVisibility(View.GONE);
					dataListView.setVisibility(View.VISIBLE);
				} else {
					fileDeliveryNotTv.setVisibility(View.VISIBLE);
					dataListView.setVisibility(View.GONE);
					deliveryListView.setVisibility(View.GONE);
				}
			}
			// Returning false lets the Handler also call its own handleMessage, which adds nothing
			// here.
			return false;
		}
	});

	/**
	 * 加载交付附件目录的handler
	 */
	private Handler loadingDeliveryHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				// Mirrors the data handler but shows deliveryListView; each handler hides the
				// other list, so only one list is visible at a time.
				if (null != mDeliveryArrays && mDeliveryArrays.size() > 0) {
					deliveryAdapter = new FileListAdapter(FileManageActivity.this.getApplicationContext(), mDeliveryArrays, odid);
					deliveryListView.setAdapter(deliveryAdapter);
					deliveryAdapter.notifyDataSetChanged();
					dialog.dismiss();
					fileDeliveryNotTv.setVisibility(View.GONE);
					dataListView.setVisibility(View.GONE);
					deliveryListView.setVisibility(View.VISIBLE);
				} else {
					fileDeliveryNotTv.setVisibility(View.VISIBLE);
					dataListView.setVisibility(View.GONE);
					deliveryListView.setVisibility(View.GONE);
				}
			}
			return false;
		}
	});
	
	/**
	 * 设置数据获取的时间
	 */
	private void onLoad() {
		// Formats as month-day hour:minute in the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		dataListView.stopRefresh();
		dataListView.stopLoadMore();
		// The first refresh shows "刚刚"; later ones show when the previous refresh ran, because the
		// new time is stored only after the label is set.
		if (null == lastDateTime) {
			dataListView.setRefreshTime("刚刚");
		} else {
			dataListView.setRefreshTime(sdf.format(lastDateTime));
		}
		lastDateTime = new Date();
	}
	
	@Override
	public void onRefresh() {
		// Only the data list has this listener, so only the data list reloads. onLoad runs at once
		// and does not wait for the load.
		new ThreadPool().submit(loadingDataThread);
		onLoad();
	}

	@Override
	public void onLoadMore() {}
}
