/*
 * Sets a new password for a phone number that was verified earlier, using the phone number and
 * verification code passed in the starting Intent. The confirm button checks the password field,
 * hashes the text with CipherUtil and posts phone number, hashed password and code to the
 * password-setting endpoint. A progress dialog is built on the first request, shown while the
 * request runs and dismissed when it ends. The JSON reply's "result.status" decides the outcome:
 * "success" shows a toast and closes the screen, "error" shows the server's "desc" text, and a
 * parse or network failure shows a generic error toast.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.albedex.apps.utils.CipherUtil;
import com.albedex.apps.utils.T;
import com.albedex.apps.utils.Tools;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Description: 设置新密码
 */
@ContentView(R.layout.activity_setting_password)
public class SettingPwdActivity extends BaseActivity {

    private static final String TAG = "SettingPwdActivity";

    @ViewInject(R.id.setting_password_et)
    MaterialEditText mPasswordEditText;
    @ViewInject(R.id.setting_pwd_confirm_btn)
    Button mConfirmButton;

    // XUtils
    private HttpUtils      mHttpUtils;

    // Values
    private String mPhone;
    /**
     * Both values come from Intent extras in initParameter; getStringExtra gives null when an
     * extra is absent, and that value is still sent with the request.
     */
    private String mVCode;

    // 界面显示效果
    private MaterialDialog  mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        // Created before the listener is attached, since settingPassword uses it on the first tap.
        mHttpUtils = new HttpUtils();
        // 初始化信息
        initParameter();
        // 初始化ActionBar
        initActionBar();
        // 初始化监听器
        initListener();
    }

    /**
     * 获取传递值
     */
    private void initParameter() {
        Intent intent = getIntent();
        mPhone = intent.getStringExtra("phoneNumber");
        mVCode = intent.getStringExtra("vcode");
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        // Tapping confirm does nothing more than call settingPassword, which does its own input
        // check.
        mConfirmButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                settingPassword();
            }
        });
    }

    /**
     * 设置新密码
     */
    private void settingPassword() {
        // Returns without any request when the helper reports the field empty; the second argument
        // is the input_password string resource.
        if (Tools.isEditTextwEmpty(mPasswordEditText, getString(R.string.input_password)))
            return;

        // The raw, untrimmed field text is hashed, so leading or trailing spaces become part of
        // the password.
        String cipher = CipherUtil.generatePassword(mPasswordEditText.getText().toString());

        RequestParams params = new RequestParams();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("phoneNumber", mPhone));
        nameValuePairs.add(new BasicNameValuePair("password", cipher));
        nameValuePairs.add(new BasicNameValuePair("vcode", mVCode));
        // All three pairs go on the query string of the POST, with names the server expects:
        // phoneNumber, password and vcode.
        params.addQueryStringParameter(nameValuePairs);

        mHttpUtils.send(HttpRequest.HttpMethod.POST,
                ServiceURL.USER_FIND_PWD_SETTING_CODE,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The dialog is built once and kept in the field, so later taps reuse it;
                        // touching outside it does not cancel it.
                        if (mLoadingDialog == null) {
                            mLoadingDialog = new MaterialDialog.Builder(SettingPwdActivity.this)
                                    .content(R.string.setting_new_password_process)
                                    .progress(true, 0).progressIndeterminateStyle(false).build();
                            mLoadingDialog.setCanceledOnTouchOutside(false);
                        }

                        // The show call is posted through runOnUiThread so it runs on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingDialog.show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            JSONObject dataObject = (JSONObject) jsonParser.nextValue();
                            JSONObject resultObj = dataObject.getJSONObject("result");
                            // A missing "result" object or "status" string throws JSONException
                            // and ends in the generic error message.
                            String status = resultObj.getString("status");

                            // 设置成功，关闭页面
                            if ("success".equals(status)) {
                                loadingDialogDismiss();
                                T.showShort(SettingPwdActivity.this, getString(R.string.setting_password_success));
                                finish();
                            }
                            // 发生异常。
                            else if ("error".equals(status)) {
                                // 显示错误描述
                                loadingDialogDismiss();
                                // The error text shown to the user is taken as-is from the
                                // server's "desc" field.
                                String desc = resultObj.getString("desc");
                                T.showShort(SettingPwdActivity.this, desc);
                            }

                        } catch (JSONException | ClassCastException e) {
                            // Parse failures and casts of a non-object reply share the
                            // network-failure path.
                            httpRequestErrorMsg();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        httpRequestErrorMsg();
                    }
                }
        );
    }

    /**
     * 隐藏Loading
     */
    private void loadingDialogDismiss() {
        SettingPwdActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After dismissing, the same UI-thread task sleeps for 300 ms; an interrupt during
                // the sleep is swallowed.
                mLoadingDialog.dismiss();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
        });
    }
    /**
     * 请求失败：隐藏loading对话框并提示错误
     */
    private void httpRequestErrorMsg() {
        // 隐藏loading对话框
        if (mLoadingDialog.isShowing()) {
            // The dialog is dismissed only when it is showing; the error toast below is shown
            // either way.
            loadingDialogDismiss();
        }
        T.showShort(SettingPwdActivity.this, getString(R.string.login_http_error));
    }

    /**
     * 注册ActionBar
     */
    private void initActionBar() {
        // Looked up with findViewById instead of an injected field, so it is only a local
        // reference here.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * ActionBar配置
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        // 返回
        if(id == android.R.id.home) {
            // The up arrow enabled in initActionBar closes the screen; other items go to the
            // superclass.
            finish();
            result = true;
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
