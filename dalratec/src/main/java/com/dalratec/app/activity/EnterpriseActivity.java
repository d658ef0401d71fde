/*
 * Shows the web product pages in a WebView and ties page titles to native screens. onCreate shows
 * either the WebView or a no-network panel. initView sets up caching, both clients and the retry
 * tap, then calls loadUrl, which picks the address from the application object, the intent or a
 * fixed product path. onPageFinished compares the new title, and the previous one kept in gTitle,
 * to send users who are not logged in to LoginActivity, switch home tabs and return to the product
 * list. onKeyDown maps the back key to WebView navigation and a double-press exit.
 */
package com.dalratec.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.NetworkUtils;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import java.io.File;

/**
 * 申请页面
 *
 */
public class EnterpriseActivity extends BaseActivity {

	private static final String TAG = EnterpriseActivity.class.getSimpleName();
	/**
	 * Appended to the files directory both when caching is set up and when clearWebViewCache
	 * deletes the cache.
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";

	private LinearLayout notNetworkLayout;
	private WebView mWebView;

	/**
	 * Title of the last finished page. onPageFinished reads it before overwriting it, and
	 * onKeyDown uses it to decide what back does.
	 */
	private String gTitle;

	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first such
	 * press always shows it.
	 */
	private long exitTime = 0;

