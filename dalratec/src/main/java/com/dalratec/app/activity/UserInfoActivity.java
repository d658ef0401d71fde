/*
 * Shows and edits the signed-in user's profile: head image, nickname, real name, address and
 * phone. Each resume shows a loading dialog and runs a background task that fetches the head image
 * and profile through UserBiz, then posts both to a main-thread Handler that fills the TextViews.
 * Tapping a row swaps its TextView for a ClearEditText; TextWatchers copy typed text back into the
 * TextView and set isEdit, and saving sends the TextView texts from a worker thread. Picking a
 * head image chains a gallery pick (request 1) into a crop (request 3), writes the cropped bitmap
 * to a cache PNG and uploads it; isEdit turns the back button and back key into a
 * discard-confirmation dialog.
 */
package com.dalratec.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.ClearEditText;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.entity.UserInfo;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 用户资料页面
 */
public class UserInfoActivity extends BaseActivity {

	/**
	 * Loading dialog for the profile fetch, recreated on every initView and dismissed by
	 * loadingHandler, or by loadingThread when the fetch throws.
	 */
	private LoadingDialog dialog;
	/**
	 * Created only when the save text is tapped; saveHandler dismisses it after every message it
	 * handles, whether the save succeeded or not.
	 */
	private LoadingDialog saveDialog;
	private LoadingDialog uploadDialog;
	/**
	 * Rows the user taps: head opens the image picker, phone opens UserPhoneVerifyActivity, and
	 * the other three switch their own field into edit mode.
	 */
	private RelativeLayout userInfoHeadRl;
	private RelativeLayout userInfoNicknameRl;
	private RelativeLayout userInfoRealnameRl;
	private RelativeLayout userInfoAddressRl;
	private RelativeLayout userInfoPhoneRl;

	/**
	 * Displayed values; because edits are copied into them, these TextViews, not the edit fields,
	 * are what saveThread sends to the server.
	 */
	private TextView userInfoNicknameTv;
	private TextView userInfoRealnameTv;
	private TextView userInfoAddressTv;
	private TextView userInfoPhoneTv;
	private TextView userInfoSaveTv;

	/**
	 * Edit fields for the three editable values; the row listeners keep at most one visible, and
	 * closeEdit hides all three.
	 */
	private ClearEditText userInfoNicknameCet;
	private ClearEditText userInfoRealnameCet;
	private ClearEditText userInfoAddressCet;

	private ImageView userInfoHeadIv;

	private Button userInfoBtnBack;
	private Button userInfoLogoutBtn;

	// 屏幕宽
	private int windowWidth;
	// 屏幕高
	private int windowHeight;

	/**
	 * Cache file written by setPicToView and read by uploadThread, so it must be assigned before
	 * uploadThread is submitted.
	 */
	private File imageFile;
	/**
	 * The cropped bitmap; uploadHandler puts it in the head image only after the server reports a
	 * successful upload.
	 */
	private Bitmap imageBitmap;
	private TextView userInfoAddressTitleTv;
	// 退出对话框
	private AlertDialog exitDialog;

	private ImageButton messageCancel;
	private Button messageConfirmBtn;
	private Button messageCancleBtn;
	private TextView dialogTitle;
	private TextView dialogContent;

	/**
	 * Assigned on each back path just before the web view type is set on it.
	 */
	private GlobalApplication application;
	/**
	 * Set true by any text change in the three edit fields and cleared only by a save whose status
	 * is "success"; while true, back asks whether to discard the edits.
	 */
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		// 添加Activity到堆栈
		AppManager.getInstance().addActivity(this);

