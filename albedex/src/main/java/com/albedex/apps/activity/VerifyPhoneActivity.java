/*
 * Lets a signed-in user bind a phone number. The user enters an 11-character number and requests a
 * verification code, then submits that code, and a success status closes the screen. onCreate
 * injects the views, reads the stored uid and wires the two buttons, so getVCode and findPassword
 * run only from clicks. Both requests share one HttpUtils and one loading dialog, which is built
 * lazily in whichever onStart runs first. Both expect the same reply shape: a JSON object whose
 * "result" object carries "status" and, on error, "desc". A successful code request starts
 * CountTime, which keeps the code button disabled for 60 seconds.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.albedex.apps.utils.Tools;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@ContentView(R.layout.activity_verify_phone)
public class VerifyPhoneActivity extends BaseActivity {

    private static final String TAG = "VerifyPhoneActivity";

    @ViewInject(R.id.verify_phone_username_et)
    MaterialEditText mUsernameEditText;
    @ViewInject(R.id.verify_phone_get_vcode_btn)
    Button mVcodeButton;
    @ViewInject(R.id.verify_phone_confirm_btn)
    Button mConfirmButton;
    @ViewInject(R.id.verify_phone_vcode_et)
    MaterialEditText mVcodeEditText;

    /**
     * Created once in init and used for both the code request and the verification request.
     */
    private HttpUtils mHttpUtils;
    /**
     * Created on the first code request and reused afterwards; it is started only when the server
     * reports success.
     */
    private CountTime time;
    /**
     * Built in whichever request's onStart runs first and reused afterwards; httpRequestErrorMsg
     * and loadingDialogDismiss expect it to exist by the time they run.
     */
    private MaterialDialog mLoadingDialog;
    /**
     * User id sent with the verification request; read once in init, with 0 passed as the fallback
     * argument.
     */
    private int mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be injected before init, because initListener and initActionBar use the
        // injected fields.
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        mUid=SharedPrefsUtil.getValue(this,"uid",0);
        mHttpUtils=new HttpUtils();
        initActionBar();
        initListener();
    }

    private void initListener(){
        mVcodeButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getVCode();
            }
        });

        mConfirmButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                findPassword();
            }
        });
    }

    private void getVCode(){
        if(time==null){
            // 60 * 1000 = 60000 ms in total with a tick every 1000 ms; onTick divides the
            // remaining milliseconds by 1000 for the label, e.g. 42700 ms shows 42.
            time = new CountTime(60*1000, 1000);
        }
        // Continues only when Tools.isEditTextwEmpty returns false for the phone field; the prompt
        // string is passed along to that helper.
        if (!Tools.isEditTextwEmpty(mUsernameEditText,getString(R.string.input_phone))){
            // Only the length is checked: exactly 11 characters passes, while a 10- or
            // 12-character entry gets an error on the field and no request is sent.
            if (mUsernameEditText.getText().toString().length()!=11){
                mUsernameEditText.setError(getString(R.string.please_enter_right_phone));
            }else {
                RequestParams params=new RequestParams();
                // The number goes as a query parameter of a GET request.
                params.addQueryStringParameter("telephone",mUsernameEditText.getText().toString());
                mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.FIND_VCODE_FOR_TELEPHONE, params, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Lazy creation lets either request build the dialog; tapping outside it
                        // does not close it.
                        if (mLoadingDialog==null){
                            mLoadingDialog=new MaterialDialog.Builder(VerifyPhoneActivity.this)
                                    .content(R.string.get_vcode_process)
                                    .progress(true,0)
                                    .progressIndeterminateStyle(false)
                                    .build();
                            mLoadingDialog.setCanceledOnTouchOutside(false);
                        }
                        // runOnUiThread runs the show at once when already on the UI thread and
                        // posts it otherwise.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingDialog.show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try{
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            // The cast throws ClassCastException when the body's top-level value
                            // is not a JSON object; the catch below handles it together with
                            // JSONException.
                            JSONObject jo = (JSONObject) jsonParser.nextValue();
                            jo=jo.getJSONObject("result");
                            String status=jo.getString("status");
                            // The countdown starts only on a success status, so a rejected request
                            // leaves the button usable; an error status passes the server's desc
                            // to T.showShort instead.
                            if ("success".equals(status)) {
                                time.start();
                                loadingDialogDismiss();
                                T.showShort(VerifyPhoneActivity.this,getString(R.string.msg_vcode_get_success));
                            }else if ("error".equals(status)){
                                loadingDialogDismiss();
                                T.showShort(VerifyPhoneActivity.this,jo.getString("desc"));
                            }
                        }catch (JSONException | ClassCastException e){
                            httpRequestErrorMsg();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Transport failures also go to httpRequestErrorMsg, which hides the
                        // dialog if it is showing.
                        httpRequestErrorMsg();
                    }
                });
            }
        }
    }

    /**
     * 判断电话号码是否为空,判断验证码是否为空，请求网络认证手机
     */
    private void findPassword(){
        // Checks run in order: phone present, phone exactly 11 characters, then code present. The
        // first failed check stops the method, so the code field is checked only after a number of
        // valid length.
        if (!Tools.isEditTextwEmpty(mUsernameEditText,getString(R.string.input_phone))){
            if (mUsernameEditText.getText().toString().length()!=11){
                mUsernameEditText.setError(getString(R.string.please_enter_right_phone));
            }else {
                if (!Tools.isEditTextwEmpty(mVcodeEditText,getString(R.string.input_vcode))){
                    RequestParams params=new RequestParams();
                    // uid comes from init; with the 0 fallback it is still sent, as "0".
                    params.addQueryStringParameter("uid",String.valueOf(mUid));
                    params.addQueryStringParameter("inputCode",mVcodeEditText.getText().toString());
                    params.addQueryStringParameter("telephone",mUsernameEditText.getText().toString());
                    // This call is a POST to the phone-auth endpoint, unlike the GET used for the
                    // code.
                    mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.TELEPHONE_AUTH, params, new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // Same lazy dialog as in getVCode, with the same progress text.
                            if (mLoadingDialog==null){
                                mLoadingDialog=new MaterialDialog.Builder(VerifyPhoneActivity.this)
                                        .content(R.string.get_vcode_process)
                                        .progress(true,0)
                                        .progressIndeterminateStyle(false)
                                        .build();
                                mLoadingDialog.setCanceledOnTouchOutside(false);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingDialog.show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try{
                                JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                                JSONObject jo = (JSONObject) jsonParser.nextValue();
                                jo=jo.getJSONObject("result");
                                String status=jo.getString("status");
                                // On success the dialog is dismissed and the screen is finished.
                                // An error status keeps the screen open and passes the server's
                                // desc to T.showShort.
                                if ("success".equals(status)) {
                                    loadingDialogDismiss();
                                    T.showShort(VerifyPhoneActivity.this,getString(R.string.verify_phone_success));
                                    finish();
                                }else if ("error".equals(status)){
                                    loadingDialogDismiss();
                                    T.showShort(VerifyPhoneActivity.this,jo.getString("desc"));
                                }
                            }catch (JSONException | ClassCastException e){
                                httpRequestErrorMsg();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            httpRequestErrorMsg();
                        }
                    });
                }
            }
        }
    }

    /**
     * 隐藏进度条对话框
     */
    private void loadingDialogDismiss(){
        // Both the dismiss and the 300 ms pause run on the UI thread, so the UI waits 300 ms after
        // the dialog closes; an interrupt ends the pause early and is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingDialog.dismiss();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
        });
    }

    /**
     * 请求出错解决方案
     */
    private void httpRequestErrorMsg(){
        // Dismisses only a visible dialog; the dialog object itself must already have been built
        // in onStart.
        if (mLoadingDialog.isShowing()){
            loadingDialogDismiss();
        }
        T.showShort(this,getString(R.string.login_http_error));
    }

    /**
     * 初始化Actionbar
     */
    private void initActionBar(){
        // The layout must contain a Toolbar with id toolbar, and it must be set as the support
        // action bar before getSupportActionBar is called.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Actionbar左上角菜单点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The up arrow enabled in initActionBar arrives as android.R.id.home and closes the
        // screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            ret=true;
        }else{
            ret=super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * 定义按钮倒计时类
     */
    private class CountTime extends CountDownTimer {

        public CountTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick sets the whole button state again: width 400, not clickable, disabled, the
            // disabled background, and the remaining whole seconds followed by the resend suffix
            // string.
            mVcodeButton.setWidth(400);
            mVcodeButton.setClickable(false);
            mVcodeButton.setEnabled(false);
            mVcodeButton.setText(millisUntilFinished / 1000 + getString(R.string.second_reset_get_verify_code));
            mVcodeButton.setTextColor(getResources().getColor(R.color.white));
            mVcodeButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_bt_raise_disable_color));
        }

        @Override
        public void onFinish() {
            // Makes the button clickable and enabled again so a new code can be requested; the
            // same timer object is kept for the next start.
            mVcodeButton.setText(getString(R.string.reset_get_verify_code));
            mVcodeButton.setWidth(400);
            mVcodeButton.setClickable(true);
            mVcodeButton.setEnabled(true);
            mVcodeButton.setTextColor(getResources().getColor(R.color.white));
            mVcodeButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_bt_raise_color));
        }
    }
}
