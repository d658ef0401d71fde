/*
 * Hosts a web page in a WebView and uses the titles of loaded pages to route the user to login, to
 * HomeActivity tabs or to a default product page. onCreate looks up the views and shows either the
 * web view or the no-network layout. It then runs initView, which sets up caching, link handling,
 * title checks and error handling before calling loadUrl; onRestart calls loadUrl again. URLs come
 * from GlobalApplication state, the intent's "url" extra or a fixed product path. The gTitle field
 * holds the title of the previously finished page and is shared by onPageFinished and onKeyDown.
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

public class PersonActivity extends BaseActivity {
	private static final String TAG = PersonActivity.class.getSimpleName();
	/**
	 * 当前界面的title
	 */
	private String gTitle;
	private WebView mWebView;
	private LinearLayout notNetworkLayout;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 means the first such
	 * press always shows the toast.
	 */
	private long exitTime = 0;
	private GlobalApplication application;
	/**
	 * 缓存文件夹目录
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		AppManager.getInstance().addActivity(this);
		findViewById();
		
		// Sets the initial visibility before initView, keeping the web view and the no-network
		// layout opposite each other.
		if (!NetworkUtils.isNetworkAvailable(PersonActivity.this)) { // 网络不可用 
			this.notNetworkLayout.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		} else {
			this.notNetworkLayout.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
		initView();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		loadUrl();
	}
	
	@Override
	protected void findViewById() {
		this.mWebView = (WebView) findViewById(R.id.person_web_view);
		this.notNetworkLayout = (LinearLayout) findViewById(R.id.person_not_network_layout);
	}
	
	@Override
	protected void initView() {
		// 支持javascript
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		// 提高网页渲染的优先级
		this.mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 使用默认缓存模式
		this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// 开启DOM storage API功能
	  	this.mWebView.getSettings().setDomStorageEnabled(true);
	  	this.mWebView.getSettings().setDatabaseEnabled(true);
	  	
	    // The same directory is given to both the database and application caches, and
	    // clearWebViewCache later removes it.
	    String cacheDirPath = this.getFilesDir().getAbsolutePath()+ APP_CACAHE_DIRNAME;
	    Log.i(TAG,"cacheDirPath="+cacheDirPath);
	    // 设置数据库缓存路径
	    this.mWebView.getSettings().setDatabasePath(cacheDirPath);
		// 设置  Application Caches 缓存目录
	    this.mWebView.getSettings().setAppCachePath(cacheDirPath);
	    // 开启 Application Caches 功能
	    this.mWebView.getSettings().setAppCacheEnabled(true);
		// WebViewClient类实现了拦截某个页面或URL
		this.mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				// Loads every link inside this WebView and returns true so the URL is not handed
				// to another app.
				Log.i(TAG,"intercept url="+url);
				webview.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {} 
			
			@Override  
		    public void onPageFinished(WebView view, String url) {  
		        // gTitle still holds the previous page's title here and is only updated at the
		        // end, so a payment feedback page followed by an enterprise product category page
		        // switches HomeActivity to the enterprise tab.
		        String title = view.getTitle(); 
		        Log.e(TAG,"title="+title);
		        if ("未登录".equals(title)) {
		        	// Records on the application which screen and URL needed login, opens
		        	// LoginActivity only when no login exists, and goes back in either case.
		        	application = (GlobalApplication)getApplicationContext();
		        	application.setWebViewType("PERSON_ACTIVITY");
		        	application.setWebViewPersonURL(url);
		        	
		        	// 判断登录状态为false,有可能是用户没有登录
		        	if (!application.isLoginIsExist()) {
		        		Bundle bundle = new Bundle();
			    		bundle.putBoolean("login_is_open", false);
			    		bundle.putBoolean("logout", false);
			    		openActivity(LoginActivity.class,bundle);
		        	}
		        	// 返回上一页
		        	mWebView.goBack();
		        } else if ("我的订单".equals(title)) {
		        	HomeActivity.setCurrentTabByTag("ORDER_ACTIVITY");
		        	mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/2");
		        } else if ("支付反馈页面".equals(gTitle) && "企业产品分类".equals(title)) {
		        	HomeActivity.setCurrentTabByTag("ENTERPRISE_ACTIVITY");
		        	mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/2");
		        } else if ("支付反馈页面".equals(gTitle) && "个人产品分类".equals(title)) {
		        	HomeActivity.setCurrentTabByTag("PERSON_ACTIVITY");
		        	mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/2");
		        }            
				gTitle = title;
		    }
			
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				// Any load error swaps in the no-network layout, whose tap handler retries.
				notNetworkLayout.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
    		}
		});
		// WebChromeClient类实现了处理Javascript的对话框、网站图标、网站标题以及网页加载进度等
		this.mWebView.setWebChromeClient(new WebChromeClient() {
			// 当webview调用javascript中的alert()时，会调用这里
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.e(TAG,"onJsAlert "+message);
				// Confirms at once so the page continues without a dialog; the message is only
				// logged.
				result.confirm();
				return true;
			}
			
			// 对应javascript的confirm()函数
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				Log.e(TAG,"onJsConfirm "+message);
				return super.onJsConfirm(view, url, message, result);
			}
			
			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				Log.e(TAG,"onJsPrompt "+url);
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
		
		this.notNetworkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rechecks connectivity on each tap and reloads the current page only when a
				// network is available.
				if (!NetworkUtils.isNetworkAvailable(PersonActivity.this)) { // 网络不可用 
					notNetworkLayout.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
				} else {
					notNetworkLayout.setVisibility(View.GONE);
					mWebView.reload();
					mWebView.setVisibility(View.VISIBLE);
				}
			}
		});
		loadUrl();
	}
	
	/**
	 * 加载应用中保存的地址,否则加载传入的地址或默认地址
	 */
	public void loadUrl(){
		GlobalApplication application = (GlobalApplication)getApplicationContext();
		// Precedence is the saved person URL, then the saved web view URL, then the intent "url"
		// extra, then the default product page. Only the web view URL is cleared after use, so a
		// saved person URL is loaded again on every restart.
		String url = application.getWebViewURL();
		if (application.getWebViewPersonURL() != null) {
			url = application.getWebViewPersonURL();
		}
		if (this.mWebView != null) {
			String webViewURL = this.getIntent().getStringExtra("url");
			if (url != null) {
				// Clearing history keeps back navigation from returning to pages loaded before the
				// restored URL.
				this.mWebView.clearHistory();
				this.mWebView.loadUrl(url);
				application.setWebViewURL(null);
			} else if (webViewURL == null ) {
				this.mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/2");
			} else {
				this.mWebView.loadUrl(webViewURL);
			}
			this.mWebView.reload();
		}
	}
	
	/** 
	 * 监听返回--是否退出程序 
	 */  
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// flag stays true for the three back branches, so those presses are consumed; every other
		// key goes to the default handling.
		boolean flag = true;
		// webview可以后退时先后退
		if((keyCode == KeyEvent.KEYCODE_BACK) && this.mWebView.canGoBack()) {
			this.mWebView.goBack();
		} else if((keyCode == KeyEvent.KEYCODE_BACK) && !"个人产品分类".equals(this.gTitle)) {
			this.mWebView.loadUrl(ServicesAPI.SERVER_URL + "/p/product/2");
			this.mWebView.reload();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A second press within 2000 ms finishes; for example, presses at 10000 and 11500 ms
			// differ by 1500, so the second press finishes the activity.
			if ((System.currentTimeMillis() - exitTime) > 2000) {  
				CommonTools.showShortToast(getApplicationContext(), "再按一次退出示例应用");                              
				exitTime = System.currentTimeMillis();   
			} else {
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;  
	}  
	
	/**
	 * 手动清理webview
	 */
	public void clearWebViewCache() {
		try {
			// A failure while deleting the databases is reported through
			// CommonTools.sendException, and the directory cleanup below still runs.
			deleteDatabase("webview.db");
		  	deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			CommonTools.sendException(e, PersonActivity.this, true);
		}
		
		File appCacheDir = new File(this.getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME);
		Log.e(TAG,"appCacheDir path="+appCacheDir.getAbsolutePath());
		    
		File webviewCacheDir = new File(this.getCacheDir().getAbsolutePath()+"/webviewCache");
		Log.e(TAG,"webviewCacheDir path="+webviewCacheDir.getAbsolutePath());
		//删除webview 缓存目录
		if(webviewCacheDir.exists()){
			deleteFile(webviewCacheDir);
		}
		//删除webview 缓存 缓存目录
		if(appCacheDir.exists()){
			deleteFile(appCacheDir);
		}
	}
	/**
	 * 递归删除 文件/文件夹
	 * 
	 * @param file
	 */
	public void deleteFile(File file) {
		Log.i(TAG,"delete file path="+file.getAbsolutePath());
			
		// Depth-first: children are deleted before the directory itself, because a non-empty
		// directory cannot be removed.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			Log.e(TAG,"delete file no exists " + file.getAbsolutePath());
		}
	}
	
}