		// Views are bound once here; listeners are attached in initView, which onResume calls
		// after onCreate, so every field is bound before any listener uses it.
		findViewById();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initView runs on every resume, not only once, so coming back from
		// UserPhoneVerifyActivity or the image picker reloads the head image and profile from the
		// server; fields with unsaved edits keep them.
		initView();
	}

	/**
	 * 加载页面控件
	 */
	@Override
	protected void findViewById() {

		// Every listener and handler in this class uses these fields, so this must run before
		// initView and before any background result arrives.
		userInfoBtnBack = (Button)findViewById(R.id.user_info_btn_back);
		userInfoLogoutBtn = (Button)findViewById(R.id.user_info_logout_btn);
		userInfoSaveTv = (TextView)findViewById(R.id.user_info_save_tv);

		userInfoHeadRl = (RelativeLayout)findViewById(R.id.user_info_head_rl);
		userInfoNicknameRl = (RelativeLayout)findViewById(R.id.user_info_nickname_rl);
		userInfoRealnameRl = (RelativeLayout)findViewById(R.id.user_info_realname_rl);
		userInfoAddressRl = (RelativeLayout)findViewById(R.id.user_info_address_rl);
		userInfoPhoneRl = (RelativeLayout)findViewById(R.id.user_info_phone_rl);

		userInfoNicknameTv = (TextView)findViewById(R.id.user_info_nickname_tv);
		userInfoRealnameTv = (TextView)findViewById(R.id.user_info_realname_tv);
		userInfoAddressTv = (TextView)findViewById(R.id.user_info_address_tv);
		userInfoPhoneTv = (TextView)findViewById(R.id.user_info_phone_tv);

		userInfoNicknameCet = (ClearEditText)findViewById(R.id.user_info_nickname_cet);
		userInfoRealnameCet = (ClearEditText)findViewById(R.id.user_info_realname_cet);
		userInfoAddressCet = (ClearEditText)findViewById(R.id.user_info_address_cet);

		userInfoHeadIv = (ImageView)findViewById(R.id.user_info_head_iv);
		userInfoAddressTitleTv = (TextView)findViewById(R.id.user_info_address_title_tv);
	}

	/**
	 * Returns all three editable values to display mode; the save listener calls it so that the
	 * values shown are exactly the ones being saved.
	 */
	public void closeEdit(){
		userInfoNicknameTv.setVisibility(View.VISIBLE);
		userInfoRealnameTv.setVisibility(View.VISIBLE);
		userInfoAddressTv.setVisibility(View.VISIBLE);
		
		userInfoNicknameCet.setVisibility(View.GONE);
		userInfoRealnameCet.setVisibility(View.GONE);
		userInfoAddressCet.setVisibility(View.GONE);
	}
	
	/**
	 * 加载数据
	 */
	@Override
	protected void initView() {

		// A new LoadingDialog is made on each call rather than reusing the previous one.
		dialog = new LoadingDialog(UserInfoActivity.this);
		dialog.show();

		// The fetch runs off the main thread; its result comes back through loadingHandler, which
		// fills the views and dismisses the dialog.
		new ThreadPool().submit(loadingThread);

		uploadDialog = new LoadingDialog(UserInfoActivity.this, "上传中...");

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		windowWidth = wm.getDefaultDisplay().getWidth();
		windowHeight = wm.getDefaultDisplay().getHeight();

		userInfoBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With unsaved edits the user is asked to confirm discarding; otherwise the web
				// view type is set to "USER_ACTIVITY" before closing, the same step onKeyDown
				// takes.
				if(isEdit){
					saveDialog(UserInfoActivity.this);
				}else{
					application = (GlobalApplication)getApplicationContext();
					application.setWebViewType("USER_ACTIVITY");
					// 关闭Activity
					closeActivity();
				}
			}
		});

		userInfoLogoutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(UserInfoActivity.this);
			}
		});
		
		userInfoSaveTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before closeEdit and the save task, so saveHandler always
				// has a saveDialog to dismiss when the result arrives.
				saveDialog = new LoadingDialog(UserInfoActivity.this, "正在保存,请稍等...");
				saveDialog.show();
				
				closeEdit();
				
				new ThreadPool().submit(saveThread);
			}
		});

		userInfoHeadRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gallery pick with request code 1, which onActivityResult sends on to
				// startPhotoZoom.
				Intent intent = new Intent(Intent.ACTION_PICK, null);

				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 1);
			}
		});
		
		userInfoNicknameRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the nickname field becomes editable; the other two go back to text so that
				// one field is edited at a time.
				userInfoNicknameTv.setVisibility(View.GONE);
				userInfoRealnameTv.setVisibility(View.VISIBLE);
				userInfoAddressTv.setVisibility(View.VISIBLE);
				
				userInfoNicknameCet.setVisibility(View.VISIBLE);
				userInfoRealnameCet.setVisibility(View.GONE);
				userInfoAddressCet.setVisibility(View.GONE);
				
				// Making the field focusable in touch mode, then clearing and requesting focus,
				// lets it take focus even if it already had it, before the soft keyboard is shown
				// for it.
				userInfoNicknameCet.setFocusable(true);
				userInfoNicknameCet.setFocusableInTouchMode(true);
				userInfoNicknameCet.clearFocus();
				userInfoNicknameCet.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) userInfoNicknameCet.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputManager.showSoftInput(userInfoNicknameCet, 0);  
			}
		});
		
		userInfoRealnameRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same one-field-at-a-time switch and focus sequence as the nickname row, for the
				// real name.
				userInfoNicknameTv.setVisibility(View.VISIBLE);
				userInfoRealnameTv.setVisibility(View.GONE);
				userInfoAddressTv.setVisibility(View.VISIBLE);
				
				userInfoNicknameCet.setVisibility(View.GONE);
				userInfoRealnameCet.setVisibility(View.VISIBLE);
				userInfoAddressCet.setVisibility(View.GONE);
				
				userInfoRealnameCet.setFocusable(true);
				userInfoRealnameCet.setFocusableInTouchMode(true);
				userInfoRealnameCet.clearFocus();
				userInfoRealnameCet.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) userInfoRealnameCet.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputManager.showSoftInput(userInfoRealnameCet, 0);  
			}
		});
		
		userInfoAddressRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same one-field-at-a-time switch and focus sequence as the nickname row, for the
				// address.
				userInfoNicknameTv.setVisibility(View.VISIBLE);
				userInfoRealnameTv.setVisibility(View.VISIBLE);
				userInfoAddressTv.setVisibility(View.GONE);
				
				userInfoNicknameCet.setVisibility(View.GONE);
				userInfoRealnameCet.setVisibility(View.GONE);
				userInfoAddressCet.setVisibility(View.VISIBLE);
				
				userInfoAddressCet.setFocusable(true);
				userInfoAddressCet.setFocusableInTouchMode(true);
				userInfoAddressCet.clearFocus();
				userInfoAddressCet.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) userInfoAddressCet.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputManager.showSoftInput(userInfoAddressCet, 0);  
			}
		});
		
		userInfoNicknameCet.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change copies the whole field into its TextView, so the TextView always
				// holds the latest typed value; it also marks the page edited and reveals the save
				// text.
				userInfoNicknameTv.setText(userInfoNicknameCet.getText());
				isEdit = true;
				userInfoSaveTv.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		userInfoRealnameCet.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same mirroring as the nickname watcher: the real name TextView tracks the field
				// and the page is marked edited.
				userInfoRealnameTv.setText(userInfoRealnameCet.getText());
				isEdit = true;
				userInfoSaveTv.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		userInfoAddressCet.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same mirroring for the address; saveThread reads this TextView, not the edit
				// field.
				userInfoAddressTv.setText(userInfoAddressCet.getText());
				isEdit = true;
				userInfoSaveTv.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		userInfoPhoneRl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone is not edited on this page; on return onResume reloads the profile,
				// and the phone appears only once the server marks it validated.
				openActivity(UserPhoneVerifyActivity.class);
			}
		});
	}

	/**
	 * 结果回调监听方法
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (data != null) {
			// These request codes must match those passed for the gallery pick and the crop.
			// resultCode is not checked, so a null data Intent is the only thing that skips a
			// cancelled result.
			switch (requestCode) {
			// 如果是直接从相册获取
				case 1:
					// The picked image's Uri is handed to the crop step, whose result returns
					// under request code 3.
					startPhotoZoom(data.getData());
				break;
			// 取得裁剪后的图片
				case 3:
					// The crop result carries the bitmap in its extras, which setPicToView reads.
					setPicToView(data);
				break;
				default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri 图片Uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square (1:1) crop scaled to 150 by 150 pixels; "return-data"
		// asks for the bitmap inline in the result extras under "data" rather than as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		// With no extras there is no bitmap, so nothing is written or uploaded.
		if (extras != null) {
			imageBitmap = (Bitmap)extras.getParcelable("data");
			MUserinfo user = CommonTools.getMUserinfo(this.getApplicationContext());
			// Named from account and id, e.g. account "a" and id 7 give a_7.png in the cache
			// directory, so each new head image of the same user overwrites the same file.
			imageFile = new File(this.getApplicationContext().getCacheDir(), user.getAccount() + "_" + user.getId() + ".png");			
			
			try {
				FileOutputStream out = new FileOutputStream(imageFile);
				
				// PNG is lossless, so the quality value 100 does not change the output.
				imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
				CommonTools.sendException(e, this, true);
			}
			
			// The upload reads imageFile, which was assigned just above, on a worker thread.
			new ThreadPool().submit(uploadThread);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key with unsaved edits is consumed (true) to show the discard dialog; any
		// other key, and back without edits, sets the web view type and gets the default handling.
		boolean result = false;
		
		if(isEdit && keyCode == KeyEvent.KEYCODE_BACK){
			saveDialog(UserInfoActivity.this);
			result = true;
		}else{
			application = (GlobalApplication)getApplicationContext();
			application.setWebViewType("USER_ACTIVITY");
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	/**
	 * 上传头像Thread
	 */
	private Thread uploadThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				// The user id is sent as an int; the boolean result goes to uploadHandler under
				// what 0x0101 with the key "success".
				UserBiz biz = new UserBizImpl();
				MUserinfo user = CommonTools.getMUserinfo(getApplicationContext());
				boolean isSuccess = biz.uploadFile(imageFile, user.getId().intValue());

				Message message = new Message();
				Bundle data = new Bundle();
				data.putBoolean("success", isSuccess);
				message.setData(data);
				message.what = 0x0101;
				uploadHandler.sendMessage(message);

			} catch (Exception e) {
				// When the upload throws, no message is sent, so uploadHandler is not called and
				// the head image stays as it was.
				CommonTools.sendException(e, UserInfoActivity.this, false);
			}

		}
	});

	/**
	 * 上传头像Handler
	 */
	private Handler uploadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0x0101:
					// On a false result nothing changes on screen and no toast is shown.
					boolean isSuccess = msg.getData().getBoolean("success");
					if (isSuccess) {
						userInfoHeadIv.setImageBitmap(imageBitmap);
						CommonTools.showShortToast(getApplicationContext(), "头像上传成功");
					}
				break;
			}
			return false;
		}
	});

	/**
	 * 保存用户资料Thread
	 */
	private Thread saveThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				// The values come from the TextViews, which hold the edits because the
				// TextWatchers copy them there.
				MUserinfo muserinfo = CommonTools.getMUserinfo(getApplicationContext());
				UserBiz biz = new UserBizImpl();
				UserInfo userinfo = new UserInfo();
				
				userinfo.setUid(muserinfo.getId());
				userinfo.setNickname(userInfoNicknameTv.getText().toString());
				userinfo.setRealname(userInfoRealnameTv.getText().toString());
				userinfo.setAddress(userInfoAddressTv.getText().toString());
				
				ResultVO rv = biz.saveUserInfo(userinfo);
				

				Message message = new Message();
				Bundle data = new Bundle();
				// The server status is passed as a string; saveHandler treats only "success" as a
				// saved profile.
				data.putString("status", rv.getStatus());
				message.setData(data);
				message.what = 0x0101;
				saveHandler.sendMessage(message);

			} catch (Exception e) {
				// On failure an empty message with the same what is sent; its bundle has no
				// "status", so the handler reads null, shows the failure toast and still dismisses
				// saveDialog.
				saveHandler.sendEmptyMessage(0x0101);
				CommonTools.sendException(e, UserInfoActivity.this, false);
			}

		}
	});

	/**
	 * 保存用户资料Handler
	 */
	private Handler saveHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0x0101:
					String status = (String)msg.getData().get("status");
					// Any other status, including null, keeps isEdit true, so back still asks
					// before discarding the edits.
					if ("success".equals(status)) {
						CommonTools.showShortToast(getApplicationContext(), "保存成功");
						isEdit = false;
					}else{
						CommonTools.showShortToast(getApplicationContext(), "保存失败");
					}
				break;
			}
			// Runs after the switch for every message, so the save dialog closes on success,
			// failure or exception.
			saveDialog.dismiss();
			return false;
		}
	});
	
	/**
	 * 加载头像和用户资料Thread
	 */
	private Thread loadingThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				Context context = getApplicationContext();
				MUserinfo userinfo = CommonTools.getMUserinfo(context);
				UserBiz biz = new UserBizImpl();
				// Head image and profile are fetched one after the other; the profile is taken
				// from the returned map under the key "UserInfo".
				Bitmap bitmap = biz.getUserHead(context, userinfo.getId());
				UserInfo user = (UserInfo)biz.findUserInfo(userinfo.getId()).get("UserInfo");
				
				Message message = new Message();
				Bundle data = new Bundle();
				// Both results travel in the message bundle because views may only be changed on
				// the main thread, where loadingHandler runs.
				data.putParcelable("head", bitmap);
				data.putSerializable("UserInfo", user);
				message.setData(data);
				message.what = 0x0101;
				loadingHandler.sendMessage(message);

			} catch (Exception e) {
				// On failure only the loading dialog is closed; no message reaches loadingHandler,
				// so the views keep their previous text.
				dialog.dismiss();
				CommonTools.sendException(e, UserInfoActivity.this, false);
			}

		}
	});

	/**
	 * 加载头像和用户资料Handler
	 */
	private Handler loadingHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0x0101:
					Bundle bundle = msg.getData();
					Bitmap bitmap = (Bitmap)bundle.getParcelable("head");
					userInfoHeadIv.setImageBitmap(bitmap);
					UserInfo userinfo = (UserInfo)bundle.getSerializable("UserInfo");
					// Only the TextViews are filled here, never the edit fields, so loading data
					// does not fire the TextWatchers and does not set isEdit. An empty value
					// leaves the text from the layout in place, and unsaved edits (isEdit) keep
					// the user's values.
					if(!isEdit && !"".equals(userinfo.getNickname())){
						userInfoNicknameTv.setText(userinfo.getNickname());
					}
					if(!isEdit && !"".equals(userinfo.getRealname())){
						userInfoRealnameTv.setText(userinfo.getRealname());
					}
					if(!isEdit && !"".equals(userinfo.getAddress())){
						userInfoAddressTv.setText(userinfo.getAddress());
					}
					// The phone is shown only when it is non-empty and getIsValidate() equals 1;
					// it does not depend on isEdit because the phone is not edited on this page.
					if(!"".equals(userinfo.getPhone()) && userinfo.getIsValidate() == 1){
						userInfoPhoneTv.setText(userinfo.getPhone());
					}
				    
					dialog.dismiss();
				break;
			}
			return false;
		}
	});

	/**
	 * Logout confirmation on a custom layout: the dialog is shown first and its window content is
	 * then replaced, so the title, text and buttons are looked up in that window rather than in
	 * the activity; these shared fields are also reused by saveDialog.
	 */
	private void showDialog(Context context){
		exitDialog = new AlertDialog.Builder(context).create();
		exitDialog.show();
		exitDialog.getWindow().setContentView(R.layout.message_dialog_layout);
		dialogTitle = (TextView)exitDialog.getWindow().findViewById(R.id.message_title_tv);
		dialogContent = (TextView)exitDialog.getWindow().findViewById(R.id.message_content_tv);
		messageCancel = (ImageButton)exitDialog.getWindow().findViewById(R.id.message_cancel);
		messageConfirmBtn = (Button)exitDialog.getWindow().findViewById(R.id.message_confirm_btn);
		messageCancleBtn = (Button)exitDialog.getWindow().findViewById(R.id.message_cancle_btn);
		
		dialogTitle.setText("退出提示");
		dialogContent.setText("你确定要退出当前登录吗?");
		messageConfirmBtn.setText("确定");
		messageCancleBtn.setText("取消");
		messageConfirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				try{
					Context context = getApplicationContext();
					MUserinfo userinfo = CommonTools.getMUserinfo(context);
					
					UserBiz biz = new UserBizImpl();
					// Extras for LoginActivity: the account, a logout flag, the tab name
					// "USER_ACTIVITY" and login_is_open set to false.
					Bundle bundle = new Bundle();
					bundle.putString("account", userinfo.getAccount());
					bundle.putBoolean("logout", true);
					bundle.putString("tabName", "USER_ACTIVITY");
					bundle.putBoolean("login_is_open", false);

					// Order: server logout, then local logout, then open LoginActivity, then close
					// this page and UserActivity; any exception is reported and the dialog is
					// dismissed in either case.
					biz.uesrLogout(UserInfoActivity.this, userinfo.getId());

					CommonTools.logout(context);

					openActivity(LoginActivity.class, bundle);

					AppManager.getInstance().killActivity(UserInfoActivity.class);
					AppManager.getInstance().killActivity(UserActivity.class);
				}catch(Exception e){
					CommonTools.sendException(e, UserInfoActivity.this, true);
				}
				exitDialog.dismiss();
			}
		});
		
		messageCancleBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Cancel only closes the dialog; the user stays logged in.
				exitDialog.dismiss();
			}
		});
		
		//点击x按钮关闭对话框
		messageCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				exitDialog.dismiss();
			}
		});
	}
	
	/**
	 * 创建对话框
	 * 
	 * @param context
	 */
	private Dialog buildDialog(Context context) {
		// Built-in AlertDialog form of the same logout confirmation; unlike showDialog its
		// LoginActivity extras carry no login_is_open key.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("你确定要退出当前登录吗?");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
					// 退出登录
					Context context = getApplicationContext();
					MUserinfo userinfo = CommonTools.getMUserinfo(context);

					UserBiz biz = new UserBizImpl();
					Bundle bundle = new Bundle();
					bundle.putString("account", userinfo.getAccount());
					bundle.putBoolean("logout", true);
					bundle.putString("tabName", "USER_ACTIVITY");

					biz.uesrLogout(UserInfoActivity.this, userinfo.getId());

					CommonTools.logout(context);

					openActivity(LoginActivity.class, bundle);

					AppManager.getInstance().killActivity(UserInfoActivity.class);
					AppManager.getInstance().killActivity(UserActivity.class);
				}catch(Exception e){
					CommonTools.sendException(e, UserInfoActivity.this, true);
				}
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		// The dialog is returned without being shown; showing it is left to the caller.
		return builder.create();
	}
	
	/**
	 * Discard-edits confirmation on the same custom layout as showDialog, replacing exitDialog and
	 * the shared dialog view fields.
	 */
	private void saveDialog(Context context){
		exitDialog = new AlertDialog.Builder(context).create();
		exitDialog.show();
		exitDialog.getWindow().setContentView(R.layout.message_dialog_layout);
		dialogTitle = (TextView)exitDialog.getWindow().findViewById(R.id.message_title_tv);
		dialogContent = (TextView)exitDialog.getWindow().findViewById(R.id.message_content_tv);
		messageCancel = (ImageButton)exitDialog.getWindow().findViewById(R.id.message_cancel);
		messageConfirmBtn = (Button)exitDialog.getWindow().findViewById(R.id.message_confirm_btn);
		messageCancleBtn = (Button)exitDialog.getWindow().findViewById(R.id.message_cancle_btn);
		
		dialogTitle.setText("修改提示");
		dialogContent.setText("你是否放弃对资料的修改?");
		messageConfirmBtn.setText("放弃");
		messageCancleBtn.setText("继续编辑");
		messageConfirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				// 关闭Activity
				closeActivity();
				exitDialog.dismiss();
			}
		});
		
		messageCancleBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Continue editing only closes the dialog, so the edits and isEdit stay as they
				// are.
				exitDialog.dismiss();
			}
		});
		
		//点击x按钮关闭对话框
		messageCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// The X button behaves like continue editing: edits and isEdit are kept.
				exitDialog.dismiss();
			}
		});
	}
}
