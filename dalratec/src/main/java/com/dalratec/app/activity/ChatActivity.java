/*
 * Runs one order's chat screen: it shows a message list backed by ChatMsgViewAdapter and lets the
 * user send text, recorded voice, gallery or camera pictures and a location. Each outgoing item is
 * first added to the list as a local row and then posted to /ichat/pull through HttpAPIRequester,
 * which takes its body from getRequestParams. The apiParams field is the slot that each send
 * overwrites just before execute runs. Push messages arrive in onMessageReceived and are appended.
 * Pulling the list down loads older history on a pool thread and hands it to the main thread
 * through listRefreshHandler. Voice recording runs entirely inside onTouchEvent, with the flag
 * field acting as a two-state switch.
 */
package com.dalratec.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.dalratec.app.R;
import com.dalratec.app.adapter.ChatMsgViewAdapter;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.cim.CIMMonitorActivity;
import com.dalratec.app.cim.client.android.CIMPushManager;
import com.dalratec.app.cim.network.HttpAPIRequester;
import com.dalratec.app.cim.network.HttpAPIResponser;
import com.dalratec.app.cim.network.Page;
import com.dalratec.app.cim.nio.constant.CIMConstant;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.DateUtil;
import com.dalratec.app.common.SoundMeter;
import com.dalratec.app.common.VibratorUtil;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.ChatTopDialog;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.ChatMsgEntity;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own HttpAPIResponser, so every request made through requester reports back to
 * onSuccess and onFailed here and takes its body from getRequestParams. The onClick that
 * OnClickListener requires is empty, because each button gets its own anonymous listener.
 */
