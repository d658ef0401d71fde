/*
 * Runs a one-to-one chat screen. It loads history from the server in pages of 10, sends text and
 * images through the HttpAPIRequester, and appends messages that arrive by push through
 * onMessageReceived. Every message list change goes through the adapter returned by
 * ChatMessageAdapter.getInstance: edit its getDatas() list, then call notifyDataSetChanged. The
 * input bar switches between text entry, a voice record button, an emoji pager and a photo/camera
 * grid. closeKeyboard and openKeyboard also switch the list's transcript mode, so the list follows
 * new rows only while input is active. A user without a "uid" preference chats under a "tempUid"
 * that initLocal fetches from the server and uses to start push.
 */
package com.albedex.apps.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.TypeReference;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.ImageLoader;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.HomeActivity;
import com.albedex.apps.R;
import com.albedex.apps.bean.ChatMessage;
import com.albedex.apps.bean.FaceDatas;
import com.albedex.apps.cim.CIMMonitorActivity;
import com.albedex.apps.cim.client.android.CIMPushManager;
import com.albedex.apps.cim.network.HttpAPIRequester;
import com.albedex.apps.cim.network.HttpAPIResponser;
import com.albedex.apps.cim.network.Page;
import com.albedex.apps.cim.nio.constant.CIMConstant;
import com.albedex.apps.cim.nio.mutual.Message;
import com.albedex.apps.common.MediaManager;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.ChatMessageAdapter;
import com.albedex.apps.common.ui.AnimaUtils;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.fragment.FaceFragment;
import com.albedex.apps.utils.DimensUtils;
import com.albedex.apps.utils.FileUtils;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.ImageUtils;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.VibratorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The layout comes from the ContentView annotation, and each ViewInject field stays null until
 * ViewUtils.inject has run in onCreate.
 */