	private GlobalApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_enterprise);
		AppManager.getInstance().addActivity(EnterpriseActivity.this);
		this.findViewById();

		if (!NetworkUtils.isNetworkAvailable(this)) {
			notNetworkLayout.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		} else {
			notNetworkLayout.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
		this.initView();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to this screen, for example after login, reloads so that any URL stored in the
		// application object is picked up.
		this.loadUrl();
	}

	@Override
	protected void findViewById() {
		mWebView = (WebView) this.findViewById(R.id.enterprise_web_view);
		notNetworkLayout = (LinearLayout) this.findViewById(R.id.enterprise_not_network_layout);
	}

	@Override
	protected void initView() {
		// 获取WebSettings
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 设置高渲染优先级
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置 缓存模式

		// 缓存
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Database and app cache share one directory under internal files storage.
		String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
		Log.i(TAG, "cacheDirPath=" + cacheDirPath);

		webSettings.setDatabasePath(cacheDirPath);
		webSettings.setAppCachePath(cacheDirPath);
		webSettings.setAppCacheEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				Log.i(TAG, "onLoadResource url=" + url);
				super.onLoadResource(view, url);
			}

			// 拦截 url 跳转,在里边添加点击链接跳转或者操作
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				// Every link opens in this same WebView, and returning true marks the load as
				// handled.
				Log.i(TAG, "intercept url=" + url);
				webview.loadUrl(url);
				return true;
			}

			// webview开始加载页面时回调
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e(TAG, "onPageStarted");
			}

			// webview加载页面结束时回调
			@Override
			public void onPageFinished(WebView view, String url) {

				String title = view.getTitle();
				Log.e("title", title);
				// For a page titled as not logged in, its URL is stored so loadUrl can come back
				// to it after login. LoginActivity opens unless the application reports one is
				// already open, and the WebView steps back off the page.
				if ("未登录".equals(title)) {
					application = (GlobalApplication) getApplicationContext();
					application.setWebViewType("ENTERPRISE_ACTIVITY");
					application.setWebViewEnterURL(url);

					boolean loginIsOpen = application.isLoginIsExist();
					if (!loginIsOpen) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("login_is_open", false);
						bundle.putBoolean("logout", false);
						openActivity(LoginActivity.class, bundle);
					}

					// 返回上一页
					mWebView.goBack();
				} else if ("我的订单".equals(title)) {
					HomeActivity.setCurrentTabByTag("ORDER_ACTIVITY");
					mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/1");
				} else if ("支付反馈页面".equals(gTitle) && "企业产品分类".equals(title)) {
					HomeActivity.setCurrentTabByTag("ENTERPRISE_ACTIVITY");
					mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/1");
				} else if ("支付反馈页面".equals(gTitle) && "个人产品分类".equals(title)) {
					HomeActivity.setCurrentTabByTag("PERSON_ACTIVITY");
					mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/1");
				}

				// Saved after the checks so that the comparisons above see the previous page's
				// title.
				gTitle = title;
			}

			// 当加载错误的时候回调
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error hides the WebView behind the no-network panel, and tapping the
				// panel retries.
				notNetworkLayout.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
			}
		});

		// 重写的 WebChromeClient
		mWebView.setWebChromeClient(new WebChromeClient() {
			// 调用默认的 alert()
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.e(TAG, "onJsAlert " + message);
				// Alerts are confirmed at once with no dialog, so page scripts carry on and the
				// message only reaches the log.
				result.confirm();
				return true;
			}

			// 调用 confirm(),默认的对话框
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				Log.e(TAG, "onJsConfirm " + message);
				return super.onJsConfirm(view, url, message, result);
			}

			// 调用 prompt(),默认的对话框
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
					JsPromptResult result) {
				Log.e(TAG, "onJsPrompt " + url);
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});

		notNetworkLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The retry tap checks connectivity again and reloads only once the network is
				// back.
				if (!NetworkUtils.isNetworkAvailable(EnterpriseActivity.this)) {
					notNetworkLayout.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
				} else {
					notNetworkLayout.setVisibility(View.GONE);
					mWebView.reload();
					mWebView.setVisibility(View.VISIBLE);
				}
			}
		});

		this.loadUrl();
	}

	/**
	 * 加载网页
	 *
	 */
	public void loadUrl() {
		// Priority is the stored enter URL, then the stored WebView URL, then the intent's url
		// extra, then the product list path. This method clears only the WebView URL after using
		// it.
		GlobalApplication application = (GlobalApplication) getApplicationContext();
		String url = application.getWebViewURL();
		if (application.getWebViewEnterURL() != null) {
			url = application.getWebViewEnterURL();
		}
		if (mWebView != null) {

			String enter_url = getIntent().getStringExtra("url");

			if (url != null) {
				// History is cleared so that back does not return to pages from before the stored
				// URL.
				mWebView.clearHistory();
				mWebView.loadUrl(url);
				application.setWebViewURL(null);
			} else {

				if (enter_url == null)
					mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/1");
				else
					mWebView.loadUrl(enter_url);
			}

			mWebView.reload();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history, then jumps to the product list from any page
		// other than the enterprise category page. Only on that page does it act as exit, which
		// needs two presses within 2000 ms. For example, presses at 0 and 1500 ms finish the
		// activity, while presses at 0 and 2500 ms show the toast twice.
		boolean flag = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && !"企业产品分类".equals(gTitle)) {
			mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/1");
			mWebView.reload();
		} else {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				if ((System.currentTimeMillis() - exitTime) > 2000) { // System.currentTimeMillis()无论何时调用，肯定大于2000
					CommonTools.showShortToast(getApplicationContext(), "再按一次退出程序");
					exitTime = System.currentTimeMillis();
				} else {
					finish();
				}
			} else {
				// Keys other than back go to the default handling, and its result is returned.
				flag = super.onKeyDown(keyCode, event);
			}
		}
		return flag;
	}

	/**
	 * 删除缓存
	 *
	 */
	public void clearWebViewCache() {
		// Failures deleting the databases are reported, and deleting the directories below still
		// goes ahead.
		try {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			CommonTools.sendException(e, this, true);
		}

		File appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME);
		Log.e(TAG, "appCacheDir path=" + appCacheDir.getAbsolutePath());

		// This directory sits under the cache directory, unlike the files directory used in
		// initView.
		File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
		Log.e(TAG, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

		// 删除webview 缓存目录
		if (webviewCacheDir.exists()) {
			deleteFile(webviewCacheDir);
		}
		// 删除 webview 缓存 缓存目录
		if (appCacheDir.exists()) {
			deleteFile(appCacheDir);
		}
	}

	/**
	 * 递归删除 文件/文件夹
	 *
	 * @param file
	 */
	public void deleteFile(File file) {

		Log.i(TAG, "delete file path=" + file.getAbsolutePath());

		// Children are deleted before their directory because a directory must be empty to be
		// removed. The final delete removes the emptied directory; for a plain file it is a
		// second, redundant call.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
		}
	}
}
