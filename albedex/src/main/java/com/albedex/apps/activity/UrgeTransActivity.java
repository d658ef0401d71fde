/*
 * Screen that requests a verification code and then sends it with an order id to the server.
 * onCreate injects the annotated views before init reads the "odid" extra, sets up the toolbar and
 * binds both buttons, so the listeners never see unbound fields. The get-code button sends the
 * stored uid by GET and starts a 60-second countdown that keeps that button disabled. The confirm
 * button sends the order id and the typed code, and closes the screen only on a "success" status.
 * Both requests share one HttpUtils, and the countdown object is kept in a field once created.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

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
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.Tools;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@ContentView(R.layout.activity_urge_trans)
public class UrgeTransActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener {
	
	@ViewInject(R.id.urge_trans_comfirm_btn)
	Button mComfirmBotton;
	@ViewInject(R.id.urge_trans_get_vcode_btn)
	Button mGetVcodeBotton;
	@ViewInject(R.id.urge_trans_vcode_et)
	MaterialEditText mVcodeMaterialEditText;
	
    private HttpUtils mHttpUtils;
	private int mOdid;
	private CountTime time;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before init(), because initListener sets listeners on the injected buttons,
		// which are still null until injection runs.
		ViewUtils.inject(this);
		init();
	}
	


	@Override
	public void init() {
		initParameter();
		initActionBar();
		initListener();		
	}
	
	
	private void initParameter() {
		mHttpUtils = new HttpUtils();
		
		Intent intent = getIntent();
		// mOdid has not been set yet, so the fallback is 0 when the intent carries no "odid"
		// extra.
		mOdid = intent.getIntExtra("odid", mOdid);
	}
	
	private void initListener() {
		mGetVcodeBotton.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				getVCode();
			}
		});
		
		mComfirmBotton.setOnClickListener(new NoDoubleClickListener() {
			
			@Override
			public void onNoDoubleClick(View v) {
				urgeTransation();
			}
		});
	}
	

	private void getVCode() {
		
		//倒计时
    	if(time == null) {
    		// Created only on the first request and reused later: 60*1000 ms in total with a tick
    		// every 1000 ms, so the button label counts down about once per second.
    		time = new CountTime(60*1000, 1000);   	
    	}
		// Falls back to 0 when no uid has been saved in shared preferences.
		int uid = SharedPrefsUtil.getValue(UrgeTransActivity.this,"uid",0);
		String url = ServiceURL.FIND_VALIDATE_CODE;
		RequestParams params = new RequestParams();
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		params.addQueryStringParameter(nameValuePairs);
		mHttpUtils.send(HttpRequest.HttpMethod.GET, url,params,  new RequestCallBack<String>() {
			
			@Override
    		public void onStart() {
				super.onStart();
				// The countdown starts when the request starts, not when it succeeds, so the
				// button stays locked for the full minute even if the request then fails.
				time.start();
    		}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONTokener jsonParser;
				JSONObject result;
				try {
					jsonParser = new JSONTokener(responseInfo.result);
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();

					result = jsonObject.getJSONObject("result");
					String status = result.getString("status");
					// Only the "success" and "error" statuses show a toast; any other status, or a
					// body that is not a JSON object, shows nothing.
					if("success".equals(status)) {
						com.albedex.apps.utils.T.showShort(UrgeTransActivity.this, getString(R.string.msg_vcode_get_success));
					} else if("error".equals(status)) {
						com.albedex.apps.utils.T.showShort(UrgeTransActivity.this, result.getString("desc"));
					}
				} catch (JSONException | ClassCastException e) {
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

		});
	}





	private void urgeTransation() {
		
		// Stops before any request is sent when Tools reports the code field as empty.
		if(Tools.isEditTextwEmpty(mVcodeMaterialEditText, getString(R.string.input_vcode)))
			return ;
		
		RequestParams params = new RequestParams();
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("odid", String.valueOf(mOdid)));
		nameValuePairs.add(new BasicNameValuePair("inputCode", String.valueOf(mVcodeMaterialEditText.getText().toString())));
		params.addQueryStringParameter(nameValuePairs);
		
		
		String url;
		url = ServiceURL.VALIDATE_OPERATION;
		mHttpUtils.send(HttpRequest.HttpMethod.GET, url,params,  new RequestCallBack<String>() {
			
			@Override
    		public void onStart() {
				super.onStart();
				// time is null until the get-code button has been used once, so confirming before
				// that starts no countdown; otherwise the same timer is started again.
				if(time != null)
					time.start();
    		}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONTokener jsonParser;
				JSONObject result;
				try {
					jsonParser = new JSONTokener(responseInfo.result);
					JSONObject jsonObject = (JSONObject) jsonParser.nextValue();

					result = jsonObject.getJSONObject("result");
					String status = result.getString("status");
					// On "success" a toast is shown and the screen closes; any other status shows
					// the server's "desc" text and leaves the screen open for another try.
					if("success".equals(status)) {
						com.albedex.apps.utils.T.showLong(UrgeTransActivity.this, getString(R.string.urge_trans_success));
						finish();
					} else 
						com.albedex.apps.utils.T.showLong(UrgeTransActivity.this, result.getString("desc"));
				} catch (JSONException | ClassCastException e) {
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});

		
	}
	
	/**
	 * Required by the OnRefreshListener interface; it does nothing here.
	 */
	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		
	}
	
	/**
	 * 初始化Actionbar
	 */
	private void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toolbar's up arrow, enabled in initActionBar, just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	/*定义一个倒计时的内部类*/
    private class CountTime extends CountDownTimer {   	
		public CountTime(long millisInFuture,long countDownInterval) {   
          // The total time and the tick interval are both in milliseconds.
          super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔   
      }   
	  @Override   
	  public void onFinish() {//计时完毕时触发   
		   // Gives the button back its reset label, enabled state and raised background, so a new
		   // code can be requested.
		   mGetVcodeBotton.setText(getString(R.string.reset_get_verify_code));
		   mGetVcodeBotton.setWidth(400);
           mGetVcodeBotton.setClickable(true);
           mGetVcodeBotton.setEnabled(true);
           mGetVcodeBotton.setTextColor(getResources().getColor(R.color.white));
           mGetVcodeBotton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_bt_raise_color));
	  }   
	  @Override   
	  public void onTick(long millisUntilFinished){//计时过程显示   
		  mGetVcodeBotton.setWidth(400); 
          mGetVcodeBotton.setClickable(false);//设置不可点击
          mGetVcodeBotton.setEnabled(false);
          // The remaining time is cut down to whole seconds before the text is added, e.g. 45300
          // ms gives 45300 / 1000 = 45.
          mGetVcodeBotton.setText(millisUntilFinished / 1000 + getString(R.string.second_reset_get_verify_code));
          mGetVcodeBotton.setTextColor(getResources().getColor(R.color.white));
          mGetVcodeBotton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_bt_raise_disable_color));
	  }   
   }  
   
}
