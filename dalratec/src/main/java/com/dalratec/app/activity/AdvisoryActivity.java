/*
 * Runs a consulting chat screen where the user sends text, press-and-hold voice clips, and photos
 * from the gallery or camera. Each message is added to the list held by the shared
 * AdvisoryMsgViewAdapter instance and posted to the server's /ichat/pull endpoint through an
 * HttpAPIRequester, which reads its parameters back through getRequestParams. Incoming push
 * messages arrive in onMessageReceived and are appended to the same list, with optional sound and
 * vibration. Pull-to-refresh loads older history on a worker thread and passes it to a main-thread
 * handler that adds it at the top. The adapter's contents are cleared and the adapter destroyed
 * when the user leaves by the back button or key, and again in onDestroy.
 */
package com.dalratec.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.dalratec.app.adapter.AdvisoryMsgViewAdapter;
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
import com.dalratec.app.common.ImageUtil;
import com.dalratec.app.common.SoundMeter;
import com.dalratec.app.common.VibratorUtil;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.ChatMsgEntity;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/****************************************
 * 功能说明: 咨询聊天界面
 * 
 * 类      名: AdvisoryActivity
 *
 ****************************************
 */
public class AdvisoryActivity extends CIMMonitorActivity implements View.OnClickListener, HttpAPIResponser, SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Delay in milliseconds between volume samples while recording; used both to schedule the
	 * first poll in start() and by mPollTask to reschedule itself.
	 */
	private static final int POLL_INTERVAL = 300; // 录音检测频率
	
	private AdvisoryMsgViewAdapter mAdapter; //聊天适配器
	
	private Button btnKeyboard, btnVoice, btnSend, btnBack, btnOpenOperWindow; //键盘,按住说话,发送,返回,发送功能按钮
	private EditText etSendmessage; //发送信息
	private ListView listview; //聊天列表
	private LoadingDialog dialog; //菊花
	
	private View rcChatPopup; //按住说话控件
	
	private AudioManager audioManager; //声音控制
	
	private LinearLayout delRe; //删除录音提示
	
	/**
	 * 1 means idle and 2 means a recording is in progress: ACTION_DOWN starts a clip only while
	 * this is 1, and ACTION_UP finishes one only while it is 2.
	 */
	private int flag = 1; //录音控制标志
	private int windowWidth, windowHeight; //窗口宽高
	private String cameraPicName;
	/**
	 * Set while the too-short hint is showing, so the delayed switch from the loading hint to the
	 * recording hint does not run over it.
	 */
	private boolean isShosrt = false; //是否录音太短
	private long startVoiceT, endVoiceT; //录音开始时间,录音结束时间
	/**
	 * True means the more-functions grid is closed and the next press of btnOpenOperWindow opens
	 * it; every path that hides the grid sets it back to true.
	 */
	private boolean isOpenMore = true; //是否打开更多条件表情等控件
	
	
	private TextView btnRcd; //按住说话选择控件
	private ImageView volume;
	private LinearLayout voiceRcdHintRcding, //录音中提示
			voiceRcdHintLoading, //录音初始化中提示
			voiceRcdHintTooshort, // 录音时间太短提示
			voiceRcdOpenLayout; //录音窗口
	private ImageView sc_img1;
	private SoundMeter mSensor;
	/**
	 * When true, onTouchEvent treats touches as press-and-hold recording; the voice and keyboard
	 * buttons switch it.
	 */
	private boolean isOpenVocie = false; //是否语音聊天
	
	private GridView gridview; //更多功能九宫格
	
	public HttpAPIRequester requester;
	/**
	 * Replaced with a fresh map before each request, because getRequestParams returns whatever
	 * this field holds at the time.
	 */
	public HashMap<String, Object> apiParams = new HashMap<String, Object>(); //请求参数
	private GlobalApplication application; //用于获取应用全局变量
	/**
	 * Timestamp-based .amr name chosen on ACTION_DOWN and reused on ACTION_UP to find, send or
	 * delete the same clip.
	 */
	private String voiceName; //录音文件名称
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advisory);
		// 添加到AppManager中
		AppManager.getInstance().addActivity(this);
		
		// Keeps the soft keyboard hidden when the screen opens, so the chat list is visible first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowWidth = wm.getDefaultDisplay().getWidth();
		windowHeight = wm.getDefaultDisplay().getHeight();
		
		// The requester must exist before initView, because initView calls initData, which may
		// post the opening question right away.
		requester = new HttpAPIRequester(this);
		findViewById();
		initView();
	}
	
	/** 查找Activity中的控件 */
	@Override
	protected void findViewById() {
		btnOpenOperWindow = (Button) findViewById(R.id.advisory_open_oper_window_btn);
		etSendmessage = (EditText) findViewById(R.id.advisory_sendmessage_et);
		btnVoice = (Button) findViewById(R.id.advisory_voice_btn);
		btnKeyboard = (Button) findViewById(R.id.advisory_keyboard_btn);
		btnSend = (Button) findViewById(R.id.advisory_send_btn);
		btnRcd = (TextView) findViewById(R.id.advisory_rcd_btn);
		btnBack = (Button) findViewById(R.id.advisory_btn_back);
		listview = (ListView) findViewById(R.id.advisory_listview);
		rcChatPopup = findViewById(R.id.advisory_rc_chat_popup);
		delRe = (LinearLayout) findViewById(R.id.del_re);
		volume = (ImageView) findViewById(R.id.volume);
		voiceRcdHintRcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
		voiceRcdHintLoading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
		voiceRcdHintTooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
		sc_img1 = (ImageView) findViewById(R.id.sc_img1);
		voiceRcdOpenLayout = (LinearLayout) findViewById(R.id.voice_rcd_open_layout);
		gridview = (GridView) findViewById(R.id.advisory_more_gv);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.advisory_swipe_container);
		swipeLayout.setOnRefreshListener(this);
		//设置下拉刷新的按钮的颜色
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
	}
	/** Activity中控件设置监听 */
	@Override
	protected void initView() {
		
		//菊花进度
		dialog = new LoadingDialog(this);
		// Shown here and dismissed at the end of initData, or after a history pull in
		// listRefreshHandler.
		dialog.show();
		
		mSensor = new SoundMeter();
		audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		mProximiny = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		localPowerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		localWakeLock = this.localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
		
		// The adapter is given the list view before initData attaches the adapter and fills it.
		AdvisoryMsgViewAdapter.setListView(listview); //将listview传给适配器
		//聊天列表初始化
		initData();
		
		//初始化更多条件表情控件
		initMoreGridView();
		
		
		//发送文本信息,切换发送按钮
		etSendmessage.addTextChangedListener(new TextWatcher() {
			
			//输入字符串时的处理
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Empty input shows the voice button and any text shows the send button, so the
				// two buttons swap as the user types.
				if(etSendmessage.getText().toString() == null || "".equals(etSendmessage.getText().toString())){
					btnVoice.setVisibility(View.VISIBLE);
					btnSend.setVisibility(View.GONE);
				}else{
					btnVoice.setVisibility(View.GONE);
					btnSend.setVisibility(View.VISIBLE);
				}
			}
			
			//输入字符串之前的处理
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			//输入字符串之后的处理
			public void afterTextChanged(Editable s) {}
		});
		
		//若编辑聊天文字时,闭合更多条件表情
		etSendmessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gridview.setVisibility(View.GONE);
				isOpenMore = true;
				mAdapter.notifyDataSetChanged();
				// Scrolls to the newest row, index count minus one, after refreshing the list.
				listview.setSelection(mAdapter.getCount() - 1);
			}
		});
		
		//发送信息按钮
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					sendMessage();
					mAdapter.notifyDataSetChanged();
					listview.setSelection(mAdapter.getCount() - 1);
				} catch (Exception e) {
					CommonTools.sendException(e, AdvisoryActivity.this, true);
				}
			}
		});
		
		//返回
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				application = (GlobalApplication) getApplicationContext();
				//设置上一个webview为CHAT_ACTIVITY
				application.setWebViewType("CHAT_ACTIVITY");
				// Clears the shared message list before destroying the adapter, so a later
				// getInstance does not find the old conversation.
				AdvisoryMsgViewAdapter.getInstance(getApplicationContext()).getColl().clear(); //清除聊天内容
				AdvisoryMsgViewAdapter.destroy(); //清除聊天适配器资源
				closeActivity();
			}
		});
		
		//按住说话按钮
		btnVoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				listview.setSelection(mAdapter.getCount() - 1);
				btnVoice.setVisibility(View.GONE);
				btnKeyboard.setVisibility(View.VISIBLE);
				etSendmessage.setVisibility(View.GONE);
				btnRcd.setVisibility(View.VISIBLE);
				gridview.setVisibility(View.GONE); //更多条件表情设为不可见
				isOpenMore = true; //设为可开启
				// Switches onTouchEvent into recording mode; the text box is hidden and the record
				// button shown in its place.
				isOpenVocie = true; //设为语音输入
				closeKeyboard(); //收起键盘
			}
		});

		//切换文本按钮
		btnKeyboard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				btnVoice.setVisibility(View.VISIBLE);
				btnKeyboard.setVisibility(View.GONE);
				etSendmessage.setVisibility(View.VISIBLE);
				btnRcd.setVisibility(View.GONE);
				gridview.setVisibility(View.GONE); //更多条件表情设为不可见
				isOpenMore = true;	//设为可开启
				isOpenVocie = false; //设为文字输入
				
				etSendmessage.setFocusable(true);
				etSendmessage.setFocusableInTouchMode(true);
				etSendmessage.requestFocus();
				
				InputMethodManager inputManager = (InputMethodManager) etSendmessage.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

				// The text box is made focusable and given focus first, so the keyboard has a view
				// to attach to.
				inputManager.showSoftInput(etSendmessage, 0); //显示软件键盘
				listview.setSelection(mAdapter.getCount() - 1);
			}
		});
		
		//按住说话监听
		btnRcd.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed by this listener.
				return false;
			}
		});
		
		//打开或关闭更多功能
		btnOpenOperWindow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listview.setSelection(mAdapter.getCount() - 1);
				//收起键盘
				closeKeyboard();
				//更多条件表情是否显示
				if(isOpenMore){
					gridview.setVisibility(View.VISIBLE);
					isOpenMore = false;
				} else{
					gridview.setVisibility(View.GONE);
					isOpenMore = true;
				}
			}
		});

		listview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gridview.setVisibility(View.GONE);
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(getCurrentFocus()  
				                    .getWindowToken(),   
				            InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				isOpenMore = true;
				// Returning false lets the list still scroll after the grid and keyboard are
				// closed.
				return false;
			}
		});
	}
	
	/**
	 * 按键监听(页返回上一页)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press only closes the more-functions grid when it is open; a press with
		// the grid closed tears down the chat the same way the back button does.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			int visibleFlag = gridview.getVisibility();
			if (visibleFlag == View.VISIBLE){
				gridview.setVisibility(View.GONE);
				return true;
			}else{
				application = (GlobalApplication) getApplicationContext();
				//设置上一个webview为CHAT_ACTIVITY
				application.setWebViewType("CHAT_ACTIVITY");
				AdvisoryMsgViewAdapter.getInstance(getApplicationContext()).getColl().clear(); //清除聊天内容
				AdvisoryMsgViewAdapter.destroy(); //清除聊天适配器资源
				closeActivity();//关闭当前activity
				return true;
			}
		
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * 初始化更多条件表情
	 */
	public void initMoreGridView(){
		ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String,Object>>();//菜单数据
		
		//添加照片数据
		HashMap<String, Object> mapPhoto = new HashMap<String, Object>();
		mapPhoto.put("item_iv", R.drawable.icon_image); //在流畅度条件下 setImageResource 要比 setBackgroundResources 快
		mapPhoto.put("item_tv", "照片");
		meumList.add(mapPhoto);
		
		//添加拍照数据
		HashMap<String, Object> mapPhotograph = new HashMap<String, Object>();
		mapPhotograph.put("item_iv", R.drawable.icon_photograph); //在流畅度条件下 setImageResource 要比 setBackgroundResources 快
		mapPhotograph.put("item_tv", "拍照");
		meumList.add(mapPhotograph);
		SimpleAdapter saMenuItem = new SimpleAdapter(this, meumList,//数据来源
				R.layout.meunitem,//菜单项的XML布局
				//动态数组与菜单项对应的子项
				new String[] { "item_iv", "item_tv" }, 
				//菜单项布局里面的ImageView和TextView的ID  
				new int[] { R.id.item_iv, R.id.item_tv });
		//添加并且显示
		gridview.setAdapter(saMenuItem);
		//添加消息处理
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
		
			public void onItemClick(AdapterView<?> parent,  
					View view, int itemId, long id) {
				// Position 0 is the gallery, started with request code 2; position 1 is the
				// camera, started with request code 1; onActivityResult tells them apart by these
				// codes.
				switch (itemId) {
				case 0: 			//打开图库
					//获取图片
					Intent intentPhoto = new Intent(Intent.ACTION_PICK,null);     
					intentPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");  
					startActivityForResult(intentPhoto, 2); 
					break;
				case 1:				//打开照相机
					// The name is kept in the field because onActivityResult must rebuild the same
					// path to read the camera's output.
					cameraPicName = DateUtil.getTime() + ".jpg";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
					// The camera writes its full-size image straight to this file in the image
					// directory instead of returning only a thumbnail.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(CommonTools.getImagePath(getApplicationContext()), cameraPicName)));  
					startActivityForResult(intent, 1);
					break;
				default:
					break;
				}
					
			}  
      });
	}
	
	/**
	 * 获取listView特定位置的view
	 * 
	 * @param pos
	 * @param listView
	 * @return
	 */
	public View getViewByPosition(int pos, ListView listView) {
		// Visible rows are reused from the list's children; any other position gets a fresh view
		// from the adapter. With first visible position 5 and 4 children, rows 5 to 8 are visible,
		// so position 7 returns child 2 and position 12 is built anew.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
		    return listView.getAdapter().getView(pos, null, listView);
		} else {
		    final int childIndex = pos - firstListItemPosition;
		    return listView.getChildAt(childIndex);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdvisoryMsgViewAdapter.getInstance(this).getColl().clear(); //清除聊天内容
		AdvisoryMsgViewAdapter.destroy(); //清除聊天适配器资源
	}
	
	/**
	 * 收起键盘
	 */
	public void closeKeyboard(){
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(getCurrentFocus()  
	                    .getWindowToken(),   
	            InputMethodManager.HIDE_NOT_ALWAYS);
			// The refresh and scroll happen only when a view had focus and the keyboard was
			// hidden.
			mAdapter.notifyDataSetChanged();
			listview.setSelection(mAdapter.getCount() - 1);
		}
	}
	
	/**
	 * Decodes in two passes: the first reads only the size, the second decodes with a sample size
	 * of the height divided by 200, truncated and at least 1. A 1000-pixel-high photo gives 5; one
	 * 150 pixels high gives 0, raised to 1.
	 */
	private Bitmap getBitmap(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;//只读取图片尺寸
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;//读取图片内容
		int hh = (int) (options.outHeight / 200f);//设置缩放比例
		if (hh <= 0) {
			hh = 1;
		}
		options.inSampleSize = hh;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}
	private BitmapFactory.Options getBitmapOption(int inSampleSize){
        // Requests a garbage collection before each decode that uses these options, and marks the
        // bitmap purgeable with the given sample size.
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			MUserinfo user = CommonTools.getMUserinfo(getApplicationContext());
			Bitmap photo = null;
			File file = null;
			
			// A cancelled pick or capture returns at once, before the super call at the end.
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			// Camera result: the file is rewritten twice in place, first from the height-scaled
			// decode, then from a decode with inSampleSize 7. The path is built both as File(dir,
			// name) and by string concatenation, so the image path must end with a separator for
			// both to name the same file.
			if(requestCode == 1){
				file = new File(CommonTools.getImagePath(getApplicationContext()), cameraPicName);
				photo = getBitmap(CommonTools.getImagePath(getApplicationContext()) + cameraPicName);
				//将压缩后的图像另存
				OutputStream os=new FileOutputStream(CommonTools.getImagePath(getApplicationContext()) + cameraPicName); 
				photo.compress(Bitmap.CompressFormat.JPEG, 100, os);
				
				photo = BitmapFactory.decodeFile(file.getAbsolutePath(), getBitmapOption(7));
				File fileSave = new File(CommonTools.getImagePath(getApplicationContext()) + cameraPicName);
				FileOutputStream fos = new FileOutputStream(fileSave);
				
				if (photo.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
					fos.flush();
					fos.close();
				}
			}
			// Gallery result: the picked image is saved under a new timestamp name, read back,
			// scaled to 600 by 800 by ImageUtil.zoomBitmap, and saved again over the same file.
			if(requestCode == 2) {
				Uri mImageCaptureUri = data.getData();	//获得图片的uri
				if (mImageCaptureUri != null) {
					photo = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageCaptureUri);
					cameraPicName = DateUtil.getTime() + ".jpg";
					file = new File(CommonTools.getImagePath(getApplicationContext()), cameraPicName);
					//将压缩后的图像另存
					OutputStream os=new FileOutputStream(CommonTools.getImagePath(getApplicationContext()) + cameraPicName); 
					photo.compress(Bitmap.CompressFormat.JPEG, 100, os);
					photo = ImageUtil.zoomBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), 600, 800);
					File fileSave = new File(CommonTools.getImagePath(getApplicationContext()) + cameraPicName);
					FileOutputStream fos = new FileOutputStream(fileSave);
					
					if (photo.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
						fos.flush();
						fos.close();
					}
				}
				else {
					// Without a Uri only the returned thumbnail is taken; file stays null, so the
					// check below adds no message.
					Bundle extras = data.getExtras();
					if (extras != null) {
						photo = (Bitmap) extras.getParcelable("data");
					}
				}
			}
			
			// Both a bitmap and a saved file are needed; the message carries the file's path as
			// its text and type 2, the image type also used in history loading.
			if (photo != null && file != null) {
				ChatMsgEntity entity = new ChatMsgEntity();
				UserBiz userBiz = new UserBizImpl();
				Bitmap head = userBiz.getUserHead(getApplicationContext(), user.getId());
				entity.setHead(head);
				entity.setDate(DateUtil.getDate());
				entity.setName(String.valueOf(user.getId()));
				entity.setComMeg(false);
				entity.setMsgType(2);
				entity.setText(file.getAbsolutePath());
				// The list thumbnail is decoded from the saved file with inSampleSize 3.
				entity.setSmallDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(file.getAbsolutePath(), getBitmapOption(3))));
				AdvisoryMsgViewAdapter.getInstance(this).getColl().add(entity);
				mAdapter.notifyDataSetChanged();
				listview.setSelection(listview.getCount() - 1);
				
				apiParams = new HashMap<String, Object>();
				// The upload sends the file's name, the File itself and fileType 2; sender and
				// receiver are both the logged-in user's id.
				apiParams.put("file", file.getName());
				apiParams.put("filedata", file);
				apiParams.put("fileType", "2");
				apiParams.put("sender", user.getId());
				apiParams.put("receiver", user.getId());
				apiParams.put("type",  "0");
				requester.execute(new TypeReference<JSONObject>() {
				}.getType(), null, ServicesAPI.SERVER_URL + "/ichat/pull");
			}
		}catch(Exception e){
			CommonTools.sendException(e, this, true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		MUserinfo user = CommonTools.getMUserinfo(getApplicationContext());
		String filePath = CommonTools.getVoicePath(getApplicationContext());
		// Without external storage no recording can be saved, so the touch is dropped before any
		// recording state changes.
		if(!Environment.getExternalStorageDirectory().exists()) {
			CommonTools.showShortToast(this, "No SDCard");
			return false;
		}
		if (isOpenVocie) {
			int[] location = new int[2];
			btnRcd.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			
			int[] del_location = new int[2];
			delRe.getLocationInWindow(del_location); //获取在当前窗口内的绝对坐标
			int del_Y = del_location[1];
			int del_x = del_location[0];
			
			if(event.getAction() == MotionEvent.ACTION_DOWN && flag == 1){
				
				if(!Environment.getExternalStorageDirectory().exists()) {
					CommonTools.showShortToast(this, "No SDCard");
					return false;
				}
				
				// The press counts as on the record button when it is below and right of the
				// button's top-left corner in window coordinates.
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {//判断手势按下的位置是否是语音录制按钮的范围内
					btnRcd.setBackgroundResource(R.drawable.voice_text_activel);
					rcChatPopup.setVisibility(View.VISIBLE);
					voiceRcdHintLoading.setVisibility(View.VISIBLE);
					voiceRcdHintRcding.setVisibility(View.GONE);
					voiceRcdHintTooshort.setVisibility(View.GONE);
					// After 300 milliseconds the loading hint gives way to the recording hint,
					// unless a too-short clip has set isShosrt in the meantime.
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
					voiceName = DateUtil.getTime() + ".amr";
					
					// 创建文件夹
					File file = new File(filePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					// Only the local copy becomes the full file path; on ACTION_UP filePath is
					// read again as the directory, so directory plus voiceName rebuilds this path.
					filePath = filePath + voiceName;
					start(filePath);
					// Marks the recording as started so that only the matching ACTION_UP ends it.
					flag = 2;
				}
			} 
			else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {//松开手势时执行录制完成
				btnRcd.setBackgroundResource(R.drawable.voice_text_normal);
				//判断是否在删除范围内
				if(event.getY() >= del_Y && event.getY() <= del_Y + delRe.getHeight()
						&& event.getX() >= del_x && event.getX() <= del_x + delRe.getWidth()){
					rcChatPopup.setVisibility(View.GONE);
					delRe.setVisibility(View.GONE);
					voiceRcdOpenLayout.setVisibility(View.VISIBLE);
					stop();
					flag = 1;
					File file = new File(filePath + voiceName);
					if(file.exists()) {
						file.delete();
					}
				}else{
					voiceRcdHintRcding.setVisibility(View.GONE);
					stop();
					endVoiceT = System.currentTimeMillis();
					flag = 1;
					// Duration is whole seconds, truncated: 1800 milliseconds gives 1, while 950
					// gives 0 and is rejected as too short.
					int time = (int) ((endVoiceT - startVoiceT) / 1000);
					if (time < 1) {
						isShosrt = true;
						voiceRcdHintLoading.setVisibility(View.GONE);
						voiceRcdHintRcding.setVisibility(View.GONE);
						voiceRcdHintTooshort.setVisibility(View.VISIBLE);
						// The too-short hint stays 500 milliseconds, then the popup closes and
						// isShosrt is cleared.
						mHandler.postDelayed(new Runnable() {
							public void run() {
								voiceRcdHintTooshort.setVisibility(View.GONE);
								rcChatPopup.setVisibility(View.GONE);
								isShosrt = false;
							}
						}, 500);
						return false;
					}
					try{
						ChatMsgEntity entity = new ChatMsgEntity();
						UserBiz userBiz = new UserBizImpl();
						Bitmap head = userBiz.getUserHead(getApplicationContext(), user.getId());
						entity.setHead(head);
						entity.setDate(DateUtil.getDate());
						entity.setName(String.valueOf(user.getId()));
						entity.setComMeg(false);
						entity.setTime(String.valueOf(time));
						entity.setText(filePath + voiceName);
						// Type 1 marks a voice message; its text is the clip's local path and its
						// time the duration in seconds.
						entity.setMsgType(1);
						AdvisoryMsgViewAdapter.getInstance(this).getColl().add(entity);
						mAdapter.notifyDataSetChanged();
						listview.setSelection(listview.getCount() - 1);
						rcChatPopup.setVisibility(View.GONE);
						
						//发送语音
						apiParams = new HashMap<String, Object>();
						// The upload sends the clip's name, the File, fileType 1 and the duration
						// as voiceTime.
						apiParams.put("file", voiceName);
						apiParams.put("filedata", new File(filePath + voiceName));
						apiParams.put("fileType", "1");
						apiParams.put("voiceTime", String.valueOf(time));
						apiParams.put("sender", user.getId());
						apiParams.put("receiver", user.getId());
						apiParams.put("type",  "0");
						requester.execute(new TypeReference<JSONObject>() {
						}.getType(), null, ServicesAPI.SERVER_URL + "/ichat/pull");
					}catch (Exception e) {
						CommonTools.sendException(e, this, true);
					}
				}
			} 
			// Runs for every touch event in voice mode, not only down and up: while the finger is
			// above the record button's top edge the delete zone replaces the recording window,
			// and it is highlighted and animated when the finger is inside delRe; otherwise the
			// recording window is restored.
			if (event.getY() < btn_rc_Y) { //手势按下的位置不在语音录制按钮的范围内
				Animation mLitteAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc);
				Animation mBigAnimation = AnimationUtils.loadAnimation(this, R.anim.cancel_rc2);
				
				delRe.setVisibility(View.VISIBLE);
				voiceRcdOpenLayout.setVisibility(View.GONE);
				delRe.setBackgroundResource(R.drawable.voice_rcd_hint_bg);
				//判断是否在删除范围内
				if(event.getY() >= del_Y && event.getY() <= del_Y + delRe.getHeight() 
						&& event.getX() >= del_x && event.getX() <= del_x + delRe.getWidth()){
					delRe.setBackgroundResource(R.drawable.voice_rcd_cancel_bg_focused);
					sc_img1.startAnimation(mLitteAnimation);
					sc_img1.startAnimation(mBigAnimation);
				}
				
			} else {
				delRe.setVisibility(View.GONE);
				voiceRcdOpenLayout.setVisibility(View.VISIBLE);
				delRe.setBackgroundResource(0);
			}
		}
		return super.onTouchEvent(event);
	}

	private void start(String filePath) {
		// Starts SoundMeter writing to the given path and schedules the first volume poll.
		mSensor.start(filePath);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	private void stop() {
		// Removing both callbacks before stopping the meter keeps mPollTask from sampling a
		// stopped recorder; the volume icon is reset to its lowest level.
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		mSensor.stop();
		volume.setImageResource(R.drawable.amp1);
	}
	
	private void updateDisplay(double signalEMA) {
		// The amplitude is truncated to an int: 0 to 1 shows amp1, 2 to 4 amp2, 5 to 7 amp3, 8 to
		// 10 amp4, and any other value amp5. For example 6.8 becomes 6 and shows amp3.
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
	 * Main-thread handler shared by the recording hints, the volume poll and mSleepTask.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Calls stop() when posted; stop() also removes this task from mHandler.
	 */
	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	/**
	 * Samples the amplitude, updates the icon and reposts itself every POLL_INTERVAL until stop()
	 * removes it.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};
	
    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;
	private float fProximiny;
	private Sensor mProximiny;
	private SensorManager sensorManager;
	
	@Override
	public void onMessageReceived(com.dalratec.app.cim.nio.mutual.Message message) {
		
		// 若服务器要求断开连接
      	if(message.getType().equals("999")){
      		// Type 999 ends the session: the push connection is stopped, the login screen opened
      		// and this screen finished; no message is added.
      		CIMPushManager.stop(this);
      		showToask("你被迫下线!");
      		Intent intent = new Intent(this, LoginActivity.class);
      		startActivity(intent);
      		finish();
      	}else{
			//将用户发送过来的消息保存到list
	       	putMessageToList(message);
	       	// The sound plays unless voiceSwitch has been stored as a non-zero value, since a
	       	// missing value reads as 0.
	       	SharedPreferences voicePreferences = getSharedPreferences("voiceSwitch", MODE_PRIVATE);
			int voice = voicePreferences.getInt("voiceSwitch", 0);
			if(voice == 0){
				MediaPlayer.create(this, R.raw.classic).start();
			}
			//是否震动
			SharedPreferences vibrationPreferences = getSharedPreferences("vibrationSwitch", MODE_PRIVATE);
			int vibration = vibrationPreferences.getInt("vibrationSwitch", 0);
			// Vibration for 200 milliseconds follows the same rule with the vibrationSwitch
			// preference.
			if(vibration == 0){
				VibratorUtil.vibrate(this, 200L);
			}
      	}
	}
	/**
	 * 初始化列表数据
	 */
	public void initData() {
		 try {
			 //聊天对象的消息
			mAdapter = AdvisoryMsgViewAdapter.getInstance(this);
			listview.setAdapter(mAdapter);
			//获取登录用户信息
			MUserinfo user = CommonTools.getMUserinfo(GlobalApplication.getInstance());
			int uid = user.getId();
			
			Intent intent= getIntent();
			String question=intent.getStringExtra("question"); //得到前一个界面传过来的data值 
			String return1=intent.getStringExtra("return"); //得到前一个界面传过来的data值 
			
			//放入为之前切入界面的list
			List<ChatMsgEntity> list = ((GlobalApplication) getApplicationContext()).getAdvisoryList();
			// Each saved entry is inserted at index 0, so the stored order is reversed: entries A,
			// B, C end up as C, B, A.
			if(list != null){
				for (ChatMsgEntity entity : list) {
					mAdapter.getColl().add(0, entity);
				}
			}
			
			// A non-empty return extra means the user came back to an existing chat, so no new
			// question is sent; otherwise the question extra becomes the first outgoing message
			// and is posted.
			if(return1 != null && !"".equals(return1)){
				gridview.setVisibility(View.GONE);
				isOpenMore = true;
			}else{
				ChatMsgEntity entity = new ChatMsgEntity();
				UserBiz userBiz = new UserBizImpl();
				Bitmap head = userBiz.getUserHead(getApplicationContext(), user.getId());
				entity.setHead(head);
				entity.setName(String.valueOf(uid));
				entity.setComMeg(false);
				entity.setText(question);
				entity.setDate(DateUtil.getDate());
				AdvisoryMsgViewAdapter.getInstance(this).getColl().add(entity);
				
				apiParams = new HashMap<String, Object>();
				apiParams.put("content", question);
				apiParams.put("sender", uid);
				apiParams.put("receiver", uid);
				apiParams.put("type",  "0");
				requester.execute(new TypeReference<JSONObject>() {
				}.getType(), null, ServicesAPI.SERVER_URL + "/ichat/pull");
			}
			// Dismisses the dialog shown in initView; an exception above skips this line.
			dialog.dismiss();
		 } catch (Exception e) {
			 CommonTools.sendException(e, this, true);
		 }
	}
	
	/**
	 * 放入消息到list
	 */
	public void putMessageToList(com.dalratec.app.cim.nio.mutual.Message message){
		try {
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setName(message.getSender());
			entity.setComMeg(true);
			entity.setText(message.getContent());
			entity.setDate(DateUtil.getDate());
			String msgType = message.getType();
			// The message type string is parsed as an integer; a non-numeric type throws and is
			// passed to CommonTools.sendException by the catch below.
			entity.setMsgType(Integer.valueOf(msgType));
			
			if("2".equals(msgType)){
				// Image messages whose file name would resolve outside the image directory are
				// dropped before being listed.
				if (!isInsideDir(CommonTools.getImagePath(getApplicationContext()), String.valueOf(message.getFile()))) {
					return;
				}
				String imageURL = CommonTools.getImagePath(getApplicationContext()) + String.valueOf(message.getFile());
				entity.setText(imageURL);
				entity.setFileName(message.getFile());
				entity.setFileDir(message.getFileDir());
			}
			AdvisoryMsgViewAdapter.getInstance(this).getColl().add(entity);
			AdvisoryMsgViewAdapter.getInstance(this).notifyDataSetChanged();
			listview.setSelection(AdvisoryMsgViewAdapter.getInstance(this).getCount() - 1);
			// After selecting the last row, the selection is moved by the list's bottom edge and
			// nudged by a one-pixel scroll.
			listview.setSelection(listview.getBottom());
			listview.smoothScrollBy(1, 0);
		} catch (Exception e) {
			CommonTools.sendException(e, this, true);
		}
	}
	
	/**
	 * 判断文件名拼接到目录后是否仍位于该目录内
	 */
	private boolean isInsideDir(String baseDir, String name) throws IOException {
		// Both paths are made canonical, so parts such as .. are resolved before comparing. The
		// target must lie strictly under the base: with base /a/img/, the name p.jpg gives
		// /a/img/p.jpg and passes, while ../p.jpg gives /a/p.jpg and fails. Canonicalizing can
		// throw IOException.
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(baseDir + name).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}
	
	/**
	 * 发送消息
	 * @throws Exception 
	 */
	private void sendMessage() throws Exception{
		
		MUserinfo user = CommonTools.getMUserinfo(getApplicationContext());
		int uid = user.getId();
		
		// Leading and trailing spaces are trimmed; a message of only spaces is not added to the
		// list, and the box is cleared either way.
		String contString = etSendmessage.getText().toString().trim();
		if (contString.length() > 0) {
			//保存消息到集合
			try {
				//保存信息到list
				ChatMsgEntity entity = new ChatMsgEntity();
				UserBiz userBiz = new UserBizImpl();
				Bitmap head = userBiz.getUserHead(getApplicationContext(), uid);
				entity.setHead(head);
				entity.setDate(DateUtil.getDate());
				entity.setName(String.valueOf(uid));
				entity.setComMeg(false);
				entity.setText(contString);
				entity.setMsgType(0);
				AdvisoryMsgViewAdapter.getInstance(this).getColl().add(entity);
				mAdapter.notifyDataSetChanged();
				etSendmessage.setText("");
				listview.setSelection(listview.getCount() - 1);
				
			} catch (Exception e1) {
				CommonTools.sendException(e1, this, true);
			}
		}else{
			etSendmessage.setText("");
		}
		
		// The request parameters are built from contString after both branches above.
		apiParams = new HashMap<String, Object>();
		apiParams.put("content", contString);
		apiParams.put("sender", uid);
		apiParams.put("receiver", uid);
		apiParams.put("type",  "0");
		requester.execute(new TypeReference<JSONObject>() {
		}.getType(), null, ServicesAPI.SERVER_URL + "/ichat/pull");
	}

	@Override
	public void onSuccess(Object data, List<?> list, Page page, String code, String url) {
		// Only code 200 is handled: the row at the last list position gets closePro set. The row
		// is picked by position, not matched to the request that succeeded.
		if(CIMConstant.ReturnCode.CODE_200.equals(code)){
			ChatMsgEntity chatMsgEntity = (ChatMsgEntity) listview.getItemAtPosition(listview.getCount() - 1);
			chatMsgEntity.setClosePro(true);
			AdvisoryMsgViewAdapter.getInstance(this).getColl().set(listview.getCount() - 1, chatMsgEntity);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onFailed(Exception hre) {
	}
	
	@Override
	public Map<String, Object> getRequestParams() {
		// Returns the map most recently assigned by one of the send paths.
		return apiParams;
	}
	@Override
	public void onRequest() {
		
	}
	@Override
	public void onClick(View v) {
		
	}
	
	private SwipeRefreshLayout swipeLayout;
	private Handler listRefreshHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
				case 0x101:
					// Older rows go in at index 0, ahead of everything already listed.
					AdvisoryMsgViewAdapter.getInstance(getApplicationContext()).getColl().addAll(0, (List<ChatMsgEntity>) msg.obj);
					if(mAdapter != null){
						mAdapter.notifyDataSetChanged();
					}
					swipeLayout.setRefreshing(false);
					// With ten rows added, index 10 is the row that was on top before the pull, so
					// the reader keeps their place; with fewer rows added this position lands
					// further down.
					listview.setSelection(10);
					dialog.dismiss();
					break;
			}
			return false;
		}
		
	});
	@Override
	public void onRefresh() {
		// Each pull submits the same listThread object to a new ThreadPool, which runs its run
		// method on a worker thread.
		new ThreadPool().submit(listThread);
	}
	
	/**
	 * Loads up to ten older messages, starting after the rows already held, so each pull goes
	 * further back. It runs off the main thread and hands the rows to listRefreshHandler with what
	 * 0x101, which adds them to the list on the main thread.
	 */
	private Thread listThread = new Thread(new Runnable(){
		@Override
		public void run(){
			MUserinfo user = CommonTools.getMUserinfo(getApplicationContext());
			UserBiz userBiz = new UserBizImpl();
			ChatMsgEntity entity = new ChatMsgEntity();
			List<ChatMsgEntity> rows = new ArrayList<ChatMsgEntity>();
			int number = 10;
			try {
				// The offset is the number of rows already held, so with 25 rows listed the call
				// asks for 10 rows after those 25; the cmeList entry of the returned map holds
				// them.
				List<ChatMsgEntity> cmeList = (List<ChatMsgEntity>) userBiz.findUserHistoryMsg(user.getId(), AdvisoryMsgViewAdapter.getInstance(getApplicationContext()).getColl().size(), number).get("cmeList");
				if(cmeList != null && cmeList.size() > 0){
					for(int i = 0; i < cmeList.size(); i++){
						// Voice rows whose text would resolve outside the voice directory, and
						// image rows whose file name would resolve outside the image directory,
						// are skipped.
						if (cmeList.get(i).getMsgType() == 1
								&& !isInsideDir(CommonTools.getVoicePath(getApplicationContext()), String.valueOf(cmeList.get(i).getText()))) {
							continue;
						}
						if (cmeList.get(i).getMsgType() == 2
								&& !isInsideDir(CommonTools.getImagePath(getApplicationContext()), String.valueOf(cmeList.get(i).getFileName()))) {
							continue;
						}
						entity = new ChatMsgEntity();
						entity.setDate(cmeList.get(i).getDate());
						entity.setName(cmeList.get(i).getName());
						entity.setMsgType(cmeList.get(i).getMsgType());
						entity.setComMeg(cmeList.get(i).isComMeg());
						entity.setSenderKey(cmeList.get(i).getSenderKey());
						// Voice rows get the voice directory put in front of their stored name,
						// and image rows the image directory; text rows keep their text.
						switch(cmeList.get(i).getMsgType()){
							case 0:
								entity.setText(cmeList.get(i).getText());
								break;
							case 1:
								entity.setText(CommonTools.getVoicePath(getApplicationContext()) + cmeList.get(i).getText());
								entity.setTime(cmeList.get(i).getTime());
								break;
							case 2:
								String imageURL = CommonTools.getImagePath(getApplicationContext()) + cmeList.get(i).getFileName();
								entity.setText(imageURL);
								entity.setFileName(cmeList.get(i).getFileName());
								entity.setFileDir(cmeList.get(i).getFileDir());
								break;
						}
						entity.setClosePro(true);
						// The logged-in user's head image is fetched for every row but set only on
						// the user's own messages, those with isComMeg false.
						Bitmap bitmap = userBiz.getUserHead(getApplicationContext(), user.getId());
						if (!entity.isComMeg()) {
							entity.setHead(bitmap);
						}
						// Inserting each kept row at index 0 reverses the returned order: A, B, C
						// becomes C, B, A.
						rows.add(0, entity);
					}
				}
			} catch (Exception e) {
				CommonTools.sendException(e, AdvisoryActivity.this, false);
			}
			// The message is sent even when no rows were found or an exception was caught, so the
			// handler still stops the refresh spinner and dismisses the dialog.
			Message msg = new Message();
			msg.what = 0x101;
			msg.obj = rows;
			listRefreshHandler.sendMessage(msg);
		}
	});
}
