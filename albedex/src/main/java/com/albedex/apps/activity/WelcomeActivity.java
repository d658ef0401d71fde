/*
 * Shows the splash screen and decides where the app goes next. onCreate applies the layout and
 * calls init, which fades the root view in and reads the "welcome" preference. On a first run it
 * opens GuideActivity, reports install type 1 and finishes. Otherwise startJudge checks the
 * network and server on a worker thread, showing a toast through tHandler on failure. On success
 * it reports install type 2 and posts to handler, whose callback opens HomeActivity and finishes.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.AlphaAnimation;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.albedex.apps.HomeActivity;
import com.albedex.apps.R;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.utils.NetWorkUtils;
import com.albedex.apps.utils.SharedPrefsUtil;

/**
 * 程序欢迎界面
 */
@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity{
	/**
	 * Fade-in length in milliseconds, passed to the AlphaAnimation in init.
	 */
	public final static int ANIMATION_TIME = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the @ContentView layout, so it must run before init looks up R.id.welcome_rl, or
		// that lookup finds no view.
		ViewUtils.inject(this);
		init();
	}

	/**
	 * 定义Handler对象该对象用于吐司
	 */
	private Handler tHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Reads the text that startJudge stored under the "message" key.
			String message = bundle.getString("message");
			com.albedex.apps.utils.T.showShort(WelcomeActivity.this, message);

			return false;
		}
	});

	/**
	 * 初始化界面
	 */
	@Override
	public void init() {
		// Fades from 10% to full opacity, so the view is faintly visible from the first frame.
		AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
		aa.setDuration(ANIMATION_TIME);
		findViewById(R.id.welcome_rl).startAnimation(aa);
		// 根据数据进行跳转
		int c = SharedPrefsUtil.getValue(this, "welcome", 0);
		// A missing preference reads as the default 0, so any value of 0 or below counts as a
		// first launch.
		if (c <= 0) {
			// 说明是第一次
			openActivity(GuideActivity.class);
			addAppInstallInfo(1);
			// Finishing removes the splash screen from the back stack, so Back from the guide does
			// not return here.
			finish();			
		} else {
			startJudge();
		}
	}
	
	/**
	 * 添加安装信息
	 * @param type
	 */
	private void addAppInstallInfo(int type) {
		HttpUtils mHttpUtils = new HttpUtils();
		// Sets the xUtils HTTP cache expiry to 6000 ms for this request.
		mHttpUtils.configCurrentHttpCacheExpiry(6000);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("device_type", "1");
		params.addQueryStringParameter("type", String.valueOf(type));
		// The send is asynchronous; the response body is ignored and a failure is only logged, so
		// the caller never waits on it or learns the result.
		mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.ADD_APP_INSTALL_INFO,
				params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.d("TAG",msg);
					}
				});
	}

	/**
	 * 通过异步请求进行判断是否有网络，以及网络是否已经联接
	 */
	private void startJudge() {
		// Runs the checks off the UI thread; the server check needs network access, which Android
		// does not allow on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!NetWorkUtils.isNetworkConnected(WelcomeActivity.this)) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("message", "当前无可用的网络连接,请检查网络!");
					msg.setData(data);
					tHandler.sendMessage(msg);
				} else if (!NetWorkUtils.connectedServer()) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("message", "服务器出现故障,请稍后再试!");
					msg.setData(data);
					tHandler.sendMessage(msg);
				} else {					
					// 这里是延迟事件，可以做成配置
					handler.postDelayed(null, 1800);
					// 添加安装信息
					addAppInstallInfo(2);
				}
			}
		}).start();
	}

	/**
	 * 定义Handler对象
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			openActivity(HomeActivity.class);
			finish();
			return false;
		}
	});
}
