/*
 * Shows the files attached to one order as a pull-to-refresh list, where each row can download its
 * file or open it once it is downloaded. The order id and a type flag come from the fragment
 * arguments. initDatas fetches the list, refills mDatas in the HTTP callback and posts a SUCCESS,
 * EMPTY or FAIL code to loadHandler, which switches between the list, empty and loading views.
 * Each row's round button keeps its state in its progress value: 0 starts downloadFile, 50 marks a
 * running download and 100 opens the local copy. That copy is named filename plus dot plus
 * filetype inside FileUtils.getFilePath(context), and the same name is used for checking,
 * downloading and opening.
 */
package com.albedex.apps.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dd.CircularProgressButton;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.bean.FileAttribute;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.FileUtils;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.T;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 订单文件列表
 */
public class FileListFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {
	/** 列表数据 */
	private List<FileAttribute> mDatas = new ArrayList<FileAttribute>();
	/** 列表适配器 */
	private CommonAdapter<FileAttribute> mAdapter;
	/** 空列表界面 */
	@ViewInject(android.R.id.empty)
	private LinearLayout mEmptyLinearLayout;
	@ViewInject(R.id.file_list_lv)
	private ListView mListView;
	@ViewInject(R.id.file_list_srl)
	private SwipyRefreshLayout mSwipyRefreshLayout;
	@ViewInject(R.id.file_loadding_ll)
	private LinearLayout mloadLinearLayout;
	/** 当前申请ID */
	private int mOdid;
	/** 2为成交订单文件，其他为普通订单文件 */
	private int mType;

	private HttpUtils mHttpUtils;

	private static final int FAIL = 2;
	private static final int SUCCESS = 1;
	private static final int EMPTY = 3;

	/**
	 * Becomes true after the first SUCCESS and stays true, so later requests such as pull
	 * refreshes keep the loading panel hidden in onStart and only the first load shows it.
	 */
	private boolean isFristOpen;

