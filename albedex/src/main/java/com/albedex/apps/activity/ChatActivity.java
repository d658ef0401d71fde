/*
 * Runs the chat screen for one order: it loads that order's history from the server ten messages
 * at a time and shows it through the shared ChatMessageAdapter list. Text, voice, image and pushed
 * messages are added to the same list. Outgoing messages go through an HttpAPIRequester built with
 * this activity, which hands its form fields back through getRequestParams, so every send first
 * replaces apiParams and then calls execute. The bottom bar switches between keyboard, voice
 * recorder, emoji pager and a five-item action grid, and each panel's handler closes the others
 * before it toggles its own panel. EventBus registration in onCreate is paired with unregistration
 * in onDestroy, where the adapter and the media player are also released.
 */
package com.albedex.apps.activity;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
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
import android.widget.RelativeLayout;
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
import com.albedex.apps.common.record.AudioRecorderButton;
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
import com.albedex.apps.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Laid out from activity_chat by xUtils; every ViewInject field stays null until ViewUtils.inject
 * runs in onCreate, so nothing may touch these views before that call.
 */
@ContentView(R.layout.activity_chat)
public class ChatActivity extends CIMMonitorActivity implements HttpAPIResponser,SwipyRefreshLayout.OnRefreshListener{

	@ViewInject(R.id.chat_lv)
	ListView mListView;
	@ViewInject(R.id.chat_send_message_et)
	EditText mSendMessageEditText;
	@ViewInject(R.id.chat_send_btn)
	Button mSendButton;
	@ViewInject(R.id.chat_add_btn)
	Button mAddButton;
	@ViewInject(R.id.chat_more_gv)
	GridView mMoreGridView;
	@ViewInject(R.id.chat_vioce_btn)
	Button mVioceButton;
	@ViewInject(R.id.chat_rcd_btn)
	AudioRecorderButton mRcdButton;
	@ViewInject(R.id.chat_face_btn)
	Button mFaceButton;
	@ViewInject(R.id.chat_face_ll)
	LinearLayout mFaceLinearLayout;
	@ViewInject(R.id.chat_face_viewpager) 
	ViewPager mFaceViewPager;
	@ViewInject(R.id.chat_face_tabline_iv)  
	ImageView mFaceTablineImageView;
	private FragmentStatePagerAdapter mViewPagerAdapter;
	private List<Fragment> mFaceFragments;
	@ViewInject(R.id.chat_bottom_rl)
	RelativeLayout mChatBottomRelativeLayout;
	@ViewInject(R.id.chat_srl)
	SwipyRefreshLayout mSwipyRefreshLayout;
	@ViewInject(R.id.chat_loading_ll)
	LinearLayout mLoadingLinearLayout;
	@ViewInject(R.id.chat_message_ll)
	LinearLayout mMessageLinearLayout;
	/**
	 * True while the voice recorder is shown in place of the text box and emoji button; only the
	 * voice button flips it.
	 */
	private boolean isOpenKeyboard;
	/**
	 * Order id from the intent, defaulting to 0 when absent; 0 makes initDatas skip the history
	 * request, and the value is sent with every outgoing message.
	 */
	private int odid;
	private int pid;
	private String finished,name,osn;
	/**
	 * Index of the last settled emoji page; onPageScrolled compares it with the scrolling position
	 * to tell which way the user is dragging.
	 */
	private int mCurrentPageIndex;
	private int lineWidth;
	/**
	 * Photo file name inside the image folder; the grid's camera item sets it before launching the
	 * camera, and onActivityResult case 1 reads the same name to find the photo written there.
	 */
	private String mCameraPicName;
	private HttpAPIRequester requester;
	/**
	 * Form fields for the next requester.execute call; getRequestParams returns this field, so it
	 * is reassigned just before each send.
	 */
	private HashMap<String, Object> apiParams = new HashMap<String, Object>();
	private HttpUtils mHttpUtils;
	private ImageLoader mImageLoader;
	/**
	 * User id read once at creation; voice and image sends use it, while sendMessage reads the
	 * preference again.
	 */
	private int mUid;
	/** 波及波纹视图对象 */
	private View mAnimView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come before init, because init and its helpers use the injected views at
		// once; the EventBus registration here is undone in onDestroy.
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);
		init();
	}
	
	/**
	 * Reacts only to a string equal to this class's full name, and then shows the message bar;
	 * onMessageReceived hides that bar again.
	 */
	@Subscribe
	public void onEvent(String event){
		if("com.albedex.apps.activity.ChatActivity".equals(event)){
			mMessageLinearLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * initParameter runs first because it creates the HttpUtils instance and binds the adapter,
	 * and initDatas needs both.
	 */
	@Override
	public void init(){
		initParameter();
		initActionBar();
		initDatas(true);
		initListener();
		initGirdView();
	}
	
	/**
	 * Each row fades in over 100 ms while sliding down from one row height above over 200 ms, and
	 * each following row starts half an animation later.
	 */
	private LayoutAnimationController getListAnim(){
		AnimationSet set=new AnimationSet(true);  
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		return controller;
	}
	
	
	
	/**
	 * Reads the order fields from the intent and sets up the refresh layout, the request helpers
	 * and the list adapter that the rest of init depends on.
	 */
	private void initParameter() {
		Intent intent = getIntent();
		odid = intent.getIntExtra("odid", 0);
		pid = intent.getIntExtra("pid",0);
		name = intent.getStringExtra("name");
		osn = intent.getStringExtra("osn");
		finished = intent.getStringExtra("finished");
		// A finished order hides the whole input bar, so the history can be read but nothing can
		// be sent.
		if(!TextUtils.isEmpty(finished) && "finished".equals(finished)){
			mChatBottomRelativeLayout.setVisibility(View.GONE);
		}
	
		mVioceButton.setTag(1);
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        mSwipyRefreshLayout.setOnRefreshListener(this);
		requester=new HttpAPIRequester(this);
    	mHttpUtils=new HttpUtils();
    	// A cache expiry of 0 keeps repeated history GETs with the same query from being served
    	// from xUtils' cache.
    	mHttpUtils.configCurrentHttpCacheExpiry(0);
    	mImageLoader=new ImageLoader(this);
		mUid = SharedPrefsUtil.getValue(this, "uid", 0);
		// ChatMessageAdapter is obtained through getInstance everywhere, so this list, the history
		// loader, the senders and the push handler all share one data list.
		mListView.setAdapter(ChatMessageAdapter.getInstance(this));
	}
	
	/**
	 * Fetches up to 10 history messages for odid. The first load starts at offset 0 and replaces
	 * the list; a pull refresh uses the current list size as the offset and puts the older page in
	 * front of it.
	 */
	private void initDatas(final boolean isFirst) {
    	if(odid != 0){
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("odid",String.valueOf(odid));
			// For example, with 20 messages already shown, a refresh asks for loadedCount=20,
			// size=10, which is the next ten older messages.
			params.addQueryStringParameter("loadedCount",String.valueOf(isFirst ? 0 : ChatMessageAdapter.getInstance(this).getDatas().size()));
			params.addQueryStringParameter("size",String.valueOf(10));
			mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.LOAD_HISTORY,params,new RequestCallBack<String>() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						// The list is cleared only after a successful first response, so a failed
						// request leaves the previous contents on screen.
						if(isFirst){
							ChatMessageAdapter.getInstance(ChatActivity.this).getDatas().clear();
						}
						JSONTokener jsonParser = new JSONTokener(responseInfo.result);   
						JSONObject parent = (JSONObject) jsonParser.nextValue();  
						// The cast throws ClassCastException if totalCount is not an integer; the
						// catch below then drops the whole response, and the loading view and
						// refresh spinner are not reset.
						Integer totalCount = (Integer) parent.get("totalCount");
						if(totalCount!=null && totalCount > 0){
							JSONArray resultArray = parent.getJSONArray("result");
							for(int i=0; i<resultArray.length(); i++){
								ChatMessage bean = new ChatMessage();
								JSONObject jsonObject = resultArray.getJSONObject(i);
								// The message is first reduced from HTML to plain text, and then
								// bracketed emoji codes in that text are turned into image spans
								// by FaceDatas.
								bean.setContent(FaceDatas.getSpannableStringByText(ChatActivity.this, Html.fromHtml(JSONUtils.getString(jsonObject, "msg")).toString()));
								bean.setTimestamp(JSONUtils.getString(jsonObject, "dateCreate"));
								bean.setSendId(JSONUtils.getInt(jsonObject, "senderKey"));
								int msgType = JSONUtils.getInt(jsonObject, "msgType");
								// Type 2 carries an image; a local path is attached only when
								// resolveImagePath accepts the file name, otherwise the bean has
								// no file path.
								if(msgType==2){
									String fileName = JSONUtils.getString(jsonObject, "fileName");
									String imagePath = resolveImagePath(FileUtils.getImagePath(ChatActivity.this), fileName);
									if(imagePath != null){
										bean.setFilePath(imagePath);
									}
								}
								bean.setMessageType(msgType);
								// An anywhere value of 0 or 1 marks the message as coming from the
								// other side, the same flag onMessageReceived sets on pushed
								// messages.
								int anywhere = JSONUtils.getInt(jsonObject, "anywhere");
								if(anywhere==0 || anywhere==1){
									bean.setSource(true);
								}
								// Each row is inserted at index 0, so the order of the server
								// array is reversed on screen. A page returned newest first ends
								// up oldest at the top.
								ChatMessageAdapter.getInstance(ChatActivity.this).getDatas().add(0, bean);
							}
							ChatMessageAdapter.getInstance(ChatActivity.this).notifyDataSetChanged();
							// The first load jumps to the newest message at the bottom. A refresh
							// selects the last inserted row, so with 10 new rows the view rests on
							// row 9, just above what was the top before.
							if(isFirst){
								mListView.setSelection(ChatMessageAdapter.getInstance(ChatActivity.this).getDatas().size() - 1);
							}else{
								if(resultArray.length()>0){
									mListView.setSelection(resultArray.length() - 1);
								}
							}
							// The keyboard is opened, and scrolling set to follow the bottom, only
							// when the response had at least one message.
							openKeyboard();
						}
						// The loading banner slides up over 800 ms and is hidden, and the spinner
						// stops, whether or not the page was empty.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(mLoadingLinearLayout.getVisibility()==View.VISIBLE){
									mLoadingLinearLayout.setAnimation(AnimaUtils.getTranslateAnimation(800, 0.0f, -1.0f));
									mLoadingLinearLayout.setVisibility(View.GONE);
								}
								if(mSwipyRefreshLayout.isRefreshing()){
								  mSwipyRefreshLayout.setRefreshing(false);
								}
						}});
					} catch (JSONException | ClassCastException e) {
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// On a network failure the loading view is hidden without animation, the
					// spinner is stopped and a generic error toast is shown; the list is left as
					// it was.
					mLoadingLinearLayout.setVisibility(View.GONE);
					if(mSwipyRefreshLayout.isRefreshing()){
						mSwipyRefreshLayout.setRefreshing(false);
					}
					showToask(getString(R.string.login_http_error));
				}
			});
		}
	}
		
	private void initListener() {
		// Toggles between voice and text input. Entering voice mode hides the text box and shows
		// the add button, and leaving it restores the text box and lets showSendButton choose
		// between the add and send buttons based on the current text.
		mVioceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeMoreGridView();
				closeFaceGridView();
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); 
				if(!isOpenKeyboard){
					mVioceButton.setBackgroundResource(R.drawable.button_selector_keyboard);
					mRcdButton.setVisibility(View.VISIBLE);
					mSendMessageEditText.setVisibility(View.GONE);
					mFaceButton.setVisibility(View.GONE);
					mAddButton.setVisibility(View.VISIBLE);
					mSendButton.setVisibility(View.GONE);
					closeKeyboard();
					isOpenKeyboard = true;
				}else{
					mVioceButton.setBackgroundResource(R.drawable.button_selector_voice);
					mRcdButton.setVisibility(View.GONE);
					mSendMessageEditText.setVisibility(View.VISIBLE);
					mFaceButton.setVisibility(View.VISIBLE);
					mSendMessageEditText.findFocus();
					showSendButton();
					openKeyboard();
					isOpenKeyboard = false;
				}
			}
		});
		
		// Toggles the action grid after closing the emoji panel and the keyboard, so the grid is
		// the only panel open.
		mAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeFaceGridView();
				closeKeyboard();
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); 
				if(mMoreGridView.getVisibility()==View.GONE){
					mMoreGridView.setVisibility(View.VISIBLE);
				}else{
					mMoreGridView.setVisibility(View.GONE);
				}
			}
		});
		
		mFaceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeMoreGridView();
				closeKeyboard();
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); 
				if(mFaceLinearLayout.getVisibility()==View.GONE){
					mFaceLinearLayout.setVisibility(View.VISIBLE);
				}else{
					mFaceLinearLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Switches between the add and send buttons on every edit, including deletions that empty
		// the box.
		mSendMessageEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				showSendButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Touching the history closes every panel and the keyboard; returning false lets the list
		// still scroll and receive item clicks.
		mListView.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeMoreGridView();
				closeFaceGridView();
				closeKeyboard();
				return false;
			}
		});
		
		mSendMessageEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				closeMoreGridView();
				closeFaceGridView();
				return false;
			}
		});
		
		// When a recording ends, it is shown at once as an outgoing voice message at the bottom,
		// and then uploaded as a file.
		mRcdButton.setAudioFinishRecorderListener(new AudioRecorderButton.OnAudioFinishRecorderListener() {
			
			@Override
			public void onFinish(float seconds, String filePath) {
				ChatMessage chatMessage = new ChatMessage(seconds,filePath,1);
				chatMessage.setSendId(mUid);
				ChatMessageAdapter.getInstance(ChatActivity.this).getDatas().add(chatMessage);
				ChatMessageAdapter.getInstance(ChatActivity.this).notifyDataSetChanged();
				mListView.setSelection(ChatMessageAdapter.getInstance(ChatActivity.this).getDatas().size() -1);
				File file = new File(filePath);
				apiParams = new HashMap<String, Object>();
				apiParams.put("file", file.getName());
				apiParams.put("odid",odid);
				apiParams.put("filedata",file);
				// fileType 1 marks voice and 2 marks an image (see onActivityResult); voiceTime is
				// rounded to whole seconds, so 2.6 s is sent as 3.
				apiParams.put("fileType", 1);
				apiParams.put("voiceTime", Math.round(seconds));
				apiParams.put("sender", mUid);
				// The receiver field carries the same id as the sender, in this send as in the
				// other two.
				apiParams.put("receiver", mUid);
				apiParams.put("type", "0");
				// execute takes its form fields from getRequestParams, so the apiParams map built
				// above must be complete before this call.
				requester.execute(new TypeReference<com.alibaba.fastjson.JSONObject>(){}.getType(), null, ServiceURL.SEND_MESSAGE_API_URL);
			}
		});
		
		mSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty box sends nothing; a box holding only spaces reaches sendMessage, which
				// clears it without sending.
				if(!TextUtils.isEmpty(mSendMessageEditText.getText())){
					sendMessage();
				}
			}
		});
		
		/**播放录音**/
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Plays the recording of the tapped row. The previously animated row is first reset to
			// its still frame, so only one row animates at a time.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (mAnimView != null) {
					mAnimView.setBackgroundResource(R.mipmap.v_anim3);
					mAnimView = null;
				}
				mAnimView = view.findViewById(R.id.list_item_recorder_anim);
				mAnimView.setBackgroundResource(R.drawable.play_anim);
				AnimationDrawable anim = (AnimationDrawable) mAnimView.getBackground();
				anim.start();
				// Completion resets whichever view mAnimView holds at that moment, so it is the
				// last tapped row that returns to its still frame.
				MediaManager.playSound(ChatMessageAdapter.getInstance(ChatActivity.this).getDatas().get(position).getFilePath(), new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mAnimView.setBackgroundResource(R.mipmap.v_anim3);
					}
				});
			}
		});
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        Bitmap photo = null;
        File file = null;
        try {
            switch (requestCode) {
                // This name is replaced again a few lines down before it is used, so the picked
                // image is stored under the second timestamp.
                case 0:
                	mCameraPicName = FileUtils.getTimestamp() + ".jpg";
                    Uri uri = data.getData();
                    if (uri != null) {
                        photo = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        mCameraPicName = FileUtils.getTimestamp() + ".jpg";
                        file = new File(FileUtils.getImagePath(getApplicationContext()), mCameraPicName);
                        // The picked image is first written at JPEG quality 90, and the decode
                        // below reads that file back from disk.
                        photo.compress(Bitmap.CompressFormat.JPEG, 90,new FileOutputStream(FileUtils.getImagePath(getApplicationContext()) + mCameraPicName));
                        //降低图片的像素
                        photo = BitmapFactory.decodeFile(file.getAbsolutePath(), ImageUtils.getBitmapOption(4));
                        File fileSave = new File(FileUtils.getImagePath(getApplicationContext()) + mCameraPicName);
                        FileOutputStream out = new FileOutputStream(fileSave);
                        // The stream is flushed and closed only when compress reports success.
                        if (photo.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                            out.flush();
                            out.close();
                        }
                    }else{
                        // Without a content URI, a bitmap from the "data" extra is used, but file
                        // stays null, so the upload below is skipped.
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            photo = (Bitmap) bundle.getParcelable("data");
                        }
                    }
                    break;
                // Relies on mCameraPicName still holding the name set when the camera was
                // launched, since the camera wrote its output to that file.
                case 1:
                	file = new File(FileUtils.getImagePath(this), mCameraPicName);
                    photo = ImageUtils.getBitmap(FileUtils.getImagePath(this) + mCameraPicName);
                    photo.compress(Bitmap.CompressFormat.JPEG, 100,new FileOutputStream(FileUtils.getImagePath(this) + mCameraPicName));
                    //降低图片的像素
                    photo = BitmapFactory.decodeFile(file.getAbsolutePath(), ImageUtils.getBitmapOption(4));
                    File fileSave = new File(FileUtils.getImagePath(this) + mCameraPicName);
                    FileOutputStream out = new FileOutputStream(fileSave);
                    if (photo.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        out.flush();
                        out.close();
                    }
                    
                    break;
            }
            // Needs both a bitmap and a file on disk; the gallery case with only a thumbnail extra
            // fails this test and sends nothing.
            if(photo != null && file !=null ){
            	apiParams = new HashMap<String, Object>();
            	apiParams.put("file", file.getName());
				apiParams.put("filedata", file);
				apiParams.put("fileType", 2);
				apiParams.put("odid", odid);
				apiParams.put("sender", mUid);
				apiParams.put("receiver", mUid);
				apiParams.put("type", "0");
				requester.execute(new TypeReference<com.alibaba.fastjson.JSONObject>(){}.getType(), null, ServiceURL.SEND_MESSAGE_API_URL);
				//压缩之后的图片
                file = new File(file.getAbsolutePath());
                LogUtils.e("send file size:"+Formatter.formatFileSize(this, file.length()));
				ChatMessage chatMessage = new ChatMessage();
                chatMessage.setMessageType(2);
                chatMessage.setTimestamp(Format.getDate());
                chatMessage.setFilePath(file.getAbsolutePath());
                ChatMessageAdapter.getInstance(this).getDatas().add(chatMessage);
    			ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
    			mListView.setSelection(mListView.getCount()-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The base class receives the result after the upload code has run, including when that
        // code threw.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 显示与消失的动画
     * 
     * @param isVisibility
     */
    private AnimationSet getAnimationSet(boolean isVisibility) {
        // With true the view slides in from one own height above; with false it slides up out by
        // one own height. Both take 1000 ms.
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = null;
        if (isVisibility)
            translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f);
        else
            translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1f);
        translateAnimation.setDuration(1000);
        animationSet.addAnimation(translateAnimation);
        return animationSet;
    }

    
    /**
     * Builds the five-item action grid. The icon and label arrays must stay in the same order as
     * the position cases in the click handler, because position 0 to 4 picks the action.
     */
    private void initGirdView() {
		/***图标**/
    	int[] menu_image_array = { R.mipmap.more_item_picture, R.mipmap.more_item_camera,
                 R.mipmap.more_item_appeal, R.mipmap.more_item_file_manager, R.mipmap.more_item_urge};
		/**文字**/
		String[] menu_name_array = {getString(R.string.photo), getString(R.string.photograph),
                 getString(R.string.update_appeal), getString(R.string.file_manager), getString(R.string.urge_trans)};
		/**添加到list**/
		ArrayList<HashMap<String, Object>> meumList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menu_name_array.length; i++) {  
            HashMap<String, Object> map = new HashMap<String, Object>();  
            map.put("more_item_iv", menu_image_array[i]);  
            map.put("more_item_tv", menu_name_array[i]);  
            meumList.add(map);  
        }
		/**初始化适配器**/
		SimpleAdapter saMenuItem = new SimpleAdapter(this, meumList, //数据来源   
                R.layout.gridview_item_more,
                new String[] {"more_item_iv", "more_item_tv"},   
                new int[] {R.id.more_item_iv, R.id.more_item_tv});
		
		mMoreGridView.setAdapter(saMenuItem);
		
		// Gallery and camera are started for a result with request codes 0 and 1, which
		// onActivityResult tells apart. The other three items open screens for the same order
		// without waiting for a result.
		mMoreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				Intent intent = null;
				switch (position) {
		           case 0:
		        	    intent = new Intent();
		                intent.setType("image/*");
		                intent.setAction(Intent.ACTION_GET_CONTENT);
		                startActivityForResult(intent, 0);
		            break;
		           case 1:
		        	    // The name is fixed before launching the camera, because the camera writes
		        	    // straight to the URI built from it and onActivityResult case 1 rebuilds
		        	    // the same path.
		        	    mCameraPicName = FileUtils.getTimestamp() + ".jpg";
				        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.getImagePath(getApplicationContext()), mCameraPicName)));
				        startActivityForResult(cameraIntent, 1);
		            break;
		           case 2:
	        	        // The appeal screen receives odid, osn, pid and name as read from this
	        	        // activity's intent, plus type 1.
	        	        intent = new Intent(ChatActivity.this,AppealActivity.class);
						intent.putExtra("odid", odid);
						intent.putExtra("osn", osn);
						intent.putExtra("pid", pid);
    	                intent.putExtra("name", name);
    	                intent.putExtra("type", 1);
    	                startActivity(intent);
		            break;
		           case 3:
	        	        intent = new Intent(ChatActivity.this,FileManagerActivity.class);
				        intent.putExtra("odid", odid);
				        startActivity(intent);
		           break;
		           case 4:
	        	        intent = new Intent(ChatActivity.this,UrgeTransActivity.class);
				        intent.putExtra("odid", odid);
				        startActivity(intent);
		           break;
                }
			}
		});
		
		initFaceFragment();
	}
    
    /**
     * Appends the face's text code to the input, drawn as the face's icon. The span covers the
     * whole code, so the box shows a picture while getText still yields the code that sendMessage
     * uploads.
     */
    public void setSendEditTextByFace(FaceDatas.Face face){
    	try{
    		SpannableString spanString = new SpannableString(face.getText());
			// getIdentifier returns 0 for an unknown icon name; getDrawable(0) then throws
			// Resources.NotFoundException, which is caught, and nothing is appended.
			int resId = getResources().getIdentifier(face.getIcon(), "mipmap", getPackageName());
			Drawable d = getResources().getDrawable(resId);
			// The icon is drawn at a fixed 56 by 56 pixels, without scaling for screen density.
			d.setBounds(0, 0, 56, 56);
			ImageSpan span = new ImageSpan(d,ImageSpan.ALIGN_BASELINE);
			spanString.setSpan(span, 0, face.getText().length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mSendMessageEditText.append(spanString);
    	}catch(Resources.NotFoundException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Backspace for the emoji panel. If the text ends with "]" and contains a "[", everything from
     * the last "[" to the end is removed, so "hi[smile]" becomes "hi"; any other case deletes only
     * the last character. Empty text is left as it is.
     */
    public void delFace() {   
        Editable mEditable = mSendMessageEditText.getText(); 
        if (mEditable.length() > 0) {   
            String content = mEditable.toString();   
            // a trailing "]" without a matching "[" is removed as a single character
            if (content.lastIndexOf("]") +1 == content.length() && content.lastIndexOf("[") >= 0) {   
                mEditable.delete(content.lastIndexOf("["), content.lastIndexOf("]") + 1);   
            } else {   
                mEditable.delete(mEditable.length() - 1, mEditable.length());   
            }   
        }      
    }

    /**
     * Creates one FaceFragment per emoji page, numbered from 1 through the "page" argument. The
     * offscreen limit equals the page count, so every page stays alive once created.
     */
    private void initFaceFragment() {
    	mFaceFragments = new ArrayList<Fragment>();
        int page = FaceDatas.getPage();
        for(int i=1; i<= page; i++){
        	FaceFragment fragment = new FaceFragment();
        	Bundle bundle = new Bundle();
        	bundle.putInt("page", i);
        	fragment.setArguments(bundle);
        	mFaceFragments.add(fragment);
        }
        
        mViewPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFaceFragments.get(position);
			}
			@Override
			public int getCount() {
				return mFaceFragments.size();
			}
		};
		mFaceViewPager.setOffscreenPageLimit(page);
		mFaceViewPager.setAdapter(mViewPagerAdapter);
		
		mFaceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mCurrentPageIndex = position;
			}
			
			// Moves the tab indicator under the pages. One step is the indicator's width plus 4
			// dp, and leftMargin is set from the settled page, the scrolling position and the
			// offset; pairs not listed leave the margin as it was.
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFaceTablineImageView.getLayoutParams();
				int margin = DimensUtils.dp2Px(ChatActivity.this, 4);
				lineWidth = mFaceTablineImageView.getWidth()+margin;
				// Dragging right from page 0: with a step of 110 px and an offset of 0.5,
				// leftMargin = 0.5 * 110 + 0 = 55.
				if (mCurrentPageIndex == 0 && position == 0)// 0->1
				{
					lp.leftMargin = (int) (positionOffset * lineWidth + mCurrentPageIndex * lineWidth);
				} else if (mCurrentPageIndex == 1 && position == 0)// 1->0
				{
					// Dragging back from page 1 to 0, position is 0 and the offset falls from 1
					// toward 0; at 0.7 the margin is 110 + (0.7 - 1) * 110 = 77.
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				} else if (mCurrentPageIndex == 1 && position == 1)// 1->2
				{
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth * positionOffset);
				} else if (mCurrentPageIndex == 2 && position == 1)// 2->1
				{
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				} else if (mCurrentPageIndex == 2 && position == 2)// 2->3
				{
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth * positionOffset);
				} else if (mCurrentPageIndex == 2 && position == 1)
				{
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				} else if (mCurrentPageIndex == 3 && position == 3)// 3->4
				{
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth * positionOffset);
				}  else if (mCurrentPageIndex == 3 && position == 2)// 3->2
				{
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				}    else if (mCurrentPageIndex == 4 && position == 4)// 4->5
				{
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + lineWidth * positionOffset);
				}  else if (mCurrentPageIndex == 4 && position == 3)// 4->3
				{
					lp.leftMargin = (int) (mCurrentPageIndex * lineWidth + (positionOffset - 1) * lineWidth);
				}
				mFaceTablineImageView.setLayoutParams(lp);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
    }

	/**
	 * Sends the trimmed text, then shows it at the bottom as an outgoing message and clears the
	 * box. Any exception is only logged, so nothing stops at this point.
	 */
	private void sendMessage(){
		try{
			String contString = mSendMessageEditText.getText().toString().trim();
			if(contString.length() >0){
				int uid = SharedPrefsUtil.getValue(this, "uid", 0);
				apiParams = new HashMap<String, Object>();
				apiParams.put("content", contString);
				apiParams.put("odid", odid);
				apiParams.put("sender", uid);
				apiParams.put("receiver", uid);
				apiParams.put("type", "0");
				requester.execute(new TypeReference<com.alibaba.fastjson.JSONObject>(){}.getType(), null, ServiceURL.SEND_MESSAGE_API_URL);
				// The list entry is built from the Editable, with its emoji spans, while the
				// server gets the plain trimmed string.
				ChatMessage chatMessage = new ChatMessage(mSendMessageEditText.getText(), 0);
				chatMessage.setSendId(uid);
				ChatMessageAdapter.getInstance(this).getDatas().add(chatMessage);
				ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
				mSendMessageEditText.setText("");
				mListView.setSelection(mListView.getCount() - 1);
			}else{
				mSendMessageEditText.setText("");
			}
		}catch(Exception e){
			LogUtils.e(e.getMessage());
		}
	}
	
	@Override
	public void onMessageReceived(Message message) {
		ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
		// Forced logout: the push connection is stopped, the stored uid is reset to 0, and the
		// login screen replaces this one.
		if(message.getType().equals("999")){
			CIMPushManager.stop(this);
			SharedPrefsUtil.putValue(this, "uid", 0);
			showToask("你被迫下线!");
	    	Intent intent = new Intent(this,LoginActivity.class);
	    	startActivity(intent);
	    	finish();
		}else{
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setSource(true);
			chatMessage.setContent(new SpannableString(Html.fromHtml(message.getContent())));
			// The type must be numeric text; a non-numeric type throws NumberFormatException here,
			// after the source, content and earlier fields are set and before the message is added
			// to the list.
			chatMessage.setMessageType(Integer.valueOf(message.getType()));
			chatMessage.setTimestamp(Format.getDate());
			ChatMessageAdapter.getInstance(this).getDatas().add(chatMessage);
			ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
			mListView.setSelection(ChatMessageAdapter.getInstance(this).getDatas().size() - 1);
			((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); 
			Tools.messageHint(this);
			// Hides the message bar that onEvent shows.
			mMessageLinearLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSuccess(Object data, List<?> rowdatas, Page page,String code, String msg) {
		if(CIMConstant.ReturnCode.CODE_200.equals(code)){
			
		}
	}

	@Override
	public void onRequest() {
		
	}

	@Override
	public void onFailed(Exception cause) {
		
	}

	/**
	 * Read back by the requester for the fields of each send, which is why every send replaces
	 * apiParams first.
	 */
	@Override
	public Map<String, Object> getRequestParams() {
		return apiParams;
	}
	
	/**
	 * Returns base + fileName only when its canonical path lies strictly inside base's canonical
	 * directory; otherwise, or when resolving throws IOException, it returns null. With base
	 * "/img/", "a.jpg" returns "/img/a.jpg", while "../a.jpg" resolves outside and gives null.
	 */
	private static String resolveImagePath(String base, String fileName) {
		String path = base + fileName;
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// Adding the separator requires a real child path, so base itself, or a sibling such
			// as "/img2/x", is refused.
			if (targetPath.startsWith(basePath + File.separator)) {
				return path;
			}
		} catch (IOException e) {
			LogUtils.e(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Non-empty text shows send in place of add; spaces count as text here, though sendMessage
	 * trims them away.
	 */
	private void showSendButton(){
		if (mSendMessageEditText.getText().toString().length() > 0) {
			mAddButton.setVisibility(View.GONE);
			mSendButton.setVisibility(View.VISIBLE);
        } else {
            mAddButton.setVisibility(View.VISIBLE);
            mSendButton.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Also switches the list out of always-scroll, so closing the keyboard stops the list from
	 * jumping to the bottom.
	 */
	private void closeKeyboard(){
		if(mListView.getTranscriptMode() == ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL){
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		}
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSendMessageEditText.getWindowToken(), 0);
	}
	
	/**
	 * Forces the soft keyboard onto the input and makes the list follow new rows to the bottom.
	 */
	private void openKeyboard(){
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSendMessageEditText, InputMethodManager.SHOW_FORCED);
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}
	
	private void closeMoreGridView(){
		if(mMoreGridView.getVisibility() == View.VISIBLE){
			mMoreGridView.setVisibility(View.GONE);
		}
	}
	
	private void closeFaceGridView(){
		if(mFaceLinearLayout.getVisibility() == View.VISIBLE){
			mFaceLinearLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses the contact name from the intent as the toolbar title when present and turns on the up
	 * arrow, which onOptionsItemSelected handles.
	 */
	private void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(!TextUtils.isEmpty(name)){
			toolbar.setTitle(name);
		}
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			currentFinish();
	        return true;  
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Leaves the chat. When the base activity of the top task is not HomeActivity, HomeActivity is
	 * started first so that the app does not close.
	 */
	private void currentFinish(){
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String runningActivity = activityManager.getRunningTasks(1).get(0).baseActivity.getClassName();
        if(!"com.albedex.apps.HomeActivity".equals(runningActivity)){
        	Intent intent = new Intent(this,HomeActivity.class);
        	startActivity(intent);
        }
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			currentFinish();
        }
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MediaManager.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MediaManager.resume();
	    if(ChatMessageAdapter.getInstance(this)!= null){
	    	ChatMessageAdapter.getInstance(this).notifyDataSetChanged();
	    }
	}
	
	// activity销毁时，需要释放资源
	@Override
	protected void onDestroy() {
		// The media player and the shared adapter are released here, and the EventBus registration
		// from onCreate is removed so no further events reach this closed screen.
		super.onDestroy();
		MediaManager.release();
		ChatMessageAdapter.getInstance(this).destroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection arg0) {
		initDatas(false);
	}
}
