/*
 * Runs the two-step phone verification that starts a password reset. First, an 11-digit phone
 * number is posted to request a code. On a "success" status, a 60-second countdown keeps the
 * request button disabled. Second, the phone and the entered code are posted for checking. On
 * "success", SettingPwdActivity is started with both values and this screen finishes. Both
 * requests share one lazily built loading dialog. Both parse the reply as an object with a
 * "result" object holding "status" and "desc". Parse or network failures fall back to a generic
 * error toast.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import com.albedex.apps.utils.T;
import com.albedex.apps.utils.Tools;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@ContentView(R.layout.activity_find_password)
public class FindPwdActivity extends BaseActivity {
    private static final String TAG = "FindPwdActivity";
    @ViewInject(R.id.find_pwd_title_tv)
    private TextView mTitleTextView;
    @ViewInject(R.id.find_pwd_username_et)
    private MaterialEditText mUsernameEditText;
    @ViewInject(R.id.find_pwd_vcode_et)
    private MaterialEditText mVcodeEditText;
    @ViewInject(R.id.find_pwd_get_vcode_btn)
    private Button mVcodeButton;
    @ViewInject(R.id.find_pwd_confirm_btn)
    private Button mConfirmButton;
    private HttpUtils mHttpUtils;
    /**
     * Shared by both requests. It is created on the first onStart and reused afterwards, so both
     * show the verification-code progress text.
     */
    private MaterialDialog mLoadingDialog;

    /**
     * Created on the first code request and reused for later ones, so a single countdown drives
     * the button.
     */
    private CountTime time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before init, because initActionBar writes to the injected mTitleTextView.
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        mHttpUtils = new HttpUtils();
        initActionBar();

        initListener();
    }

    /**
     * Both buttons use NoDoubleClickListener, so the work happens in onNoDoubleClick rather than
     * onClick.
     */
    private void initListener() {
        //获取验证码按钮
        mVcodeButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getVCode();
            }
        });
        //确认按钮
        mConfirmButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                findPassword();
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getVCode() {
        // The timer is built before validation but started only after the server reports success,
        // so invalid input never disables the button.
        if (time == null) {
            time = new CountTime(60000, 1000);
        }
        // Work continues only when Tools.isEditTextwEmpty returns false for the phone field. The
        // string passed in is the prompt used for that check.
        if (!Tools.isEditTextwEmpty(mUsernameEditText, getString(R.string.input_phone))) {
            // Only the length is checked. For example, "1380013800" has 10 characters and gets the
            // error, while any 11-character text is sent.
            if (mUsernameEditText.getText().toString().length() != 11) {
                mUsernameEditText.setError(getString(R.string.please_enter_right_phone));
            } else {
                //向服务器请求获取验证码
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("phoneNumber", mUsernameEditText.getText().toString());
                // The type value marks this code request as reset_password.
                params.addQueryStringParameter("type", "reset_password");
                mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.USER_GET_VERIFY_CODE, params, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The dialog cannot be dismissed by touching outside it, so it stays up
                        // until loadingDialogDismiss runs.
                        if (mLoadingDialog == null) {
                            mLoadingDialog = new MaterialDialog.Builder(FindPwdActivity.this)
                                    .content(R.string.get_vcode_process)
                                    .progress(true, 0)
                                    .progressIndeterminateStyle(false)
                                    .build();
                            mLoadingDialog.setCanceledOnTouchOutside(false);
                        }
                        // Showing is posted through runOnUiThread so the dialog is touched only on
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingDialog.show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        //判断返回的结果
                        try {
                            // The expected reply looks like {"result":{"status":"success"}}. When
                            // status is "error", "desc" carries the message.
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            //包含result的对象
                            JSONObject object = (JSONObject) jsonParser.nextValue();
                            //其中包含status和desc键值对
                            JSONObject resultObj = object.getJSONObject("result");
                            String status = resultObj.getString("status");
                            if ("success".equals(status)) {
                                //请求验证码成功
                                time.start();
                                // The countdown starts before the dialog is dismissed, so the
                                // button is already locked when the success toast appears.
                                loadingDialogDismiss();
                                T.showShort(FindPwdActivity.this, getString(R.string.msg_vcode_get_success));
                            } else if ("error".equals(status)) {
                                //请求验证码失败   提示验证码获取失败信息
                                loadingDialogDismiss();
                                // The server's own desc text is shown, not a local string.
                                T.showShort(FindPwdActivity.this, resultObj.getString("desc"));
                            }
                        } catch (JSONException | ClassCastException e) {
                            // A malformed reply throws JSONException, and a top-level value that
                            // is not an object throws ClassCastException. Both are reported like a
                            // network failure.
                            httpRequestErrorMsg();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        httpRequestErrorMsg();
                    }
                });
            }
        }

    }

    /**
     * 重置密码
     */
    private void findPassword() {
        // Uses the same phone checks as getVCode, then also requires a non-empty code before
        // anything is sent.
        if (!Tools.isEditTextwEmpty(mUsernameEditText, getString(R.string.input_phone))) {
            if (mUsernameEditText.getText().toString().length() != 11) {
                mUsernameEditText.setError(getString(R.string.please_enter_right_phone));
            } else if (!Tools.isEditTextwEmpty(mVcodeEditText, getString(R.string.input_vcode))) {
                //向服务器校验验证码是否有效
                RequestParams params = new RequestParams();
                // The phone and code are sent as query parameters on a POST request to the
                // verification URL.
                params.addQueryStringParameter("phoneNumber", mUsernameEditText.getText().toString());
                params.addQueryStringParameter("vcode", mVcodeEditText.getText().toString());
                mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.USER_FIND_PWD_VERIFY_CODE, params, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Reuses the dialog that getVCode may already have created, so its text is
                        // still the code-request message.
                        if (mLoadingDialog == null) {
                            mLoadingDialog = new MaterialDialog.Builder(FindPwdActivity.this)
                                    .content(R.string.get_vcode_process)
                                    .progress(true, 0)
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
                        //判断返回的结果
                        try {
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            //包含result的对象
                            JSONObject object = (JSONObject) jsonParser.nextValue();
                            //其中包含status和desc键值对
                            JSONObject resultObj = object.getJSONObject("result");
                            String status = resultObj.getString("status");
                            if ("success".equals(status)) {
                                //验证码校验成功
                                loadingDialogDismiss();
                                // The next screen receives the phone and code that were just
                                // verified, read again from the fields.
                                Intent intent = new Intent(FindPwdActivity.this, SettingPwdActivity.class);
                                intent.putExtra("phoneNumber", mUsernameEditText.getText().toString());
                                intent.putExtra("vcode", mVcodeEditText.getText().toString());
                                startActivity(intent);
                                // finish removes this screen, so Back from the next screen does
                                // not return here.
                                finish();
                            } else if ("error".equals(status)) {
                                //验证码校验失败   提示错误信息
                                loadingDialogDismiss();
                                T.showShort(FindPwdActivity.this, resultObj.getString("desc"));
                            }
                        } catch (JSONException | ClassCastException e) {
                            httpRequestErrorMsg();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        httpRequestErrorMsg();
                    }
                });
            }
        }
    }

    /**
     * Dismisses on the UI thread, then blocks that thread for 300 ms. An interruption during the
     * pause is ignored.
     */
    private void loadingDialogDismiss() {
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

    private void httpRequestErrorMsg() {
        // Assumes onStart has already built mLoadingDialog. The dialog is dismissed only if it is
        // still showing, and the error toast is shown either way.
        if (mLoadingDialog.isShowing()) {
            loadingDialogDismiss();
        }
        T.showShort(FindPwdActivity.this, getString(R.string.login_http_error));
    }

    /**
     * 初始化标题栏
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A type extra of 1 switches both titles to the update-password text. Any other value,
        // including the default 0, keeps the layout's own titles.
        int type = getIntent().getIntExtra("type", 0);
        if (type == 1) {
            toolbar.setTitle(getString(R.string.update_password));
            mTitleTextView.setText(getString(R.string.update_password));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            processed = true;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Runs on the timer that getVCode builds: 60000 ms in total with a tick every 1000 ms. The
     * button stays locked while it runs and is restored when it finishes.
     */
    private class CountTime extends CountDownTimer {

        public CountTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick reapplies the disabled state and a fixed width of 400 px, so the label
            // changes without changing the button's size.
            mVcodeButton.setWidth(400);
            mVcodeButton.setClickable(false);
            mVcodeButton.setEnabled(false);
            // Integer division truncates. For example, 42750 ms left shows "42" followed by the
            // suffix string.
            mVcodeButton.setText(millisUntilFinished / 1000+getString(R.string.second_reset_get_verify_code));
            mVcodeButton.setTextColor(getResources().getColor(R.color.white));
            mVcodeButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_bt_raise_disable_color));
        }

        @Override
        public void onFinish() {
            // Restores the clickable state and the normal background after the 60 seconds, using
            // the retry label instead of the original text.
            mVcodeButton.setText(getString(R.string.reset_get_verify_code));
            mVcodeButton.setWidth(400);
            mVcodeButton.setClickable(true);
            mVcodeButton.setEnabled(true);
            mVcodeButton.setTextColor(getResources().getColor(R.color.white));
            mVcodeButton.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_bt_raise_color));
        }
    }
}