	/**
	 * Takes the result codes posted by the request callback and applies the matching view changes,
	 * and each branch stops the refresh spinner. FAIL leaves the list and empty views as they
	 * were, hides only the loading panel and shows a toast. Returning false lets the Handler's own
	 * handleMessage run as well.
	 */
	private Handler loadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case SUCCESS:
				mAdapter.notifyDataSetChanged();
				mSwipyRefreshLayout.setRefreshing(false);
				mEmptyLinearLayout.setVisibility(View.GONE);
				mloadLinearLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				isFristOpen = true;
				break;
			case EMPTY:
				mAdapter.notifyDataSetChanged();
				mSwipyRefreshLayout.setRefreshing(false);
				mEmptyLinearLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				break;
			case FAIL:
				mAdapter.notifyDataSetChanged();
				mSwipyRefreshLayout.setRefreshing(false);
				mloadLinearLayout.setVisibility(View.GONE);
				T.showShort(context, context.getString(R.string.login_http_error));
				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_file_list, container,
				false);
		// Fields marked with ViewInject are filled here, so init and everything it calls must run
		// after this line.
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	private void init() {
		// Order matters here. initParameters creates mHttpUtils and the refresh listener, and
		// initAdapter attaches mAdapter to the list before initDatas can post results that call
		// mAdapter.notifyDataSetChanged.
		initParameters();
		initAdapter();
		initDatas();
	}

	private void initParameters() {
		// getArguments must return a bundle here, otherwise getInt throws; a missing key falls
		// back to 0.
		Bundle data = getArguments();
		mOdid = data.getInt("odid", 0);
		mType = data.getInt("type", 0);
		mHttpUtils = new HttpUtils();
		mSwipyRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);
	}

	private void initDatas() {
		// Any type other than 2, including the default 0, uses FIND_ALL_OATTRIBUTE; only 2
		// switches to FIND_FINAL_ATTRIBUTE.
		String url = ServiceURL.FIND_ALL_OATTRIBUTE;
		if (mType == 1) {
			url = ServiceURL.FIND_ALL_OATTRIBUTE;
		} else if (mType == 2) {
			url = ServiceURL.FIND_FINAL_ATTRIBUTE;
		}
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("odid", String.valueOf(mOdid));
		mHttpUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						if (isFristOpen) {
							mloadLinearLayout.setVisibility(View.GONE);
						} else {
							mloadLinearLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						FileAttribute file;
						JSONObject jsonObject;

						try {
							// The list is rebuilt from scratch on each response, so a refresh
							// replaces the rows rather than appending to them.
							mDatas.clear();
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);
							JSONObject parent = (JSONObject) jsonParser
									.nextValue();
							// A missing totalCount makes get throw JSONException, which posts
							// FAIL; a count of 0 or less posts EMPTY with mDatas already cleared.
							Integer totalCount = (Integer) parent
									.get("totalCount");
							if (totalCount > 0) {
								JSONArray productArray = parent
										.getJSONArray("result");
								for (int i = 0; i < productArray.length(); i++) {
									file = new FileAttribute();
									jsonObject = productArray.getJSONObject(i);
									file.setId(JSONUtils.getInt(jsonObject, "id"));
									file.setFilename(JSONUtils.getString(jsonObject, "filename"));
									file.setFiletype(JSONUtils.getString(jsonObject, "filetype"));
									file.setFilesize(JSONUtils.getInt(jsonObject, "filesize"));
									file.setIsAdopt(JSONUtils.getInt(jsonObject, "isAdopt"));
									mDatas.add(file);
								}
								loadHandler.sendEmptyMessage(SUCCESS);
							} else {
								loadHandler.sendEmptyMessage(EMPTY);
							}
							mloadLinearLayout.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
							loadHandler.sendEmptyMessage(FAIL);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.d(msg);
						loadHandler.sendEmptyMessage(FAIL);
					}
				});
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<FileAttribute>(context, mDatas, R.layout.list_item_file) {
			@Override
			public void convert(ViewHolder helper, final FileAttribute item) {
				// A file named report with type pdf gives report.pdf, which is the same name
				// downloadFile writes and the existence check below looks for.
				final String fileName = item.getFilename() + "." + item.getFiletype();
				helper.setText(R.id.file_name_tv, fileName);
				helper.setImageBitmap(R.id.file_iv, Format.suffixToBitmap(context, item.getFiletype()));
				final CircularProgressButton fileCb = helper.getView(R.id.file_cb);
				fileCb.setIndeterminateProgressMode(true);
				fileCb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// At progress 50 a download is in flight, and clicks do nothing.
						if (fileCb.getProgress() == 0) {
							downloadFile(fileCb, item.getId(), item.getFilename(), item.getFiletype());
						} else if (fileCb.getProgress() == 100) {
							File file = new File(FileUtils.getFilePath(context) + fileName);
							LogUtils.e(Formatter.formatFileSize(context, file.length()));
							startActivity(FileUtils.openFile(FileUtils.getFilePath(context) + fileName));
						}
					}
				});
				// Progress is reset from the file system on every bind, so a recycled row never
				// keeps the state of the item it showed before.
				if (FileUtils.fileExist(context, fileName)) {
					fileCb.setProgress(100);
				} else {
					fileCb.setProgress(0);
				}
			}
		};
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
	 * check. The separator is added to the base so that a sibling folder with a shared prefix
	 * fails: folder /data/files accepts /data/files/a.pdf but not /data/files2/a.pdf. If either
	 * path cannot be resolved, the result is false.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void downloadFile(final CircularProgressButton fileCb, int fileId, String fileName, String suffix) {
		String folder = FileUtils.getFilePath(context);
		String target = folder + fileName + "." + suffix;
		// The name comes from the server response. When it resolves outside the download folder,
		// no request is sent and the button stays at 0.
		if (!isInsideFolder(folder, target)) {
			LogUtils.e("invalid file name: " + fileName + "." + suffix);
			return;
		}
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("fid", String.valueOf(fileId));
		mHttpUtils.download(ServiceURL.DOWNLOAD_FILE_BY_ID,
				target, params, new RequestCallBack<File>() {
					public void onStart() {
						super.onStart();
						// With indeterminate mode on, 50 shows the spinning state. The row
						// listener ignores clicks until success sets 100 or failure resets the
						// button to 0.
						fileCb.setProgress(50);
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						LogUtils.e("下载成功");
						fileCb.setProgress(100);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						fileCb.setProgress(0);
						T.showShort(context, context.getString(R.string.login_http_error));
					}
				});
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Both pull directions run the same full reload.
		initDatas();
	}
}
