/*
 * Builds a settings screen where the user toggles voice and vibration flags, sees the app version,
 * shares the app, opens password change, clears image caches and logs out. onCreate injects the
 * views and then init runs the setup steps in a fixed order: toolbar, data, dialogs, listeners.
 * Each row's click listener only shows a dialog prepared in initDialog or starts an action, so the
 * dialogs must exist before any click arrives. The update progress dialog runs a worker thread
 * held in mThread; that thread is shared by the show listener, the cancel listener and
 * startThread.
 */
package com.albedex.apps.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.bean.MUserinfo;
import com.albedex.apps.cim.client.android.CIMPushManager;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.GlobalApplication;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.FileUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.rey.material.widget.Button;
import com.rey.material.widget.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity
		implements SwipyRefreshLayout.OnRefreshListener {

	@ViewInject(R.id.settings_share_mrl)
	private MaterialRippleLayout mShareMaterialRippleLayout;		//分享App
	@ViewInject(R.id.settings_check_updates_mrl)
	private MaterialRippleLayout mCheckUpdatesMaterialRippleLayout;	//检查更新 
	@ViewInject(R.id.settings_change_password_mrl)
	private MaterialRippleLayout mChangePasswordMaterialRippleLayout;//修改密码
	@ViewInject(R.id.settings_clear_cache_mrl)
	private MaterialRippleLayout mClearCacheMaterialRippleLayout;		//清除缓存	
	@ViewInject(R.id.settings_about_albedex_mrl)
	private MaterialRippleLayout mAboutAlbedexMaterialRippleLayout; //关于
	@ViewInject(R.id.settings_logout_btn)
	private Button mLogoutButton;											//注销登录
	
	@ViewInject(R.id.setting_voice)
	private Switch mVoiceSwitch;
	@ViewInject(R.id.setting_vibration)
	private Switch mVibrationSwitch;
	@ViewInject(R.id.setting_version_tv)
	private TextView mVersionTextView;
	
	/**
	 * Created in initDatas and used only at logout to delete the stored MUserinfo rows.
	 */
	private DbUtils mDbUtils;
	
	private MaterialDialog mAboutDialog;				//关于对话框
	private MaterialDialog mClearCacheDialog;			//清除缓存对话框
	private MaterialDialog mLogoutDialog;				//注销登录对话框
	private MaterialDialog mCheckUpdateDialog;
	private MaterialDialog mNotUpdateDialog;				//已是最新版本对话框
	private MaterialDialog mUpdateProgressDialog;			//更新进度对话框
	/**
	 * The current progress worker; startThread replaces it, the cancel listener interrupts it, and
	 * the worker sets it back to null on the UI thread when it finishes.
	 */
	private Thread mThread;
	/**
	 * Filled in initDatas and read by initDialog for the two version dialog titles, so initDatas
	 * must run first.
	 */
	private String mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come before init, otherwise every @ViewInject field is still null when
		// the listeners and texts are set.
		ViewUtils.inject(this);
		init();
	}
	
	@Override
	public void init() {
		initActionBar();
		// initDatas runs before initDialog because the dialog titles are built from mVersion at
		// build time and are not refreshed later.
		initDatas();
		initDialog();
		initListener();
	}

	private void initDatas() {
		mDbUtils = DbUtils.create(this);
		
		// Both switches read a stored boolean that defaults to false when the key was never
		// written; the listeners below write the same keys.
		mVoiceSwitch.setChecked(SharedPrefsUtil.getValue(this, "voice", false));
		mVibrationSwitch.setChecked(SharedPrefsUtil.getValue(this, "vibration", false));
		
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			mVersion = info.versionName;
			mVersionTextView.setText(mVersion);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure mVersion stays null, so the version text is not set and the dialog titles
			// read " vnull".
			e.printStackTrace();
		}
	}
	
	private void initListener() {
		mVoiceSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(Switch view, boolean checked) {
				// Each toggle is saved at once, with no separate save step when leaving the
				// screen.
				SharedPrefsUtil.putValue(SettingsActivity.this, "voice", checked);
			}
		});
		
		mVibrationSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(Switch view, boolean checked) {
				SharedPrefsUtil.putValue(SettingsActivity.this, "vibration", checked);
			}
		});
		
		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLogoutDialog.show();	//显示注销任务对话框
			}
		});
		
		mAboutAlbedexMaterialRippleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	//关于对话框
				mAboutDialog.show();
			}
		});
		
		mCheckUpdatesMaterialRippleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	//检查更新
				// This row shows the already-latest dialog directly; no version lookup happens
				// here.
				mNotUpdateDialog.show();
			}
		});
		
		mChangePasswordMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,FindPwdActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
		});
		
		mClearCacheMaterialRippleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mClearCacheDialog.show();	//显示清除缓存对话框
			}
		});
		
		mShareMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View view) {
				showShare();
			}
		});
	}
	
	private void showShare() {
        // The SDK is initialised on every share, just before the share panel is built.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize(); 
        
		oks.setTitle(getString(R.string.share_ljg));		//标题
		oks.setTitleUrl(getString(R.string.share_url));
		oks.setText(getString(R.string.share_ljg));
		// The path comes from isIconExist and is returned even when writing the icon file failed,
		// so the file at that path may be missing.
		oks.setImagePath(isIconExist());		
		oks.setUrl(getString(R.string.share_url));
		oks.setComment(getString(R.string.share_ljg));
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(getString(R.string.share_url));
        oks.show(this);
	}
	
	/**
	 * Returns the path of the launcher icon copied as a PNG into the image directory. It decodes
	 * and writes the icon only when no file exists there yet, so later calls reuse the same file.
	 */
	private String isIconExist() {
		String path = null;
		try {
			path = FileUtils.getImagePath(this) + "ic_launcher.png";
			File file = new File(path);
			if (!file.exists()) {
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);// 获得图片资源
				FileOutputStream out = new FileOutputStream(file);
				// The 100 quality value has no effect for lossless PNG; the stream is flushed and
				// closed only when compression succeeds.
				if(bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					out.flush();
					out.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	//初始化对话框
	private void initDialog(){
		mClearCacheDialog = new MaterialDialog.Builder(this)
		.title(R.string.clear_cache)
		.titleColorRes(R.color.title)
		.contentColorRes(R.color.content)
		.content(R.string.confirm_clear_cache)
		.positiveText(R.string.confirm)
		.negativeText(R.string.cancel)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {	//清除缓存
				super.onPositive(dialog);
				// Built on the application context; it then clears the cache, the memory cache and
				// the disk cache in turn.
				BitmapUtils mBitmapUtils = new BitmapUtils(getApplicationContext());  //创建BitmapUtils
				mBitmapUtils.clearCache();
				mBitmapUtils.clearMemoryCache();
				mBitmapUtils.clearDiskCache();
				T.showShort(SettingsActivity.this, "清除缓存成功");
			}
		}).build();
		
		mNotUpdateDialog = new MaterialDialog.Builder(this)
		.title(getString(R.string.version_info) + " v" + mVersion)
		.titleColorRes(R.color.title)
		.contentColorRes(R.color.content)
		.content(R.string.not_update_hint)
		.negativeText(R.string.close)
		.build();
		
		mCheckUpdateDialog = new MaterialDialog.Builder(this)
		.title(getString(R.string.version_info) + " v" + mVersion)
		.titleColorRes(R.color.title)
		.contentColorRes(R.color.content)
		.content(R.string.check_update_hint)
		.positiveText(R.string.update)
		.negativeText(R.string.cancel)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {	//下载更新
				super.onPositive(dialog);
				mUpdateProgressDialog.show();
			}
		}).build();
		
		mUpdateProgressDialog = new MaterialDialog.Builder(this)
		.title(R.string.version_update)
		.content(R.string.please_wait)
		.contentGravity(GravityEnum.CENTER)
		.progress(false, 150, true)
		.cancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog interrupts the worker so the loop below exits at its next
				// check or sleep.
				if (mThread != null) {
					mThread.interrupt();
				}
			}
		}).showListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				final MaterialDialog dialog = (MaterialDialog) dialogInterface;
				// startThread interrupts any earlier worker first, so only one thread advances
				// this dialog.
				startThread(new Runnable() {
					@Override
					public void run() {
						// Do task here. Just doing some silly incrementing to update a ProgressBar
						while (dialog.getCurrentProgress() != dialog.getMaxProgress()
								&& !Thread.currentThread().isInterrupted()
								&& !dialog.isCancelled()) {
								try {
									// The loop stops at the maximum, on interrupt or on cancel; an
									// interrupt during sleep ends it through the break below.
									Thread.sleep(50);
								} catch (InterruptedException e) {
									break;
								}
								dialog.incrementProgress(1);
							}
						// Update the dialog content on the main UI thread.
						runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Reset on the UI thread after the loop ends; the success text
									// is set even when the loop stopped early through cancel or
									// interrupt.
									mThread = null;
									dialog.setContent(
											getString(R.string.download_success));
								}
							});
						}
					});
				}
			}).build();
		// 注销任务对话框
		mLogoutDialog = new MaterialDialog.Builder(this)
		.title(R.string.app_name)
		.titleColorRes(R.color.title)
		.contentColorRes(R.color.content)
		.content(R.string.confirm_logout)
		.positiveText(R.string.confirm)
		.negativeText(R.string.cancel)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				try {
					// All stored preferences are cleared first, then "uid" is removed again by
					// name.
					SharedPrefsUtil.clear(SettingsActivity.this);
					SharedPrefsUtil.remove(SettingsActivity.this, "uid");
					// If this delete throws DbException, the cookie, push and avatar steps are
					// skipped, yet finish still runs below.
					mDbUtils.deleteAll(MUserinfo.class);
					// 清空Cookie
					CookieSyncManager.createInstance(SettingsActivity.this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					CookieSyncManager.getInstance().sync();
					//注销cim
    				CIMPushManager.stop(getApplicationContext());
					//全局设置用户头像为null
					((GlobalApplication)getApplication()).setmHeadBitmap(null);
				} catch (DbException e) {
					e.printStackTrace();
				}
				// The screen closes after a logout attempt whether or not the database delete
				// succeeded.
				finish();
			}
		}).build();
		
		mAboutDialog = new MaterialDialog.Builder(this)
		.title(R.string.about_albedex)
		.titleColorRes(R.color.title)
		.contentColorRes(R.color.content)
		.iconRes(R.mipmap.ic_launcher)
		.content(R.string.company_intro)
		.negativeText(R.string.close)
		.build();
	}
	
	private void startThread(Runnable run) {
		// Interrupts any running worker before starting the new one, so two workers never advance
		// the same dialog.
		if(mThread != null) {
			mThread.interrupt();
		}
		mThread = new Thread(run);
		mThread.start();
	}
	
	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {

	}

	//初始化actionbar
	private void initActionBar() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Shows the toolbar's up arrow, whose home item id is handled in onOptionsItemSelected by
		// closing the screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
}
