/*
 * Shows an online payment page in a WebView. It loads the "URL" intent extra with JavaScript and
 * DOM storage enabled. Link navigations load inside the same WebView, and the header shows the
 * title of each page once it finishes loading. The back key steps through the WebView's history
 * before it leaves the screen.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.global.AppManager;

/**
 * 在线支付页面：载入 InProcessedAdapter 传来的 "URL"
 */
public class ToPaymentActivity extends BaseActivity {

	private WebView mWebView;
	private TextView titleTv;									// 页面标题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_to_payment);
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		mWebView = (WebView) findViewById(R.id.to_payment_webview);
		titleTv = (TextView) findViewById(R.id.to_payment_title);
	}

	@Override
	protected void initView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			// 支付流程的跳转留在本页
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				webview.loadUrl(url);
				// Returning true means the WebView does not handle the request itself, because the
				// line above has already loaded it.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				titleTv.setText(view.getTitle());
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("URL"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the WebView has history. Otherwise the activity's default
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
