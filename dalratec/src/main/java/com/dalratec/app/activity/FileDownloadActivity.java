/*
 * Lets the user download one order attachment and then open it. initData reads the file id, name,
 * size, suffix and order id from the launching Intent and fills the icon, name and size views.
 * Tapping download swaps the button for a progress bar and runs fileDownloadThread on a thread
 * pool; the thread calls OrderBiz.downloadFileByID and posts the integer result with code 257.
 * fileDownloadHandler shows the view button for any result other than -1, restores the download
 * button on -1, and hides the progress bar either way.
 */
package com.dalratec.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.OrderBiz;
import com.dalratec.app.biz.OrderBizImpl;
import com.dalratec.app.common.AndroidFileUtil;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.global.AppManager;

/**
 * 文件下载界面
 * 
 */
public class FileDownloadActivity extends BaseActivity {

	private ImageView fileDownloadIcon;//文件类型图标
	private TextView fileDownloadName;//下载的文件名称
	private TextView fileDownloadSize;//下载的文件大小
	private Button fileDownloadBtn;//下载文件按钮
	private ProgressBar fileDownloadPb;//文件下载进度条
	private Button fileDownloadView;//查看文件按钮
	private Button fileDownloadBack;//关闭界面按钮
	
	private int id;//文件id
	private String filename;//文件名称
	private String filesize;//文件大小
	private String suffix;//文件后缀名
	private int odid;//订单id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_download);
		
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		fileDownloadIcon = (ImageView) findViewById(R.id.file_download_icon);
		fileDownloadName = (TextView) findViewById(R.id.file_download_name);
		fileDownloadSize = (TextView) findViewById(R.id.file_download_size);
		fileDownloadBtn = (Button) findViewById(R.id.file_download_btn);
		fileDownloadPb = (ProgressBar) findViewById(R.id.file_download_pb);
		fileDownloadView = (Button) findViewById(R.id.file_download_view);
		fileDownloadBack = (Button) findViewById(R.id.file_download_back);
	}
	
	/**
	 * 初始化页面显示参数
	 */
	private void initData(){
		Intent intent = getIntent();
		id = intent.getIntExtra("id", 0);
		filename = intent.getStringExtra("filename");
		filesize = intent.getStringExtra("filesize");
		suffix = intent.getStringExtra("suffix");
		odid = intent.getIntExtra("odid", 0);
		// The icon is set only when the suffix maps to a resource; otherwise the icon view is left
		// unchanged.
		if(suffix != null && !"".equals(suffix)){
			Integer icon = CommonTools.getFileIconByType(suffix);
			if(icon != null)
				fileDownloadIcon.setImageResource(CommonTools.getFileIconByType(suffix));
		}
		if(filename != null && !"".equals(filename)){
			// Shown as name plus suffix, the same string used for the download and for opening the
			// file.
			fileDownloadName.setText(filename+"."+suffix);
		}
		if(filesize != null && !"".equals(filesize)){
			int filesizek = Integer.parseInt(filesize);
			// filesize is parsed as a byte count and divided with integer arithmetic, e.g. "5000"
			// shows 4K.
			fileDownloadSize.setText("文件大小:"+filesizek/1024+"K");
			if(filesizek > 1024*1024){
				// Above 1,048,576 bytes the text is replaced with megabytes; the division is done
				// on ints before widening, so 3,500,000 shows 3.0M.
				double filesizem = filesizek/(1024*1024);
				fileDownloadSize.setText("文件大小:"+filesizem+"M");
			}
		}
	}
	
	@Override
	protected void initView() {
		initData();
		fileDownloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the progress bar shows, the button is hidden, so the download can't be
				// started again until the handler restores one of the buttons.
				fileDownloadBtn.setVisibility(View.GONE);
				fileDownloadPb.setVisibility(View.VISIBLE);
				
				new ThreadPool().submit(fileDownloadThread);
			}
		});
		
		
		fileDownloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the path from CommonTools.getFilePath plus name.suffix, matching the
				// name passed to downloadFileByID.
				String path = CommonTools.getFilePath(getApplicationContext()) + filename +"."+suffix;
				startActivity(AndroidFileUtil.openFile(path));
			}
		});
		
		
		fileDownloadBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
	}
	
	/**
	 * 文件下载的Thread
	 */
	private Thread fileDownloadThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				OrderBiz biz = new OrderBizImpl();
				// The handler treats -1 as failure; any other returned value counts as a finished
				// download.
				int result = biz.downloadFileByID(id, odid, filename+"."+suffix, FileDownloadActivity.this.getApplicationContext());
				Message message = new Message();
				Bundle data = new Bundle();
				data.putInt("result", result);
				message.setData(data);
				message.what = 257;
				fileDownloadHandler.sendMessage(message);
			}catch (Exception e) {
				CommonTools.sendException(e, FileDownloadActivity.this, false);
				// 下载失败，与返回-1时一样显示下载按钮
				Message message = new Message();
				Bundle data = new Bundle();
				data.putInt("result", -1);
				message.setData(data);
				message.what = 257;
				fileDownloadHandler.sendMessage(message);
			}
		}
	});
	
	/**
	 * 文件下载的Handler
	 */
	private Handler fileDownloadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
				case 257:
					int result = message.getData().getInt("result");
					// Exactly one of the two buttons becomes visible here, and the progress bar is
					// hidden in both cases.
					if(result != -1){
						fileDownloadView.setVisibility(View.VISIBLE);//文件下载完毕后，将查看按钮显示
					}else{
						fileDownloadBtn.setVisibility(View.VISIBLE);//文件下载失败，将下载按钮显示
					}
					fileDownloadPb.setVisibility(View.GONE);
					break;
				default:
					break;
			}
			return false;
		}
	});
}
