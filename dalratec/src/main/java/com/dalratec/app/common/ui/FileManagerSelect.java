/*
 * Lets the user browse device folders and uploads the tapped file as an attachment of the work
 * order whose id arrives in the "odid" extra. initView starts at the external storage root when it
 * is mounted, and otherwise at the app's private files folder. showDir rebuilds the shown names
 * and the files list side by side, so one row position points to the same File in both. Tapping a
 * file stores it in selectedFile, shows the loading dialog and runs uploadRunnable on a new
 * thread. The runnable posts the result to uploadHandler, which dismisses the dialog and either
 * hands back the path with RESULT_OK and calls closeActivity, or shows a failure toast.
 */
package com.dalratec.app.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.global.AppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择工单附件并上传：浏览文件夹，点文件即上传到该工单
 */
public class FileManagerSelect extends BaseActivity {

	/** 上级目录 */
	private static final String PARENT = "..";
	/** 工单附件由客户上传 */
	private static final int ANYWHERE_CLIENT = 1;

	private TextView pathTv;									// 当前路径
	private ListView fileListView;								// 文件列表
	private LoadingDialog dialog;								// 加载窗口

	private int odid;											// 工单ID
	private File selectedFile;									// 选中的文件
	/**
	 * Index-aligned with the adapter's name list; showDir replaces it with a new list instead of
	 * clearing it.
	 */
	private List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager_select);
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		pathTv = (TextView) findViewById(R.id.file_select_path);
		fileListView = (ListView) findViewById(R.id.file_select_list);
	}

	@Override
	protected void initView() {
		// A missing extra gives 0, and that 0 is then sent as the order id.
		odid = getIntent().getIntExtra("odid", 0);
		dialog = new LoadingDialog(this);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showDir(Environment.getExternalStorageDirectory());
		} else {
			showDir(getFilesDir());
		}
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes files directly because showDir adds Files and names in the
				// same order; when a parent exists, row 0 is the ".." entry.
				File file = files.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					selectedFile = file;
					dialog.show();
					new Thread(uploadRunnable).start();
				}
			}
		});
	}

	/**
	 * 列出目录：先是上级目录，再是按名排列的文件夹和文件
	 */
	private void showDir(File dir) {
		pathTv.setText(dir.getAbsolutePath());
		files = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		// A root folder has no parent, so no ".." row is added; at "/" the first row is the first
		// child.
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add(PARENT);
		}
		// listFiles is null when the folder cannot be read; it then shows as empty.
		File[] children = dir.listFiles();
		if (children != null) {
			// File.compareTo orders by pathname, so folders and files are mixed together in name
			// order rather than grouped.
			Arrays.sort(children);
			for (File child : children) {
				files.add(child);
				// A trailing "/" is the only sign in the list that a row is a folder.
				names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
			}
		}
		fileListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	/**
	 * 上传选中的文件
	 */
	private Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			// Stays false if uploadFile throws, so the handler then shows the failure toast.
			boolean isSuccess = false;
			try {
				UserBiz biz = new UserBizImpl();
				isSuccess = biz.uploadFile(selectedFile, odid, ANYWHERE_CLIENT);
			} catch (Exception e) {
				// The exception is reported, and a result message is still sent so the dialog gets
				// dismissed.
				CommonTools.sendException(e, FileManagerSelect.this, false);
			}
			Message message = new Message();
			Bundle data = new Bundle();
			data.putBoolean("success", isSuccess);
			message.setData(data);
			// Must match the case in uploadHandler; any other value would leave the dialog
			// showing.
			message.what = 0x0101;
			// The handler was built while the activity was constructed on the main thread, so
			// handleMessage runs where views may be touched.
			uploadHandler.sendMessage(message);
		}
	};

	/**
	 * 上传结果：成功则把文件路径交回 FileManageActivity
	 */
	private Handler uploadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x0101:
				dialog.dismiss();
				if (msg.getData().getBoolean("success")) {
					Intent intent = new Intent();
					// The caller receives the uploaded file's absolute path under the extra
					// "file".
					intent.putExtra("file", selectedFile.getAbsolutePath());
					setResult(RESULT_OK, intent);
					closeActivity();
				} else {
					CommonTools.showShortToast(FileManagerSelect.this, "文件上传失败");
				}
				break;
			}
			// Returning false lets Handler also run its own handleMessage, which does nothing by
			// default.
			return false;
		}
	});
}
