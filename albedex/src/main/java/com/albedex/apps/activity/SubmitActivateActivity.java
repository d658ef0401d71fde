/*
 * Shows a product card described by the intent extras and collects the holder's name, phone,
 * identity number and address to activate it. onCreate injects the views, and then init reads the
 * extras, fills the product header and wires the submit button. A tap on submit runs verifyForm,
 * and activate sends the form only if every check passes. The request carries the stored uid and
 * the card code. The server's desc is shown as a toast either way, and the screen closes only when
 * status is "success".
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交激活码
 */
@ContentView(R.layout.activity_submit_activate)
public class SubmitActivateActivity extends BaseActivity{

	private static final String TAG = "SubmitActivateActivity";
	
	@ViewInject(R.id.submit_activate_iv)
	private ImageView mImageView;
	@ViewInject(R.id.submit_activate_name_tv)
	private TextView mNameTextView;
	@ViewInject(R.id.submit_activate_price_tv)
	private TextView mPriceTextView;
	@ViewInject(R.id.submit_activate_count_tv)
	private TextView mCountTextView;
	
	@ViewInject(R.id.submit_activate_name_et)
	private MaterialEditText mNameMaterialEditText;
	@ViewInject(R.id.submit_activate_phone_et)
	private MaterialEditText mPhoneMaterialEditText;
	@ViewInject(R.id.submit_activate_identity_et)
	private MaterialEditText mIdentityMaterialEditText;
	@ViewInject(R.id.submit_activate_address_et)
	private MaterialEditText mAddressMaterialEditText;
	
	@ViewInject(R.id.activate_submit_btn)
	private Button mSubmitButton;
	
	private BitmapUtils mBitmapUtils;
	
	/**
	 * Values passed in by the caller. mCode is sent with the activation request and is never shown
	 * on screen.
	 */
	private int mPid;
	private String mName;
	private int mCount;
	private String mPrice;
	private String mCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the ContentView layout and the ViewInject fields, so it must come before init,
		// which uses those views.
		ViewUtils.inject(this);
		init();
	}

	@Override
	public void init() {
		initActionBar();
		// Must run before initData, which reads these fields and mBitmapUtils.
		initParameter();
		initData();
		initListener();
	}

	private void initListener() {
		mSubmitButton.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				if(verifyForm()) {
					activate();
				}
			}
		});
	}

	private void initParameter() {
		Intent intent = getIntent();
    	// Missing extras give pid 0 and count 0, and a null name and price. A null price is shown
    	// as the text "null".
    	mPid = intent.getIntExtra("pid", 0);
    	mName = intent.getStringExtra("name");
    	mCount = intent.getIntExtra("count", 0);
    	mPrice = intent.getStringExtra("price");
    	mCode = intent.getStringExtra("code");
    	mBitmapUtils = new BitmapUtils(this);
	}

	private void initData() {
		// The product image is loaded by pid. With pid 0 the request uses pid=0.
		mBitmapUtils.display(mImageView,
				ServiceURL.FIND_PRODUCT_IMG_BY_PID + mPid);  //加载资源
    	mNameTextView.setText(mName);
    	// For example, price "12" shows as "12", then the currency text, "/", then the fen text.
    	mPriceTextView.setText(mPrice + getString(R.string.currency) + "/" + getString(R.string.fen));
    	// For example, count 3 shows as the multiply text followed by "3".
    	mCountTextView.setText( getString(R.string.multiply) + mCount);
	}

	public void editTextFocus(MaterialEditText editText){  
        editText.setFocusable(true);  
        // Without this, requestFocus has no effect while the device is in touch mode.
        editText.setFocusableInTouchMode(true);//设置成true时才可获取焦点  
        editText.requestFocus();  
    }
	
	/**
	 * Checks name, phone, identity and address in that order and stops at the first failure. It
	 * sets the error on that field and focuses it. Returns true only if every check passes.
	 */
	private boolean verifyForm() {
		// TextUtils.isEmpty fails only on a zero-length string, so a field holding only spaces
		// passes every required check below.
		if (TextUtils.isEmpty(mNameMaterialEditText.getText().toString())) {
			mNameMaterialEditText.setError(getString(R.string.required));
			editTextFocus(mNameMaterialEditText);
			return false;
		} 
		if (TextUtils.isEmpty(mPhoneMaterialEditText.getText().toString())) {
			mPhoneMaterialEditText.setError(getString(R.string.required));
			editTextFocus(mPhoneMaterialEditText);
			return false;
		} 
		// Only the length is checked: exactly 11 characters, any characters.
		if(mPhoneMaterialEditText.getText().toString().length()!=11){
			mPhoneMaterialEditText.setError(getString(R.string.please_enter_right_phone));
			editTextFocus(mPhoneMaterialEditText);
			return false;
		}
		
		if (TextUtils.isEmpty(mIdentityMaterialEditText.getText().toString())) {
			mIdentityMaterialEditText.setError(getString(R.string.required));
			editTextFocus(mIdentityMaterialEditText);
			return false;
		} 
		if (TextUtils.isEmpty(mAddressMaterialEditText.getText().toString())) {
			mAddressMaterialEditText.setError(getString(R.string.required));
			editTextFocus(mAddressMaterialEditText);
			return false;
		} 
		
			// Reached only when all four fields are non-empty and the phone has exactly 11
			// characters.
			return true;
		}
	
	/**
	 * 提交激活：卡号与表单，显示返回的desc，成功后关闭
	 */
	private void activate() {
		RequestParams params = new RequestParams();
		// Sends the uid saved at login as text. If no uid is saved, the request carries uid=0.
		params.addQueryStringParameter("uid", String.valueOf(SharedPrefsUtil.getValue(this, "uid", 0)));
		// Every field goes as a query-string parameter even though the method is POST. The values
		// are read from the edit texts at the moment of sending.
		params.addQueryStringParameter("code", mCode);
		params.addQueryStringParameter("name", mNameMaterialEditText.getText().toString());
		params.addQueryStringParameter("telephone", mPhoneMaterialEditText.getText().toString());
		params.addQueryStringParameter("address", mAddressMaterialEditText.getText().toString());
		params.addQueryStringParameter("identification", mIdentityMaterialEditText.getText().toString());
		// The reply is expected to be JSON with a top-level result object that holds desc and
		// status.
		new HttpUtils().send(HttpRequest.HttpMethod.POST, ServiceURL.PRODUCT_CARD_ACTIVE, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// If result or desc is missing, or the body is not JSON, only the generic
					// error toast appears. If only status is missing, desc is shown first and then
					// the error toast as well.
					JSONObject resultObj = new JSONObject(responseInfo.result).getJSONObject("result");
					T.showShort(SubmitActivateActivity.this, resultObj.getString("desc"));
					// Any other status keeps the screen open with the form filled in, so the user
					// can correct it and submit again.
					if ("success".equals(resultObj.getString("status"))) {
						finish();
					}
				} catch (JSONException e) {
					T.showShort(SubmitActivateActivity.this, getString(R.string.login_http_error));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Transport failures show the same message as a reply that cannot be parsed, so
				// the user cannot tell the two apart.
				T.showShort(SubmitActivateActivity.this, getString(R.string.login_http_error));
			}
		});
	}

	//初始化actionbar
	private void initActionBar() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Not null here because setSupportActionBar was just called with the toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's up arrow closes this screen without submitting anything.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
}