public class ChatActivity extends CIMMonitorActivity implements
		OnClickListener, HttpAPIResponser,OnRefreshListener {

	/**
	 * Milliseconds between amplitude reads while recording. mPollTask reposts itself at this
	 * spacing, so the volume icon changes about three times per second.
	 */
	private static final int POLL_INTERVAL = 300;

	 //窗口的宽
    private int windowWidth;  
  //窗口的高
    private int windowHeight;  
    /**
     * pid and proName are read from the starting intent in initData. They are only passed on to
     * ChatTopDialog from the header's more button, and proName is also shown as the title.
     */
    private int pid;
	private String proName;
   // 发送文件地址
	private String cameraPicName;

	/**
	 * Main-thread handler that carries the amplitude poll and the delayed hint changes during
	 * recording; stop() removes the poll from it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Started with the full target file path in start(), read through getAmplitude() by mPollTask,
	 * and ended in stop().
	 */
	private SoundMeter mSensor;
	/**
	 * getDefaultSensor returns null on devices without a proximity sensor, so this field can be
	 * null.
	 */
	private Sensor mProximiny;
	// 传感器管理者
	private SensorManager sensorManager;

	private float fProximiny;

	// 录音时间
	private long startVoiceT, endVoiceT;

	// 录音文件
	private String voiceName;

	// 控件
	private Button chatHeadMoreBtn, btnOpenOperWindow, btnSend, btnBack,btnKeyboard,btnVoice;
	private EditText etSendmessage;
	private GridView gridview;
	private TextView tvTitle,btnRcd;
	private LinearLayout  voiceRcdOpenLayout,delRe,voiceRcdHintRcding,voiceRcdHintLoading,voiceRcdHintTooshort,chatTopPopup;
	private ListView listview;
	private ImageView volume ,sc_img1;
	private View rcChatPopup;
	
	/**
	 * Recording state for onTouchEvent: 1 means idle, so a press may start recording; 2 means
	 * recording, so a release ends it. A press while at 2 or a release while at 1 is ignored.
	 */
	private int flag = 1;

	/**
	 * Set from ChatMsgViewAdapter.getInstance in initData; the code uses this field and fresh
	 * getInstance(...) calls interchangeably when reading or changing the message list.
	 */
	private ChatMsgViewAdapter mAdapter;
	// 判读语音录制是否过短
	private boolean isShosrt = false ;
	// 是否显示更多中的内容
	private boolean isOpenMore = true;
	// 是否显示语音层
	private boolean isOpenVocie = false;
	/**
	 * Request body for the next requester.execute call. getRequestParams returns this map, so
	 * every send builds a new map here first, replacing the previous one.
	 */
	public HashMap<String, Object> apiParams = new HashMap<String, Object>();
	private GlobalApplication application;
	/**
	 * Created in onCreate with this activity as the responser, before any listener that sends can
	 * run.
	 */
	public HttpAPIRequester requester;

	/**
	 * Broadcast action the location receiver listens for; the intent's address extra becomes the
	 * text of an outgoing message.
	 */
	public static String LOCATION_BCR = "location_bcr";
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Order id from the starting intent (0 if absent). It is sent with every message and passed to
	 * the history load.
	 */
	private int  odid;
	// 位置提交中的弹窗
	private LoadingDialog locationDialog;
	/**
	 * Dismissed by listRefreshHandler after every message it handles.
	 */
	private LoadingDialog dialog;
	
	private PowerManager localPowerManager = null;
	/**
	 * Built in initView with PROXIMITY_SCREEN_OFF_WAKE_LOCK, which turns the screen off while the
	 * proximity sensor is covered and the lock is held.
	 */
	private WakeLock localWakeLock = null;
	
	private SwipeRefreshLayout swipeLayout;
	
	private AudioManager audioManager;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		AppManager.getInstance().addActivity(this);
		// Keeps the soft keyboard hidden when the screen opens, so the chat list is visible first.
		getWindow().setSoftInputMode(  
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Screen size is read once here and used only for the crop output size in startPhotoZoom.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowWidth = wm.getDefaultDisplay().getWidth(); 
        windowHeight = wm.getDefaultDisplay().getHeight(); 
        // requester must exist before initView wires the send listeners and the location receiver,
        // which all call execute on it.
        requester = new HttpAPIRequester(this);
		// Widgets are looked up before initView, because initView and initData use them
		// immediately.
		findViewById();
		initView();

	}
	
	@Override
	protected void findViewById() {
		// Argument-free overload that fills every widget field; the calls that pass an id go to
		// Activity's own findViewById.
		btnOpenOperWindow = (Button) this
				.findViewById(R.id.chat_open_oper_window_btn);
		etSendmessage = (EditText) this.findViewById(R.id.chat_sendmessage_et);
		btnVoice = (Button) this
				.findViewById(R.id.chat_voice_btn);
		btnKeyboard = (Button) this
				.findViewById(R.id.chat_keyboard_btn);
		btnSend = (Button) this.findViewById(R.id.chat_send_btn);
		btnRcd = (TextView) this.findViewById(R.id.chat_rcd_btn);
		btnBack = (Button) this.findViewById(R.id.chat_btn_back);
		listview = (ListView) this.findViewById(R.id.chat_listview);
		tvTitle = (TextView) this.findViewById(R.id.chat_head_title_tv);
		chatHeadMoreBtn = (Button) this.findViewById(R.id.chat_head_more_btn);
		gridview = (GridView) this.findViewById(R.id.chat_more_gv);
		chatTopPopup = (LinearLayout) this.findViewById(R.id.chat_top_popup);
		rcChatPopup = this.findViewById(R.id.chat_rc_chat_popup);
		delRe = (LinearLayout) this.findViewById(R.id.del_re);
		volume = (ImageView) this.findViewById(R.id.volume);
		voiceRcdHintRcding = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_rcding);
		voiceRcdHintLoading = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_loading);
		voiceRcdHintTooshort = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_tooshort);
		sc_img1 = (ImageView) this.findViewById(R.id.sc_img1);
		voiceRcdOpenLayout = (LinearLayout) findViewById(R.id.voice_rcd_open_layout);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_container);  
		// A pull-down on the list calls onRefresh, which loads older history.
		swipeLayout.setOnRefreshListener(this);   
		// These colours cycle in the refresh spinner while history loads.
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,   
				android.R.color.holo_green_light,   
                android.R.color.holo_orange_light,   
                android.R.color.holo_red_light);  
	}

	@Override
	protected void initView() {
		dialog = new LoadingDialog(this);
		mSensor = new SoundMeter();
		audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Looked up once here; the proximity sensor and the wake lock below are set up together.
		mProximiny = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		localPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);  
        localWakeLock = this.localPowerManager.newWakeLock(  
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
		
		// initData must run before the listeners below are used, since they call
		// mAdapter.getCount() and would fail on a null adapter.
		initData();
		initMoreGridView();
		// Registered here and unregistered in onDestroy; the two must stay paired, or the
		// unregister call fails.
		registerBroadCastReceiver();
		// 动态设置发送按钮的可见
		etSendmessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The box text decides which button shows: any non-empty text shows Send and empty
				// text shows the voice button. A single space counts as text here, even though
				// sendMessage trims it.
				if (null != etSendmessage.getText().toString()
						&& !"".equals(etSendmessage.getText().toString())) {
					btnVoice.setVisibility(View.GONE);
					btnSend.setVisibility(View.VISIBLE);
				} else {
					btnVoice.setVisibility(View.VISIBLE);
					btnSend.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		// 打开键盘时隐藏更多窗口
		etSendmessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Marks the more grid as closed, so the next tap on btnOpenOperWindow opens it
				// again.
				isOpenMore = true;
				gridview.setVisibility(View.GONE);
				// Keeps the newest row in view while the keyboard opens.
				listview.setSelection(mAdapter.getCount() - 1);
				mAdapter.notifyDataSetChanged();

			}
		});

		// 发送文本消息
		btnSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// sendMessage declares Exception; anything it throws is reported through
					// CommonTools.sendException instead of crashing the click.
					sendMessage();
					listview.setSelection(mAdapter.getCount() - 1);
				} catch (Exception e) {
					CommonTools.sendException(e, ChatActivity.this, true);
				}
			}
		});

		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sets the application's web view type to ORDER_ACTIVITY before closing, as the
				// back key does in onKeyDown. Unlike the back key, this path does not clear the
				// list or destroy the adapter instance.
				application = (GlobalApplication) getApplicationContext();
				application.setWebViewType("ORDER_ACTIVITY");
				closeActivity();
			}
		});

		// 切换到语音消息
		btnVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listview.setSelection(mAdapter.getCount() - 1);
				btnVoice.setVisibility(View.GONE);
				btnKeyboard.setVisibility(View.VISIBLE);
				etSendmessage.setVisibility(View.GONE);
				btnRcd.setVisibility(View.VISIBLE);
				gridview.setVisibility(View.GONE);
				isOpenMore = true;
				// isOpenVocie set to true is what lets onTouchEvent run the recording logic.
				isOpenVocie = true;
				closeKeyboard();
			}
		});

		// 切换到键盘消息
		btnKeyboard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnVoice.setVisibility(View.VISIBLE);
				btnKeyboard.setVisibility(View.GONE);
				etSendmessage.setVisibility(View.VISIBLE);
				btnRcd.setVisibility(View.GONE);
				gridview.setVisibility(View.GONE);
				isOpenMore = true;
				isOpenVocie = false;
				// Focus is requested before showSoftInput, because the keyboard is shown only for
				// a view that has focus.
				etSendmessage.setFocusable(true);
				etSendmessage.setFocusableInTouchMode(true);
				etSendmessage.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) etSendmessage
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(etSendmessage, 0);
				listview.setSelection(mAdapter.getCount() - 1);
			}
		});

	
		// Returns false, so this listener leaves the touch unconsumed and the press is handled by
		// the view's default handling and the activity's onTouchEvent, where recording lives.
		btnRcd.setOnTouchListener(new android.view.View.OnTouchListener(){
			 public boolean onTouch(View v, MotionEvent event) {
			    return false;    
             } 
		});
		
		// 展示更多窗口
		btnOpenOperWindow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listview.setSelection(mAdapter.getCount() - 1);
				closeKeyboard();
				// isOpenMore true means the grid is currently hidden, so this tap shows it and
				// flips the flag; the next tap hides it again.
				if (isOpenMore) {
					gridview.setVisibility(View.VISIBLE);
					isOpenMore = false;
				} else {
					gridview.setVisibility(View.GONE);
					isOpenMore = true;
				}
			}
		});
	
		listview.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list closes the grid and the keyboard. Returning false leaves
				// scrolling and item clicks to the list itself.
				gridview.setVisibility(View.GONE);
				// 隐藏软键盘
				if (getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
				isOpenMore = true;
				return false;
			}
		});

		chatHeadMoreBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the order menu dialog with the current order id, product id and name.
				ChatTopDialog dialog = new ChatTopDialog(ChatActivity.this, odid, pid, proName,1);
					dialog.show();
				}
		});
	}

	// 按下返回键时先关闭更多窗口，否则退出聊天
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press only hides the more grid and is consumed. A press with the grid
		// hidden clears the message list, destroys the adapter instance and closes the screen.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			int visib = gridview.getVisibility();
			if (visib == View.VISIBLE) {
				gridview.setVisibility(View.GONE);
			} else {
				application = (GlobalApplication) getApplicationContext();
				application.setWebViewType("ORDER_ACTIVITY");
				ChatMsgViewAdapter.getInstance(this).getColl().clear();
				ChatMsgViewAdapter.destroy();
				closeActivity();
			}
		} else {
			// Every other key and action keeps the default behaviour.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void registerBroadCastReceiver() {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The address extra gets a location label prefixed and is sent as a plain text
					// message of type 0.
					String address = intent.getStringExtra("address");
					address = "位置:" + address;
					MUserinfo user = CommonTools
							.getMUserinfo(getApplicationContext());
					int uid = user.getId();
					ChatMsgEntity entity = new ChatMsgEntity();
					UserBiz userBiz = new UserBizImpl();
					Bitmap bitmap = userBiz.getUserHead(
							getApplicationContext(), uid);
					entity.setHead(bitmap);
					entity.setName(String.valueOf(uid));
					entity.setComMeg("1".equals(""));
					entity.setText(address);
					entity.setDate(DateUtil.getDate());
					ChatMsgViewAdapter.getInstance(getApplicationContext())
							.getColl().add(entity);
					listview.setSelection(mAdapter.getCount() - 1);
					apiParams = new HashMap<String, Object>();
					apiParams.put("content", address);
					apiParams.put("odid", odid);
					apiParams.put("sender", uid);
					apiParams.put("receiver", uid);
					apiParams.put("type", "0"); // 文本-0 声音-1 图片-2

					Type type = new TypeReference<JSONObject>() {
					}.getType();
					// requester reads apiParams through getRequestParams, which is why the map is
					// rebuilt just before this call.
					requester.execute(type, null, ServicesAPI.SERVER_URL + "/ichat/pull");

					// Closes the sending dialog opened by the grid's location item. locationDialog
					// is null if that item was never tapped, and the resulting exception goes to
					// the catch below.
					locationDialog.dismiss();
				} catch (Exception e) {
					CommonTools.sendException(e, ChatActivity.this, true);
				}

			}
		};
		// Only the LOCATION_BCR action reaches the receiver.
		IntentFilter it = new IntentFilter();
		it.addAction(LOCATION_BCR);
		registerReceiver(broadcastReceiver, it);
	}

	public void initMoreGridView() {
		// The order in which the three maps are added fixes the positions onItemClick switches on:
		// 0 is gallery, 1 is camera and 2 is location.
		ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> imageMap = new HashMap<String, Object>();
		imageMap.put("item_iv", R.drawable.icon_image);
		imageMap.put("item_tv", "照片");
		meumList.add(imageMap);

		HashMap<String, Object> photographMap = new HashMap<String, Object>();
		photographMap.put("item_iv", R.drawable.icon_photograph);
		photographMap.put("item_tv", "拍照");
		meumList.add(photographMap);

		HashMap<String, Object> shareLocationMap = new HashMap<String, Object>();
		shareLocationMap.put("item_iv", R.drawable.icon_share_location);
		shareLocationMap.put("item_tv", "发送位置");
		meumList.add(shareLocationMap);

		SimpleAdapter saMenuItem = new SimpleAdapter(this, meumList,
				R.layout.meunitem, new String[] { "item_iv", "item_tv" },
				new int[] { R.id.item_iv, R.id.item_tv });
		gridview.setAdapter(saMenuItem);

		gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				// 选择图片
				case 0:
					// Request code 2 routes the picked image to the gallery branch of
					// onActivityResult.
					Intent intentPhoto = new Intent(Intent.ACTION_PICK, null);
					intentPhoto.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intentPhoto, 2);
					break;
				// 拍照
				case 1:
					// The name is kept in cameraPicName because onActivityResult rebuilds the same
					// path from it for request code 1; the camera writes the full image to that
					// file.
					cameraPicName = DateUtil.getTime() + ".jpg";
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(CommonTools
									.getImagePath(getApplicationContext()),
									cameraPicName)));
					startActivityForResult(intent, 1);
					break;
				// 位置
				case 2:
					// The dialog stays up until the LOCATION_BCR broadcast arrives and the
					// receiver dismisses it.
					locationDialog = new LoadingDialog(ChatActivity.this,
							"正在发送,请稍等...");
					locationDialog.show();
					GlobalApplication.getInstance().requestLocationInfo();
					break;
				default:
					break;
				}
			}
		});
	}

	public void closeKeyboard() {
		// Acts only when a view has focus, since the window token is taken from the focused view;
		// it then scrolls to the newest row.
		if (getCurrentFocus() != null) {
			((InputMethodManager) ChatActivity.this
					.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			listview.setSelection(mAdapter.getCount() - 1);
		}
	}
	
	/**
	 * Decodes an image file so that its height ends up near 200 pixels. The first pass reads only
	 * the size; the second decodes with inSampleSize set to outHeight / 200, truncated and at
	 * least 1. For example, a 1600-pixel-high photo gives 8, and a 150-pixel-high one gives 0,
	 * which is raised to 1.
	 */
	private Bitmap getBitmap(String imgPath){    
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(imgPath,options);
                /*options.outHeight原始高*/
        int   bitmapH=(int) (options.outHeight/200f);
        if(bitmapH<=0){
                bitmapH=1;
        }
        options.inSampleSize=bitmapH;
        options.inJustDecodeBounds=false;
        Bitmap bitmap=BitmapFactory.decodeFile(imgPath,options);
        return bitmap;   
}
	
	
	/**
	 * Builds decode options with the given sample size (7 or 3 in onActivityResult), running
	 * System.gc() first to free memory before a large decode. inPurgeable lets the system reclaim
	 * the pixel memory on older Android versions.
	 */
	private BitmapFactory.Options getBitmapOption(int inSampleSize){
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
}


	/**
	 * Handles camera (1) and gallery (2) results. The picture is written to the image folder under
	 * cameraPicName, decoded again at sample size 7 and written over the same file, and then a
	 * local row and an upload are made. A cancelled result returns at once, without reaching
	 * super.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			MUserinfo user = CommonTools
					.getMUserinfo(getApplicationContext());
			Bitmap resizeBitmap = null;
			Bitmap bitmap = null;
			File f = null;
			if (resultCode == RESULT_CANCELED) {
				return;
			} else if (requestCode == 1) {
				f = new File(CommonTools
						.getImagePath(getApplicationContext()), cameraPicName);
				// Reads the file the camera wrote through EXTRA_OUTPUT, downscaled by getBitmap,
				// and rewrites it as JPEG at quality 100.
				bitmap = getBitmap(CommonTools
						.getImagePath(getApplicationContext())
						+ cameraPicName);
				OutputStream os = new FileOutputStream(CommonTools
						.getImagePath(getApplicationContext())
						+ cameraPicName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				
				// Second pass: the rewritten file is decoded at sample size 7 and stored again
				// below.
				resizeBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), getBitmapOption(7));

				File fileSave = new File(CommonTools
						.getImagePath(getApplicationContext())
						+ cameraPicName);
				FileOutputStream out = new FileOutputStream(fileSave);
				if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					out.flush();
					out.close();
				}
			}
			if (requestCode == 2) {
				Uri mImageCaptureUri = data.getData();
				if (mImageCaptureUri != null) {
						// Loads the picked image at full size, then gives it a fresh timestamp
						// name so it is stored as a new file in the image folder.
						bitmap = MediaStore.Images.Media.getBitmap(
								this.getContentResolver(), mImageCaptureUri);
						cameraPicName = DateUtil.getTime() + ".jpg";
						f = new File(CommonTools
								.getImagePath(getApplicationContext()),
								cameraPicName);
						OutputStream os = new FileOutputStream(CommonTools
								.getImagePath(getApplicationContext())
								+ cameraPicName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						
						resizeBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), getBitmapOption(7));

						File fileSave = new File(CommonTools
								.getImagePath(getApplicationContext())
								+ cameraPicName);
						FileOutputStream out = new FileOutputStream(fileSave);
						if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
							out.flush();
							out.close();
						}
				} else {
					// With no URI, the bitmap is taken from the data extra; f stays null on this
					// path.
					Bundle extras = data.getExtras();
					if (extras != null) {
						resizeBitmap = extras.getParcelable("data");
					}
				}
			}

			// Sending needs both a decoded bitmap and a stored file. The file's absolute path
			// becomes the row text, and msgType 2 marks the row as an image.
			if (null != resizeBitmap && f != null) {
				ChatMsgEntity entity = new ChatMsgEntity();
				UserBiz userBiz = new UserBizImpl();
				Bitmap bitmap2 = userBiz.getUserHead(getApplicationContext(),
						user.getId());
				entity.setHead(bitmap2);
				entity.setDate(DateUtil.getDate());
				entity.setName(String.valueOf(user.getId()));
				entity.setComMeg(false);
				entity.setText(f.getAbsolutePath());
				entity.setMsgType(2);
				// The list preview is decoded once more from the stored file, at sample size 3.
				BitmapDrawable smallDrawable = new BitmapDrawable(this.getResources(), BitmapFactory.decodeFile(f.getAbsolutePath(), getBitmapOption(3)));
				entity.setSmallDrawable(smallDrawable);
				ChatMsgViewAdapter.getInstance(this).getColl().add(entity);
				mAdapter.notifyDataSetChanged();
				listview.setSelection(listview.getCount() - 1);

				// Upload body: the File object goes under filedata and its name under file, with
				// fileType 2 for images.
				apiParams = new HashMap<String, Object>();
				apiParams.put("file", f.getName());
				apiParams.put("filedata", f);
				apiParams.put("fileType", "2");
				apiParams.put("sender", user.getId());
				apiParams.put("receiver", user.getId());
				apiParams.put("type", "0");
				apiParams.put("odid", odid);
				Type type = new TypeReference<JSONObject>() {
				}.getType();
				requester.execute(type, null, ServicesAPI.SERVER_URL + "/ichat/pull");

			}
		} catch (Exception e) {
			CommonTools.sendException(e, this, true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/***
	 * 裁剪图片
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Starts the system crop activity with request code 3 and asks for the cropped bitmap back
		// in the result through return-data. outputX gets the window height and outputY gets the
		// window width.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// outputX outputY 是裁剪图片宽高
		 intent.putExtra("outputX", windowHeight);  
         intent.putExtra("outputY", windowWidth);  
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Activity-level touch handler that runs voice recording while isOpenVocie is set. A press on
	 * the record button starts recording, and a release either cancels it (finger over delRe) or
	 * sends it. Every event in voice mode also updates the cancel zone. filePath is read again
	 * from getVoicePath on each call.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MUserinfo user = CommonTools
				.getMUserinfo(getApplicationContext());
		String filePath =  CommonTools.getVoicePath(getApplicationContext());
		// Without external storage nothing is recorded, and the event is reported as not handled.
		if (!Environment.getExternalStorageDirectory().exists()) {
			CommonTools.showShortToast(this, "No SDCard");
			return false;
		} else if (isOpenVocie) {
			int[] location=new  int[2]; 
			// These are the window coordinates of the button's top-left corner; the press test
			// below only checks that the touch lies below and to the right of it.
			btnRcd.getLocationInWindow(location); //获取在当前窗口内的绝对坐标

			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			
			int [] del_location = new int[2];
			delRe.getLocationInWindow(del_location);
			int del_Y = del_location[1];
			int del_x = del_location[0];
			// Recording starts only when idle (flag 1), so a second press during a recording is
			// ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
				if (!Environment.getExternalStorageDirectory().exists()) {
					CommonTools.showShortToast(this, "No SDCard");
					return false;
				}
				if (event.getY()>btn_rc_Y && event.getX()>btn_rc_X) {//判断是否在录音按钮上面
					
					btnRcd.setBackgroundResource(R.drawable.voice_text_activel);
					rcChatPopup.setVisibility(View.VISIBLE);
					voiceRcdHintLoading.setVisibility(View.VISIBLE);  
					voiceRcdHintRcding.setVisibility(View.GONE);  
					voiceRcdHintTooshort.setVisibility(View.GONE);  
					// After 300 ms the loading hint switches to the recording hint, unless a
					// too-short release has set isShosrt in the meantime.
					mHandler.postDelayed(new Runnable() {  
						public void run() { 
							if (!isShosrt) { 
								voiceRcdHintLoading.setVisibility(View.GONE);  
								voiceRcdHintRcding.setVisibility(View.VISIBLE);  
							}  
						} 
					}, 300); 
					delRe.setVisibility(View.GONE);
					voiceRcdOpenLayout.setVisibility(View.VISIBLE);
					startVoiceT = System.currentTimeMillis();
					// Each recording gets a timestamp name ending in .amr. voiceName carries that
					// name to the release event.
					voiceName = DateUtil.getTime() + ".amr";
					File file = new File(filePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					// Only this call's local filePath gets the name appended; the release builds
					// the path again as the folder plus voiceName.
					filePath = filePath+voiceName;
					start(filePath);
					flag = 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& flag == 2) {
				btnRcd.setBackgroundResource(R.drawable.voice_text_normal);
				// A release inside delRe's window rectangle cancels: recording stops and the file
				// is deleted.
				if ( event.getY() >= del_Y && event.getY() <= del_Y + delRe.getHeight() && event.getX() >= del_x && event.getX() <= del_x + delRe.getWidth() ) {
					rcChatPopup.setVisibility(View.GONE);
					delRe.setVisibility(View.GONE);
					voiceRcdOpenLayout.setVisibility(View.VISIBLE);
					stop();
					flag = 1;
					// filePath here is the bare folder again, freshly read at the top of this
					// call.
					File file = new File(filePath+voiceName);
					if (file.exists()) {
						file.delete();
					}
				}else {
					voiceRcdHintRcding.setVisibility(View.GONE);  
					stop();
					endVoiceT = System.currentTimeMillis();
					flag = 1;
					// Length in whole seconds, truncated. For example, 800 ms gives 0 and counts
					// as too short, while 1999 ms gives 1 and is sent.
					int time = (int) ((endVoiceT - startVoiceT) / 1000);
					
					if (time < 1) {  
							isShosrt = true;  
							voiceRcdHintLoading.setVisibility(View.GONE);  
							voiceRcdHintRcding.setVisibility(View.GONE);  
							voiceRcdHintTooshort.setVisibility(View.VISIBLE);  
							// The too-short hint and the popup clear after 500 ms, and isShosrt is
							// reset for the next press.
							mHandler.postDelayed(new Runnable() {  
								public void run() {  
									voiceRcdHintTooshort.setVisibility(View.GONE);  
									rcChatPopup.setVisibility(View.GONE);  
									isShosrt = false;  
								}  
							}, 500);  
							return false;  
					}
					ChatMsgEntity entity = new ChatMsgEntity();
					try {
						UserBiz userBiz = new UserBizImpl();
						Bitmap bitmap = userBiz.getUserHead(getApplicationContext(), user.getId());
						entity.setHead(bitmap);
						entity.setDate(DateUtil.getDate());
						entity.setName(String.valueOf(user.getId()));
						entity.setComMeg(false);
						entity.setTime(String.valueOf(time));
						// The row text is the local .amr path and msgType 1 marks voice; time
						// holds the seconds.
						entity.setText(filePath + voiceName);
						entity.setMsgType(1);
						ChatMsgViewAdapter.getInstance(this).getColl().add(entity);
						mAdapter.notifyDataSetChanged();
						listview.setSelection(listview.getCount() - 1);

						rcChatPopup.setVisibility(View.GONE);  
						apiParams = new HashMap<String, Object>();
						// Upload body: the file goes under filedata with fileType 1, and the
						// duration goes under voiceTime.
						apiParams.put("file", voiceName);
						apiParams.put("odid", odid);
						apiParams.put("filedata", new File(filePath + voiceName));
						apiParams.put("fileType", "1");
						apiParams.put("voiceTime", String.valueOf(time));
						apiParams.put("sender", user.getId());
						apiParams.put("receiver", user.getId());
						apiParams.put("type", "0"); // 文本-0   声音-1   图片-2

						Type type = new TypeReference<JSONObject>() {}.getType();
						requester.execute(type, null, ServicesAPI.SERVER_URL + "/ichat/pull");
					} catch (Exception e) {
						CommonTools.sendException(e, this, true);
					}
				}
			}
			// Runs for every event in voice mode, moves included. Above the button's top edge the
			// cancel zone shows, and inside its rectangle it is highlighted and the icon is
			// animated.
			if (event.getY() < btn_rc_Y) {//判断是否在录音按钮上方
				
				Animation mLitteAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc);
				Animation mBigAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc2);
				delRe.setVisibility(View.VISIBLE);
				voiceRcdOpenLayout.setVisibility(View.GONE);
				delRe.setBackgroundResource(R.drawable.voice_rcd_hint_bg);
				if (event.getY() >= del_Y && event.getY() <= del_Y + delRe.getHeight() && event.getX() >= del_x && event.getX() <= del_x + delRe.getWidth() ) {
					delRe.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
					sc_img1.startAnimation(mLitteAnimation);
	                sc_img1.startAnimation(mBigAnimation);
				}
			}else {
				// At or below the button's top edge, the normal recording layout comes back and
				// the cancel background is cleared.
				delRe.setVisibility(View.GONE);
			    voiceRcdOpenLayout.setVisibility(View.VISIBLE);
				delRe.setBackgroundResource(0);
			}
		}
		// Whatever the branch, the event ends with Activity's default handling.
		return super.onTouchEvent(event);
	}

	/**
	 * Starts recording to the given full path and schedules the first amplitude poll POLL_INTERVAL
	 * ms later.
	 */
	private void start(String name) {
		mSensor.start(name);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * Removes the posted tasks before stopping the meter, so no poll reads a stopped recorder,
	 * then resets the volume icon to the lowest level.
	 */
	private void stop() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		mSensor.stop();
		volume.setImageResource(R.drawable.amp1);
	}

	/**
	 * Truncates the amplitude to int and picks one of five icons: 0-1 gives amp1, 2-4 amp2, 5-7
	 * amp3, 8-10 amp4, and anything else amp5. For example, 6.8 becomes 6 and shows amp3, while
	 * 12.0 shows amp5.
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
		case 4:
			volume.setImageResource(R.drawable.amp2);
			break;
		case 5:
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 8:
		case 9:
		case 10:
			volume.setImageResource(R.drawable.amp4);
			break;
		default:
			volume.setImageResource(R.drawable.amp5);
			break;
		}
	}

	/**
	 * Runnable that calls stop(); stop() also removes it from mHandler.
	 */
	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	/**
	 * Reads the amplitude, updates the icon and reposts itself, so it keeps running every
	 * POLL_INTERVAL ms until stop() removes it.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	@Override
	public void onMessageReceived(com.dalratec.app.cim.nio.mutual.Message message) {
		// 处理消息
		if (message.getType().equals("999")) {
			CIMPushManager.stop(this);
			showToask("你被迫下线!");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}else {
			putMessageToList(message);
			// A stored value of 0, which is also the default when the key is unset, means sound is
			// on; any other value silences it.
			if(0 == getSharedPreferences("voiceSwitch", MODE_PRIVATE).getInt("voiceSwitch", 0)){
				MediaPlayer mp = MediaPlayer.create(this, R.raw.classic);    
				mp.start();
			}
			// Same rule for vibration, which lasts 200 ms.
			if(0 == getSharedPreferences("vibrationSwitch", MODE_PRIVATE).getInt("vibrationSwitch", 0)){
				VibratorUtil.vibrate(this, 200);
			}
		}
	}

	/**
	 * Binds the list to the adapter and reads odid, pid and proName from the intent, with the ints
	 * defaulting to 0. Cached messages from the application are each inserted at index 0, so their
	 * order reverses: a cached [a, b, c] ends up as [c, b, a], ahead of any rows already present.
	 */
	public void initData() {
		mAdapter = ChatMsgViewAdapter.getInstance(this);
		ChatMsgViewAdapter.setListView(listview);
		listview.setAdapter(mAdapter);
		Intent intent = getIntent(); 
		odid = intent.getIntExtra("odid", 0);
		pid = intent.getIntExtra("pid", 0);
		proName = intent.getStringExtra("proName");
		tvTitle.setText(proName);
		List<ChatMsgEntity> list = ((GlobalApplication)getApplicationContext()).getChatList(); 
		if(list != null){
		for(ChatMsgEntity chatMsgEntity : list){
			mAdapter.getColl().add(0,chatMsgEntity);
		}
		}
	}

	/**
	 * Builds an incoming row. msgType comes from Integer.valueOf on the message type, so a
	 * non-numeric type throws and is reported by the catch without adding a row.
	 */
	public void putMessageToList(com.dalratec.app.cim.nio.mutual.Message message) {
		try {
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setName(message.getSender());
			entity.setComMeg(true);
			entity.setText(message.getContent());
			entity.setDate(DateUtil.getDate());
			String type = message.getType();
			// 判断是消息类型区分语音和文本
			entity.setMsgType(Integer.valueOf(type));
			// For images, the row text is the local path built from the image folder and the
			// message's file name; the file name and directory are also kept on the row.
			if("2".equals(type)){
			String filePath =  fileInFolder(CommonTools.getImagePath(getApplicationContext()), message.getFile());
			entity.setText(filePath);
			entity.setFileName(message.getFile());
			entity.setFileDir(message.getFileDir());
			}
			ChatMsgViewAdapter.getInstance(this).getColl().add(entity);
			ChatMsgViewAdapter.getInstance(this).notifyDataSetChanged();
			// Scrolls to the last row; the calls that follow nudge the list further toward the
			// bottom.
			listview.setSelection(ChatMsgViewAdapter.getInstance(this).getCount() - 1);
			
			listview.setSelection(listview.getBottom());
			
			listview.smoothScrollBy(1, 0);
			
		} catch (Exception e) {
			CommonTools.sendException(e, this, true);
		}

	}

	/**
	 * Joins the folder and the last path segment of name, adding no separator, so the folder must
	 * end with one. For example, "x/y/c.jpg" gives folder + "c.jpg". A name of "." or ".." yields
	 * just the folder, and a null name gives the folder followed by the text "null".
	 */
	private static String fileInFolder(String folder, String name) {
		if (name == null) {
			return folder + name;
		}
		String fileName = new File(name).getName();
		if (".".equals(fileName) || "..".equals(fileName)) {
			fileName = "";
		}
		return folder + fileName;
	}

	/**
	 * Returns the on-screen row view when pos is visible; otherwise it asks the adapter for a new
	 * view. For example, with first visible 5 and 4 children, last is 8: pos 7 returns child 2,
	 * and pos 10 gets a freshly built view.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;
		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * Adds the trimmed text as an outgoing row (msgType 0) and clears the box; text made only of
	 * spaces just clears the box. The request below runs after either branch, with the trimmed
	 * text as content.
	 */
	private void sendMessage() throws Exception  {
		MUserinfo user = CommonTools
				.getMUserinfo(getApplicationContext());
		int uid = user.getId();
		String contString = etSendmessage.getText().toString().trim();
		if (contString.length() > 0) {
			ChatMsgEntity entity = new ChatMsgEntity();
			try {
				UserBiz userBiz = new UserBizImpl();
				Bitmap bitmap = userBiz.getUserHead(getApplicationContext(), uid);
				entity.setHead(bitmap);
				entity.setDate(DateUtil.getDate());
				entity.setName(String.valueOf(uid));
				entity.setComMeg(false);
				entity.setText(contString);
				entity.setMsgType(0);
				ChatMsgViewAdapter.getInstance(this).getColl().add(entity);
				mAdapter.notifyDataSetChanged();
				etSendmessage.setText("");
				listview.setSelection(listview.getCount() - 1);
			} catch (Exception e) {
				CommonTools.sendException(e, this, true);
			}

		} else {
			etSendmessage.setText("");
		}
		// Body read by requester through getRequestParams.
		apiParams = new HashMap<String, Object>();
		apiParams.put("content", contString);
		apiParams.put("odid", odid);
		apiParams.put("sender", uid);
		apiParams.put("receiver", uid);
		apiParams.put("type", "0"); // 文本-0 声音-1 图片-2

		Type type = new TypeReference<JSONObject>() {
		}.getType();
		requester.execute(type, null, ServicesAPI.SERVER_URL + "/ichat/pull");
	}

	@Override
	public void onSuccess(Object data, List<?> list, Page page, String code,
			String url) {
		// On code 200, the row that is last at that moment gets setClosePro(true) and is written
		// back at the same index before the list is redrawn.
		if (CIMConstant.ReturnCode.CODE_200.equals(code)) {
			ChatMsgEntity chatMsgEntity = (ChatMsgEntity) listview.getItemAtPosition(listview.getCount() - 1);
			chatMsgEntity.setClosePro(true);
			ChatMsgViewAdapter.getInstance(this).getColl().set(listview.getCount() - 1, chatMsgEntity);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFailed(Exception cause) {
	}

	@Override
	public Map<String, Object> getRequestParams() {
		// Returns the map built by the most recent send; requester calls this to build the
		// request.
		return apiParams;
	}

	@Override
	public void onRequest() {
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Created on the main thread, so its callback runs there. A 257 message carries the rows from
	 * listThread, already oldest first, and they go to the front of the list. The dialog is
	 * dismissed for any message.
	 */
	private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				// 加载的记录在主线程放入列表
				ChatMsgViewAdapter.getInstance(getApplicationContext()).getColl().addAll(0, (List<ChatMsgEntity>) msg.obj);
				mAdapter.notifyDataSetChanged();
				listview.setSelection(mAdapter.getCount() - 1);
				//设置动画消失
				swipeLayout.setRefreshing(false);
				break;
			default:
				break;
			}
			dialog.dismiss();
			return false;
		}
	});

	private int page = 1;
	/**
	 * Used only as a Runnable by onRefresh. It passes odid, the current row count and a page size
	 * of 10 to loadHistoryO, then copies each returned entry into a new row.
	 */
	private Thread listThread = new Thread(new Runnable() {
		public void run() {
			MUserinfo user = CommonTools
					.getMUserinfo(getApplicationContext());
			UserBiz userBiz = new UserBizImpl();
			List<ChatMsgEntity> rows = new ArrayList<ChatMsgEntity>();
			int size = 10;
			try {
				ChatMsgEntity entity = new ChatMsgEntity();
				Map<String, Object> resultMap = userBiz.loadHistoryO(odid, ChatMsgViewAdapter.getInstance(getApplicationContext()).getColl().size(), size);
				List<ChatMsgEntity> cmeList = (List<ChatMsgEntity>) resultMap.get("cmeList");
				if (cmeList != null && cmeList.size() > 0) {
					for (int i = 0; i < cmeList.size(); i++) {
						entity = new ChatMsgEntity();
						entity.setDate(cmeList.get(i).getDate());
						entity.setName(cmeList.get(i).getName());
						entity.setMsgType(cmeList.get(i).getMsgType());
						entity.setComMeg(cmeList.get(i).isComMeg());
						entity.setSenderKey(cmeList.get(i).getSenderKey());
						// The row text depends on the type: 0 keeps the text, 1 maps the voice
						// name into the local voice folder, and 2 maps the file name into the
						// image folder.
						switch (cmeList.get(i).getMsgType()) {
						case 0:
							entity.setText(cmeList.get(i).getText());
							break;
						case 1:
							String voicePath =  CommonTools.getVoicePath(getApplicationContext());
							entity.setText(fileInFolder(voicePath, cmeList.get(i).getText()));
							entity.setTime(cmeList.get(i).getTime());
							break;
						case 2:
							String imagePath =  fileInFolder(CommonTools.getImagePath(getApplicationContext()), cmeList.get(i).getFileName());
							entity.setText(imagePath);
							entity.setFileName(cmeList.get(i).getFileName());
							entity.setFileDir(cmeList.get(i).getFileDir());
							break;
						default:
							break;
						}
						// History rows are marked closed straight away, like a sent row after a
						// 200 reply.
						entity.setClosePro(true);
						Bitmap bitmap = userBiz.getUserHead(getApplicationContext(), user.getId());
						// Only outgoing rows get the current user's head image; incoming rows are
						// left without one here.
						if (!entity.isComMeg()) {
							entity.setHead(bitmap);
						}
						// Inserting at 0 reverses the loaded order: loaded [m1, m2, m3] becomes
						// [m3, m2, m1].
						rows.add(0, entity);
					}
				}

			} catch (Exception e) {
				CommonTools.sendException(e, ChatActivity.this, false);
			}
			// The message is sent even after an exception, carrying whatever rows were gathered,
			// so the handler always stops the spinner and dismisses the dialog.
			Message msg = new Message();
			msg.what = 257;
			msg.obj = rows;
			listRefreshHandler.sendMessage(msg);
		}
	});

	@Override
	public void onRefresh() {
		// Each pull-down submits listThread's run to a new ThreadPool.
		new ThreadPool().submit(listThread);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the message list so rows do not carry over to the next chat screen, then
		// releases the receiver registered in initView.
		ChatMsgViewAdapter.getInstance(this).getColl().clear();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	
	@Override
	protected void onPause() {
		super.onPause();
        // Only logs the pause on top of the default handling.
        Log.i(TAG, "onPause called.");  
	}

	// Print onStop() log  
    @Override  
    protected void onStop() {  
    	super.onStop();
        // Only logs the stop on top of the default handling.
        Log.i(TAG, "onStop called.");  
    }  
  
    // Print onSaveInstanceState()  
    @Override  
    protected void onSaveInstanceState(Bundle savedInstanceState) {  
        // Logs before saving; no chat state is added to the bundle here.
        Log.i(TAG, "onSaveInstanceState called ");  
  
        super.onSaveInstanceState(savedInstanceState);  
    }  
  
    // Print onRestoreInstanceState()  
    @Override  
    protected void onRestoreInstanceState(Bundle savedInstanceState) {  
        // Logs, then restores only what the default implementation saved.
        Log.i(TAG, "onRestoreInstanceState called.");  
      
        super.onRestoreInstanceState(savedInstanceState);  
    }  
}