@ContentView(R.layout.activity_advisory)
public class ShoppingGuideActivity extends CIMMonitorActivity implements
		HttpAPIResponser, SwipyRefreshLayout.OnRefreshListener {
	
	/**
	 * Used for the history and user-info requests; initParameter sets its cache expiry to 0.
	 */
	private HttpUtils mHttpUtils;
	/** 刷新控件 */
	@ViewInject(R.id.advisory_srl)
	SwipyRefreshLayout mSwipyRefreshLayout;
	/** 提示气泡 */
	@ViewInject(R.id.advisory_alert_ll)
	LinearLayout mAlertLinearLayout;
	/** 关闭提示 */
	@ViewInject(R.id.advisory_alert_confirm_btn)
	com.rey.material.widget.Button mAlertConfirmButton;
	/** 发送消息 */
	@ViewInject(R.id.advisory_send_btn)
	Button mSendButton;
	/** 切换语音按钮 */
	@ViewInject(R.id.advisory_vioce_btn)
	Button mVioceButton;
	/** 语音录制按钮 */
	@ViewInject(R.id.advisory_rcd_btn)
	Button mRcdButton;
	/** 语音文本交替控制器 */
	private boolean isOpenKeyboard;
	/** 发送内容框 */
	@ViewInject(R.id.advisory_send_message_et)
	EditText mSendMessageEditText;
	/** 表情按钮 */
	@ViewInject(R.id.advisory_face_btn)
	Button mFaceButton;
	/** 表情切换 */
	private FragmentStatePagerAdapter mViewPagerAdapter;
	/** 当前页num */
	private int mCurrentPageIndex;
	/** 标示的长度 */
	private int lineWidth;
	/** 表情包控件 */
	@ViewInject(R.id.advisory_face_ll)
	LinearLayout mFaceLinearLayout;
	/** 表情Fragments */
	private List<Fragment> mFaceFragments;
	/**表情页数指示器*/
	@ViewInject(R.id.advisory_face_tabline_iv)
	ImageView mFaceTablineImageView;
	/*** 表情viewpager */
	@ViewInject(R.id.advisory_face_viewpager)
	ViewPager mFaceViewPager;
	/** 更多按钮 */
	@ViewInject(R.id.advisory_add_btn)
	Button mAddButton;
	/** 功能菜单 */
	@ViewInject(R.id.advisory_more_gv)
	GridView mMoreGridView;
	/** 拍摄图存储名称 */
	private String mCameraPicName;
	/** 聊天列表 */
	@ViewInject(R.id.advisory_lv)
	ListView mListView;
	/** 新消息提示 */
	@ViewInject(R.id.advisory_message_ll)
	LinearLayout mMessageLinearLayout;
	/** 语音点击动画 */
	private View mAnimView;
	/** loading */
	@ViewInject(R.id.advisory_loading_ll)
	LinearLayout mLoadingLinearLayout;
	
	private ImageLoader mImageLoader;

	// 发送的实体
	private HashMap<String, Object> apiParams = new HashMap<String, Object>();

	/**
	 * Sends chat messages; getRequestParams returns apiParams, so each send rebuilds apiParams
	 * just before calling execute, and results come back through onSuccess and onFailed.
	 */
	private HttpAPIRequester requester;

	/**
	 * Countdown that hides the alert bubble 12 seconds after it is shown; a new one is created
	 * each time the bubble appears.
	 */
	private AlertTime time;

	/**
	 * Logged-in user id read once from preferences; 0 means no login, and the code then falls back
	 * to the "tempUid" preference.
	 */
	private int mUid;

	/**
	 * Injection must come before init, because every init step touches injected views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		init();
	}

	/**
	 * initParameter must run first: it creates mHttpUtils and requester and reads mUid, which
	 * initLocal and initDatas depend on. initDatas(true) does the first history load.
	 */
	@Override
	public void init() {
		initParameter();
		initActionBar();
		initLocal();
		initDatas(true);
		initGirdView();
		initListener();
	}

	/**
	 * 初始化参数
	 */
	private void initParameter() {
		mVioceButton.setTag(1);

		mSwipyRefreshLayout
				.setColorSchemeResources(android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);

		requester = new HttpAPIRequester(this);
		
		mHttpUtils = new HttpUtils();
		// An expiry of 0 makes each history GET go to the network rather than reuse an earlier
		// response for the same query.
		mHttpUtils.configCurrentHttpCacheExpiry(0);
		mImageLoader = new ImageLoader(this);
		
		mUid = SharedPrefsUtil.getValue(this, "uid", 0);

		// The adapter set here is the same one the rest of the class reaches through
		// ChatMessageAdapter.getInstance(this).
		mListView.setAdapter(ChatMessageAdapter.getInstance(this));
	}

	/** 初始化监听 */
	private void initListener() {
		// 语音发送按钮操作
		mVioceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMoreGridView();
				closeFaceGridView();
				// Always-scroll keeps the last row in view while the panels below the list open or
				// close.
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				// 关闭键盘，打开语音
				if (!isOpenKeyboard) {
					// Switches to voice mode: record button shown, text box, emoji and send
					// hidden, add button shown, keyboard closed. isOpenKeyboard set to true makes
					// the next click take the other branch.
					mVioceButton
							.setBackgroundResource(R.drawable.button_selector_keyboard);
					mRcdButton.setVisibility(View.VISIBLE);
					mSendMessageEditText.setVisibility(View.GONE);
					
					mFaceButton.setVisibility(View.GONE);
					mAddButton.setVisibility(View.VISIBLE);
					
					mSendButton.setVisibility(View.GONE);
					closeKeyboard();
					isOpenKeyboard = true;
				} else {
					// 关闭声音，打开键盘
					mVioceButton
							.setBackgroundResource(R.drawable.button_selector_voice);
					mRcdButton.setVisibility(View.GONE);
					mSendMessageEditText.setVisibility(View.VISIBLE);
					
					mFaceButton.setVisibility(View.VISIBLE);
					
					mSendMessageEditText.findFocus();
					// Chooses between add and send from any text already typed, instead of always
					// showing add.
					showSendButton();
					openKeyboard();
					isOpenKeyboard = false;
				}
			}
		});

		// 更多按钮
		mAddButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeFaceGridView();
						closeKeyboard();
						
						mListView
								.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

						// Toggles the photo/camera grid; the emoji panel and keyboard were closed
						// first, so only one panel is open at a time.
						if (mMoreGridView.getVisibility() == View.GONE) {
							mMoreGridView.setVisibility(View.VISIBLE);
						} else {
							mMoreGridView.setVisibility(View.GONE);
						}

					}
				});
		
		// 表情按钮
		mFaceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMoreGridView();
				closeKeyboard();
				
				mListView
						.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

				// Same toggle for the emoji panel, after closing the grid and the keyboard.
				if (mFaceLinearLayout.getVisibility() == View.GONE) {
					mFaceLinearLayout.setVisibility(View.VISIBLE);
				} else {
					mFaceLinearLayout.setVisibility(View.GONE);
				}

			}
		});

		// 消息输入框动作
		mSendMessageEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, so send replaces add as soon as the box holds at least one
				// character.
				showSendButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 单击列表事件
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the list collapses every input panel. Returning false leaves
				// scrolling and item clicks to the list.
				closeMoreGridView();
				closeFaceGridView();
				closeKeyboard();
				
				return false;
			}
		});

		// 单击输入框
		mSendMessageEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the text box closes the panels but leaves the keyboard to the system.
				mListView
						.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				closeMoreGridView();
				closeFaceGridView();
				return false;
			}
		});

		// 发送按钮
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the untrimmed text is checked here; sendMessage trims it and clears the box
				// if nothing is left.
				if (!TextUtils.isEmpty(mSendMessageEditText.getText())) {
					sendMessage();
				}
			}
		});

		// 语音点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				// Resets the previously playing item to its still frame before starting the new
				// one, so only one item animates.
				if (mAnimView != null) {
					mAnimView.setBackgroundResource(R.mipmap.v_anim3);
					mAnimView = null;
				}
				// Each clicked row must contain list_item_recorder_anim. position is used directly
				// as an index into the adapter data.
				mAnimView = view.findViewById(R.id.list_item_recorder_anim);
				mAnimView.setBackgroundResource(R.drawable.play_anim);
				AnimationDrawable anim = (AnimationDrawable) mAnimView
						.getBackground();
				anim.start();
				// Plays the clicked message's file. On completion, the still frame goes back on
				// whatever view mAnimView holds at that moment.
				MediaManager
						.playSound(
								ChatMessageAdapter.getInstance(
										ShoppingGuideActivity.this)
										.getDatas().get(position).getFilePath(),
								new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mAnimView
												.setBackgroundResource(R.mipmap.v_anim3);
									}
								});
			}
		});

		// 关闭提示
		mAlertConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing the bubble opens the keyboard so the user can start typing at once.
				mAlertLinearLayout.setAnimation(AnimaUtils
						.getAlphaAnimation(600, 1, 0));
				mAlertLinearLayout.setVisibility(View.GONE);
				openKeyboard();
			}
		});
	}

	/**
	 * 初始化历史数据
	 * @param isFirst
	 */
	private void initDatas(final boolean isFirst) {
		// Only a logged-in user loads history. Query: sid = mUid, size = 10, loadedCount = 0 on
		// first load or the current list size on refresh. For example, 23 loaded rows ask the
		// server to skip 23.
		if(mUid != 0){
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("sid", String.valueOf(mUid));
			if(isFirst){
				params.addQueryStringParameter("loadedCount", String.valueOf(0));
			}else {
				params.addQueryStringParameter("loadedCount", 
						String.valueOf(ChatMessageAdapter.getInstance(this).getDatas().size()));
			}
			params.addQueryStringParameter("size", String.valueOf(10));
			mHttpUtils.send(HttpRequest.HttpMethod.GET,
					ServiceURL.FIND_USER_ICHAT_HISTORY_MSG,
					params, 
					new RequestCallBack<String>(){
						@Override
						public void onStart() {
							mLoadingLinearLayout.setVisibility(View.VISIBLE);
						}
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								if (isFirst) {
									// A first load replaces the list; a refresh keeps it and adds
									// in front.
									ChatMessageAdapter.getInstance(ShoppingGuideActivity.this).getDatas().clear();
								}
								JSONTokener jsonParser = new JSONTokener(responseInfo.result);
								// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
								JSONObject parent = (JSONObject) jsonParser.nextValue();
								// totalCount must be a JSON integer. Any other type throws
								// ClassCastException, and the catch below ignores it silently.
								Integer totalCount = (Integer) parent.get("totalCount");
								if (totalCount != null && totalCount > 0) {
									JSONArray resultArray = parent.getJSONArray("result");
									
									// Each result is inserted at index 0, so the array ends up
									// reversed at the front. For example, results [a, b, c]
									// followed by existing rows [x] give [c, b, a, x].
									for (int i = 0; i < resultArray.length(); i++) {
										ChatMessage bean = new ChatMessage();
										JSONObject jsonObject = resultArray.getJSONObject(i);
										bean.setContent(FaceDatas.getSpannableStringByText(
												ShoppingGuideActivity.this,
												Html.fromHtml(JSONUtils.getString(jsonObject, "msg")).toString()));
										bean.setTimestamp(JSONUtils.getString(jsonObject, "dateCreate"));
										bean.setSendId(JSONUtils.getInt(jsonObject, "senderKey"));
										int msgType = JSONUtils.getInt(jsonObject, "msgType");
										// Type 2 is an image: its path is the local image
										// directory plus fileName. Other types get no file path.
										if (msgType == 2) {
											String fileName = JSONUtils.getString(jsonObject, "fileName");
											bean.setFilePath(FileUtils.getImagePath(ShoppingGuideActivity.this) + fileName);
										}
										bean.setMessageType(msgType); 
										// anywhere values 0 and 1 mark the row as received (source
										// true). Any other value keeps ChatMessage's default.
										int anywhere = JSONUtils.getInt(jsonObject, "anywhere");
										if (anywhere == 0 || anywhere == 1) {
											bean.setSource(true);
										}
										ChatMessageAdapter.getInstance(
												ShoppingGuideActivity.this).getDatas()
												.add(0, bean);
									}
									ChatMessageAdapter.getInstance(ShoppingGuideActivity.this)
											.notifyDataSetChanged();

									// A first load jumps to the last row. A refresh selects the
									// last of the rows just prepended. For example, 10 new rows
									// select index 9, the row just above the old top.
									if (isFirst) {
										mListView.setSelection(ChatMessageAdapter
												.getInstance(ShoppingGuideActivity.this)
												.getDatas().size() - 1);
									} else {
										if (resultArray.length() > 0) {
											mListView
													.setSelection(resultArray
															.length() - 1);
										}
									}
									// The keyboard opens only when the server reported messages.
									openKeyboard();
								}
								
								// Hides the loading strip with a translate animation, whatever the
								// totalCount result was.
								if (mLoadingLinearLayout.getVisibility() == View.VISIBLE) {
									mLoadingLinearLayout
											.setAnimation(AnimaUtils
													.getTranslateAnimation(
															800, 0, -1));
									mLoadingLinearLayout
											.setVisibility(View.GONE);
								}
								if (mSwipyRefreshLayout.isRefreshing()) {
									mSwipyRefreshLayout.setRefreshing(false);
								}
								// With no history, the alert bubble slides in and AlertTime (12000
								// ms total, 1000 ms tick) hides it later.
								if (ChatMessageAdapter
											.getInstance(ShoppingGuideActivity.this)
											.getDatas().size() == 0) {
									mAlertLinearLayout.setVisibility(View.VISIBLE);
									mAlertLinearLayout.startAnimation(getAnimationSet(true));
									time = new AlertTime(12 * 1000, 1000);
									time.start();
									
								}
							} catch (JSONException | ClassCastException e) {
								
							}
						}
						@Override
						public void onFailure(HttpException error, String msg) { 
							// A failed request stops both loading indicators and shows the network
							// error string.
							mLoadingLinearLayout.setVisibility(View.GONE);
							if (mSwipyRefreshLayout.isRefreshing()) {
								mSwipyRefreshLayout.setRefreshing(false);
							}
							showToask(getString(R.string.login_http_error));
						}
					});
		}else {
			// A guest sees the bubble only when the list is empty and initLocal has already stored
			// a tempUid.
			if (ChatMessageAdapter.getInstance(this)
					.getDatas().size() == 0) {
				String tempUid = SharedPrefsUtil.getValue(this, "tempUid", "");
				if(!"".equals(tempUid)){
					mAlertLinearLayout.setVisibility(View.VISIBLE);
					mAlertLinearLayout.startAnimation(getAnimationSet(true));
					time = new AlertTime(12 * 1000, 1000);
					time.start();
				}
			}
		}
	}

	/** 初始化本地数据 */
	private void initLocal() {
		// Location comes from preferences, with "0" for either value if none was saved.
		String longitude = SharedPrefsUtil.getValue(ShoppingGuideActivity.this, "longitude", "0");
		String latitude = SharedPrefsUtil.getValue(ShoppingGuideActivity.this, "latitude", "0");
		RequestParams params = new RequestParams();
		// uid is sent only for a logged-in user. A guest request carries just the coordinates.
		if(mUid != 0)
			params.addQueryStringParameter("uid", String.valueOf(mUid));
		params.addQueryStringParameter("longitude", longitude);
		params.addQueryStringParameter("latitude", latitude);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, 
				ServiceURL.GET_USER_INFOS_BY_APP, 
				params, 
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONTokener jsonParser = new JSONTokener(responseInfo.result);
							JSONObject person = (JSONObject) jsonParser.nextValue();
							// For a guest, a stored tempUid is reused. Otherwise the response's
							// "uid" is saved as tempUid, and push then starts under that id.
							if(mUid == 0) {
								String tempUid = SharedPrefsUtil.getValue(ShoppingGuideActivity.this, "tempUid", "");
								if(TextUtils.isEmpty(tempUid)){
									tempUid = person.getString("uid");
									SharedPrefsUtil.putValue(ShoppingGuideActivity.this, "tempUid", tempUid);
								}
								CIMPushManager.init(ShoppingGuideActivity.this, tempUid);
							}
						} catch (JSONException | ClassCastException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						
					}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode 0 is the gallery pick and 1 is the camera, matching the grid menu.
		// resultCode is not checked: a null data, or a failed decode or write, throws into the
		// catch below, and nothing is sent.
		Bitmap imageBitma = null;
		File imageFile = null;
		try {
			switch (requestCode) {
			case 0:// 相册
				mCameraPicName = FileUtils.getTimestamp() + ".jpg";
				Uri mImageCaptureUri = data.getData();
				if (mImageCaptureUri != null) {
					// 这个方法是根据Uri获取Bitmap图片的静态方法
					imageBitma = MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), mImageCaptureUri);
					mCameraPicName = FileUtils.getTimestamp() + ".jpg";
					imageFile = new File(FileUtils.getImagePath(getApplicationContext()),
							mCameraPicName);
					imageBitma.compress(Bitmap.CompressFormat.JPEG, 90,
							new FileOutputStream(FileUtils.getImagePath(getApplicationContext()) + mCameraPicName));
					imageBitma = BitmapFactory.decodeFile(
							imageFile.getAbsolutePath(),
							ImageUtils.getBitmapOption(4));
					File fileSave = new File(FileUtils.getImagePath(getApplicationContext()) + mCameraPicName);
					FileOutputStream out = new FileOutputStream(fileSave);
					if (imageBitma.compress(Bitmap.CompressFormat.JPEG, 100,
							out)) {
						out.flush();
						out.close();
					}
				} else {
					// With no Uri, the bitmap comes from the "data" extra, but imageFile stays
					// null, so the send step below is skipped.
					Bundle extras = data.getExtras();
					if (extras != null) {
						imageBitma = extras.getParcelable("data");
					}
				}
				break;
			case 1:// 拍照
				// Reads the file the camera wrote to EXTRA_OUTPUT, whose name was put in
				// mCameraPicName when the camera was launched. It is decoded and rewritten in the
				// same way as a gallery image.
				imageFile = new File(FileUtils.getImagePath(this),
						mCameraPicName);
				imageBitma = ImageUtils.getBitmap(FileUtils.getImagePath(this)
						+ mCameraPicName);
				imageBitma.compress(Bitmap.CompressFormat.JPEG, 100,
						new FileOutputStream(FileUtils.getImagePath(this)
								+ mCameraPicName));
				imageBitma = BitmapFactory.decodeFile(
						imageFile.getAbsolutePath(),
						ImageUtils.getBitmapOption(4));
				File fileSave = new File(FileUtils.getImagePath(this)
						+ mCameraPicName);
				FileOutputStream out = new FileOutputStream(fileSave);
				if (imageBitma
						.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					out.flush();
					out.close();
				}
				break;
			}
			
			// Sending needs both a decoded bitmap and a file on disk.
			if (imageBitma != null && imageFile != null) {
				// fileType 2 is the same image type that history uses in msgType. sender is
				// tempUid for a guest and mUid otherwise. receiver is mUid in both cases.
				apiParams = new HashMap<String, Object>();
				apiParams.put("file", imageFile.getName());
				apiParams.put("filedata", imageFile);
				apiParams.put("fileType", 2);
				if(mUid == 0){
					String tempUid = SharedPrefsUtil.getValue(this, "tempUid", "");
					apiParams.put("sender", tempUid);
				}else {
					apiParams.put("sender", mUid);
				}
				apiParams.put("receiver", mUid);
				apiParams.put("type", "0");
				requester.execute(new TypeReference<JSONObject>() {}.getType(),
						null, ServiceURL.SEND_MESSAGE_API_URL);
				
				File file = new File(imageFile.getAbsolutePath());
				LogUtils.e("send file size:" + Formatter.formatFileSize(this, file.length()));
				
				// Local echo: the image row is added at the end right away, without waiting for
				// the server's reply.
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setMessageType(2);
				chatMessage.setTimestamp(Format.getDate());
				chatMessage.setFilePath(imageFile.getAbsolutePath());

				ChatMessageAdapter.getInstance(this).getDatas().add(chatMessage);
				ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
				
				mListView.setSelection(mListView.getCount() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// super runs after the image handling, including when it failed.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 初始化更多布局回调 */
	@SuppressWarnings("deprecation")
	private void initGirdView() {
		// List order gives the grid positions: 0 is the photo picker and 1 is the camera, matching
		// the switch in the click listener.
		ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> imageMap = new HashMap<String, Object>();
		imageMap.put("more_item_iv", R.mipmap.more_item_picture);
		imageMap.put("more_item_tv", getString(R.string.photo));
		meumList.add(imageMap);

		HashMap<String, Object> photographMap = new HashMap<String, Object>();
		photographMap.put("more_item_iv", R.mipmap.more_item_camera);
		photographMap.put("more_item_tv", getString(R.string.photograph));
		meumList.add(photographMap);

		SimpleAdapter saMenuItem = new SimpleAdapter(this, meumList,
				R.layout.gridview_item_more, new String[] { "more_item_iv",
						"more_item_tv" }, new int[] { R.id.more_item_iv,
						R.id.more_item_tv });
		mMoreGridView.setAdapter(saMenuItem);
		mMoreGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent;
					    
						switch (position) {
						case 0:
							intent = new Intent();
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent, 0);
							break;
						case 1:
							// The file name is fixed before launch, so onActivityResult case 1 can
							// find the photo at the same path.
							mCameraPicName = FileUtils.getTimestamp() + ".jpg";
							intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(FileUtils.getImagePath(getApplicationContext()),
											mCameraPicName)));
							startActivityForResult(intent, 1);
							break;
						}
					}
				});

		initFaceFragment();
	}

	/** 初始化表情 */
	private void initFaceFragment() {
		// One FaceFragment per emoji page. Pages are numbered from 1 in the "page" argument, while
		// the pager counts from 0.
		mFaceFragments = new ArrayList<Fragment>();
		int page = FaceDatas.getPage();
		// 遍历，实例化
		for (int i = 1; i <= page; i++) {
			FaceFragment fragment = new FaceFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("page", i);
			fragment.setArguments(bundle);
			mFaceFragments.add(fragment);
		}
		// The adapter only hands out the fragments built above and never creates new ones.
		mViewPagerAdapter = new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFaceFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFaceFragments.size();
			}

		};
		
		// An offscreen limit equal to the page count keeps every emoji page alive while swiping.
		mFaceViewPager.setOffscreenPageLimit(page);

		mFaceViewPager.setAdapter(mViewPagerAdapter);
		
		mFaceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// onPageScrolled reads this index to tell which way the pager is being dragged.
				mCurrentPageIndex = position;
				
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPx) {
				// The indicator moves by lineWidth (its own width plus a 4 dp gap) per page. Each
				// branch works out to (position + positionOffset) * lineWidth. For example, with a
				// lineWidth of 30 px, halfway from page 1 to page 2 gives 45 px. Only the listed
				// pairs up to index 4 move it; any other pair leaves leftMargin as it was.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFaceTablineImageView
						.getLayoutParams();

				// dp2Px(this, 4) 为每个标识的间距值，下面据此设置指示器的 LeftMargin
				int margin = DimensUtils.dp2Px(ShoppingGuideActivity.this, 4);
				lineWidth = mFaceTablineImageView.getWidth() + margin;
				
				if (mCurrentPageIndex == 0 && position == 0) { // 0->1
					lp.leftMargin = (int) (positionOffset * lineWidth + mCurrentPageIndex
							* lineWidth);
				} else if (mCurrentPageIndex == 1 && position == 0) { // 1->0
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1)
							* lineWidth);
				} else if (mCurrentPageIndex == 1 && position == 1) { // 1->2
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth
							* positionOffset);
				} else if (mCurrentPageIndex == 2 && position == 1) { // 2->1
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1)
							* lineWidth);
				} else if (mCurrentPageIndex == 2 && position == 2) { // 2->3
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth
							* positionOffset);
				} else if (mCurrentPageIndex == 3 && position == 2) {
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1)
							* lineWidth);
				} else if (mCurrentPageIndex == 3 && position == 3) { // 3->4
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth
							* positionOffset);
				} else if (mCurrentPageIndex == 4 && position == 3) {
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1)
							* lineWidth);
				} else if (mCurrentPageIndex == 4 && position == 4) { // 4->5
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth
							* positionOffset);
				}

				// The new layout params must be set back on the view for the margin to take
				// effect.
				mFaceTablineImageView.setLayoutParams(lp);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	/** 显示发送按钮 */
	private void showSendButton() {
		// Whitespace counts as text here, so send can appear for a blank message. sendMessage
		// trims it away.
		if (mSendMessageEditText.getText().toString().length() > 0) {
			mAddButton.setVisibility(View.GONE);
			mSendButton.setVisibility(View.VISIBLE);
		} else {
			mAddButton.setVisibility(View.VISIBLE);
			mSendButton.setVisibility(View.GONE);
		}
	}

	/** 关闭键盘 */
	private void closeKeyboard() {
		// Stops auto-scrolling only if it was on, so the list holds still while the keyboard
		// hides. openKeyboard turns it back on.
		if (mListView.getTranscriptMode() == ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL)
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(mSendMessageEditText.getWindowToken(),
						0);
		
	}

	/** 打开键盘 */
	private void openKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(mSendMessageEditText,
						InputMethodManager.SHOW_FORCED);
		// The list follows new rows again while the keyboard is up.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	/** 关闭更多布局 */
	private void closeMoreGridView() {
		// Closing only a visible grid makes this safe to call at any time.
		if (mMoreGridView.getVisibility() == View.VISIBLE) {
			mMoreGridView.setVisibility(View.GONE);
		}
	}

	/** 关闭表情布局 */
	private void closeFaceGridView() {
		if (mFaceLinearLayout.getVisibility() == View.VISIBLE) {
			mFaceLinearLayout.setVisibility(View.GONE);
		}
	}

	/** 发送消息 */
	private void sendMessage() {
		try {
			// Surrounding spaces are dropped from what is sent. A message that is all spaces only
			// clears the box.
			String contString = mSendMessageEditText.getText().toString()
					.trim();
			if (contString.length() > 0) {
				// Sending a message also dismisses the empty-history bubble.
				if (mAlertLinearLayout.getVisibility() == View.VISIBLE) {
					mAlertLinearLayout.setVisibility(View.GONE);
				}
				// uid is read again from preferences rather than taken from mUid. For a guest it
				// is the stored value, 0 by default, and it is also used as the receiver.
				int uid = SharedPrefsUtil.getValue(
						ShoppingGuideActivity.this, "uid", 0);
				
				apiParams = new HashMap<String, Object>();
				apiParams.put("content", contString); // 发送内容
				if(mUid == 0){
					String tempUid = SharedPrefsUtil.getValue(this, "tempUid", "");
					apiParams.put("sender", tempUid);
				}else {
					apiParams.put("sender", uid);
				}
				apiParams.put("receiver", uid);
				apiParams.put("type", "0");
				requester.execute(new TypeReference<JSONObject>() {
				}.getType(), null, ServiceURL.SEND_MESSAGE_API_URL);
				
				// The row is built from the Editable before the box is cleared, so emoji image
				// spans show up in the list.
				ChatMessage chatMessage = new ChatMessage(
						mSendMessageEditText.getText(), 0);
				
				chatMessage.setSendId(uid);
				ChatMessageAdapter.getInstance(ShoppingGuideActivity.this)
						.getDatas().add(chatMessage);
				ChatMessageAdapter.getInstance(ShoppingGuideActivity.this)
						.notifyDataSetChanged();
				mSendMessageEditText.setText("");

				// Scrolls to the new row at the end.
				mListView.setSelection(mListView.getCount() - 1);
			} else {
				mSendMessageEditText.setText("");
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage());
		}
	}

	@Override
	public void onSuccess(Object data, List<?> list, Page page, String code,
			String url) {
		// Server replies are only logged; codes other than 200 and 500 are ignored.
		if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
			LogUtils.e("发送成功");
		} else if (CIMConstant.ReturnCode.CODE_500.equals(code)) {
			LogUtils.e("500错误");
		}
	}

	@Override
	public void onFailed(Exception e) {
		
	}

	@Override
	public Map<String, Object> getRequestParams() {
		// Whatever map the last send built is what the requester gets.
		return apiParams;
	}

	@Override
	public void onRequest() {
		
	}

	/** 收到消息 */
	@Override
	public void onMessageReceived(Message message) {
		// Type "999" is a forced logout: push stops, the stored uid resets to 0, the login screen
		// opens, and this activity finishes. Any other type must parse as an integer, or
		// Integer.valueOf throws.
		if (message.getType().equals("999")) {
			// 退出登录
			CIMPushManager.stop(this);
			// 标识登录状态
			SharedPrefsUtil.putValue(this, "uid", 0);
			showToask("你被迫下线!");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			ChatMessage chatMessage = new ChatMessage();
			// Incoming rows are marked as received, like history rows whose anywhere value is 0 or
			// 1.
			chatMessage.setSource(true);
			chatMessage.setContent(new SpannableString(message.getContent()));
			chatMessage.setMessageType(Integer.valueOf(message.getType()));
			chatMessage.setTimestamp(Format.getDate());
	
			((ChatMessageAdapter) mListView.getAdapter()).getDatas().add(
					chatMessage);
	
			LogUtils.e("content:"
					+ ChatMessageAdapter
							.getInstance(ShoppingGuideActivity.this)
							.getItem(
									ChatMessageAdapter.getInstance(
											ShoppingGuideActivity.this)
											.getDatas().size() - 1)
							.getContent());
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
			// The adapter is set again and notified, then the selection is set twice. The posted
			// call runs after the next layout pass, when the new row is counted.
			mListView.setAdapter(ChatMessageAdapter
					.getInstance(ShoppingGuideActivity.this));
	
			ChatMessageAdapter.getInstance(ShoppingGuideActivity.this)
					.notifyDataSetChanged();
			
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			mListView.setSelection(mListView.getCount() - 1);
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(ChatMessageAdapter.getInstance(ShoppingGuideActivity.this).getDatas().size() - 1);
				}
			});
			
			// 关闭加载消息提示
			mMessageLinearLayout.setVisibility(View.GONE);
			
			// The "voice" preference plays the default notification sound, and "vibration"
			// vibrates for 500 ms. Both default to off.
			boolean voiceSwitch = SharedPrefsUtil.getValue(this, "voice", false);
			if(voiceSwitch){
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
		        ringtone.play();
			}
			boolean vibrationPre = SharedPrefsUtil.getValue(this, "vibration", false);
			if(vibrationPre){
				VibratorUtil.vibrate(this, 500);
			}
		}
	}

	/** 下拉刷新 */
	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Only a logged-in user can page back through history. For a guest, the spinner is just
		// stopped.
		if(mUid != 0) {
			initDatas(false);
		}else {
			if (mSwipyRefreshLayout.isRefreshing()) {
				mSwipyRefreshLayout.setRefreshing(false);
			}
		}
	}

	/** 初始化ActionBar */
	private void initActionBar() {
		// The toolbar becomes the action bar so that its home arrow reaches onOptionsItemSelected.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// 显示左上角的返回标识
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
        // Home behaves like back and is consumed. Other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            currentFinish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
	}

	/**
	 * getRunningTasks(1) returns the top task. If that task was not started from HomeActivity,
	 * HomeActivity is opened first, so leaving this screen lands there instead of closing the
	 * task.
	 */
	private void currentFinish() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
				.getRunningTasks(1);

		ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos
				.get(0);
		// 根Activity的名称
		String baseActivityName = runningTaskInfo.baseActivity.getClassName();

		// 根Activity不是首页时，先打开首页
		if (!HomeActivity.class.getName().equals(baseActivityName)) {

			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/** 后退时触发 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, including back after currentFinish has run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			currentFinish();
		}
		return false;
	}

	/**
	 * Countdown used only for its finish. Ticks do nothing, and onFinish hides the alert bubble.
	 */
	private class AlertTime extends CountDownTimer {

        /**
         * @param millisInFuture
         *            The number of millis in the future from the call to
         *            {@link #start()} until the countdown is done and
         *            {@link #onFinish()} is called.
         * @param countDownInterval
         *            The interval along the way to receive
         *            {@link #onTick(long)} callbacks.
         */
        public AlertTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// The bubble is animated only if it is still showing. Tapping confirm or sending a
			// message may already have hidden it.
			if (mAlertLinearLayout.getVisibility() == View.VISIBLE) {
				mAlertLinearLayout.startAnimation(getAnimationSet(false));
				mAlertLinearLayout.setVisibility(View.GONE);
			}
		}
    	
    } 

    /**
     * true slides the view down from one full height above its place, and false slides it up by
     * one height. Both run for 1000 ms, with Y values relative to the view itself.
     */
    private AnimationSet getAnimationSet(boolean isVisibility) { 
        AnimationSet set = new AnimationSet(true); 
        TranslateAnimation translateAnimation;
		if (isVisibility) {
			translateAnimation = new TranslateAnimation(
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
		            TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF,  0.0f); 
		} else {
			translateAnimation = new TranslateAnimation(
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
		            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,  -1.0f); 
		}
        translateAnimation.setDuration(1000); 
        set.addAnimation(translateAnimation); 
        return set; 
    }     
	
	/** 点击表情 */
	public void setSendEditTextByFace(FaceDatas.Face face) {
		// The face's text goes into the box with an ImageSpan over all of it, sized 56 by 56 px.
		// The box keeps the text code but shows the mipmap named by getIcon. An icon name with no
		// matching resource gives id 0, which makes getDrawable throw NotFoundException; that is
		// caught and nothing is appended.
		try {
			SpannableString spanString = new SpannableString(face.getText());
			int resId = getResources().getIdentifier(face.getIcon(), "mipmap",
					getPackageName());

			Drawable d = getResources().getDrawable(resId);
			d.setBounds(0, 0, 56, 56);
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
			spanString.setSpan(span, 0, face.getText().length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mSendMessageEditText.append(spanString);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/** 删除表情 */
	public void delFace() {
		// If the text ends in "]" and contains "[", everything from the last "[" is deleted as one
		// face. Otherwise one character goes. For example, "hi[ok]" becomes "hi", and "a]" with no
		// "[" becomes "a".
		Editable editable = mSendMessageEditText.getText();
		if (editable.length() > 0) {
			String content = editable.toString();
			if (content.lastIndexOf("]") + 1 == content.length()
					&& content.lastIndexOf("[") >= 0) {
				editable.delete(content.lastIndexOf("["),
						content.lastIndexOf("]") + 1);
			} else {
				editable.delete(editable.length() - 1, editable.length());
			}
		}
	}
}
