/*
 * Shows a product's application-material question and lets the user submit or edit an answer to
 * it. The intent extras choose the mode: type 1 loads an existing record by odid and prefills both
 * the question and the answer, while any other type loads only the question for product pid. Both
 * loads keep the body hidden behind a loading layer until a success response arrives. The confirm
 * button then posts the answer to the update or save endpoint for the same type, showing one
 * progress dialog shared by both requests, and closes the screen on success. A new save also opens
 * the chat screen with the order details.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 客户的产品申请资料处理
 */
@ContentView(R.layout.activity_appeal)
public class AppealActivity extends BaseActivity {

    /**
     * Shows the hint text, built in initParameter as the first hint string, then the product name,
     * then the second hint string.
     */
    @ViewInject(R.id.appeal_hint_tv)
    TextView mHintTextView;
    /**
     * Receives the question text from either load request, after HTML is turned into plain text.
     */
    @ViewInject(R.id.appeal_info_tv)
    TextView mInfoTextView;
    /**
     * The answer input; in edit mode it is prefilled with the stored answer.
     */
    @ViewInject(R.id.appeal_info_et)
    MaterialEditText mInfoMaterialEditText;
    /**加载层**/
    @ViewInject(R.id.appeal_loading_ll)
    LinearLayout mLoadingLinearLayout;
    /**主体**/
    @ViewInject(R.id.appeal_body_ll)
    LinearLayout mBodyLinearLayout;
    /**确定按钮**/
    @ViewInject(R.id.appeal_confirm_btn)
    Button mConfirmButton;

    /**librarys**/
    private HttpUtils mHttpUtils;

    /**custom**/
    private MaterialDialog mLoadingDialog;

    /**Parameters**/
    private int mOdid;
    /**
     * Order fields from the launching intent. A new save sends osn and odid, and on success
     * forwards them with pid and name to the chat screen.
     */
    private String mOsn;
    private int mPid;
    private String mName;
    /**
     * A value of 1 selects edit mode, which loads the existing answer and later updates it. Any
     * other value, including the default 0 when the extra is missing, selects the new-answer flow.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields from the content layout; it must run before init, because
        // init touches those views at once.
        ViewUtils.inject(this);

        init();
    }

    /**
     * Parameters come first because initAppeal reads mType, mPid and mOdid and uses the HTTP
     * client created in initParameter.
     */
    @Override
    public void init() {
        //parameter
        initParameter();

        //actionbar
        initActionBar();

        //load answer
        initAppeal();
    }

    private void initParameter(){
        mHttpUtils = new HttpUtils();
        // Sets the response cache expiry of this client to 6000 milliseconds.
        mHttpUtils.configCurrentHttpCacheExpiry(6000L);

        final Intent intent = getIntent();
        mOsn = intent.getStringExtra("osn");
        // Missing int extras become 0, and missing string extras become null.
        mOdid = intent.getIntExtra("odid",0);
        mPid = intent.getIntExtra("pid",0);
        mName = intent.getStringExtra("name");
        mType = intent.getIntExtra("type",0);

        mHintTextView.append(getString(R.string.appeal_hint1));
        mHintTextView.append(mName);
        mHintTextView.append(getString(R.string.appeal_hint2));

        // The body stays hidden until a load callback reports success.
        mBodyLinearLayout.setVisibility(View.GONE);
        mLoadingLinearLayout.setVisibility(View.VISIBLE);

        // The click is routed by mType the same way initAppeal routes the first load, so an edit
        // screen updates and a new screen saves.
        mConfirmButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(mType == 1){
                    updateAppeal();
                }else{
                    saveAppeal();
                }
            }
        });

        editTextFocus();
    }

    /**
     * 获取焦点
     */
    private void editTextFocus(){
        // Makes the answer field focusable in touch mode before requesting focus, then hands it to
        // the base class's editTextSelect.
        mInfoMaterialEditText.setFocusable(true);
        mInfoMaterialEditText.setFocusableInTouchMode(true);
        mInfoMaterialEditText.requestFocus();

        editTextSelect(mInfoMaterialEditText);
    }
    /**
     * 处理资料
     */
    private void saveAppeal(){
        // An empty answer sets an error on the field and refocuses it, and no request is sent;
        // only non-empty text reaches the POST.
        String answer = mInfoMaterialEditText.getText().toString();

        if(TextUtils.isEmpty(answer)){
            mInfoMaterialEditText.setError(getString(R.string.please_write_appeal_hint));

            editTextFocus();
        }else{
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("osn", String.valueOf(mOsn));
            params.addQueryStringParameter("odid", String.valueOf(mOdid));
            params.addQueryStringParameter("transcode", "transcode");
            // The answer is read from the field again rather than from the local variable.
            params.addQueryStringParameter("materialContent", mInfoMaterialEditText.getText().toString());

            mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.SAVE_AQSQ_ANSWER, params,new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    super.onStart();

                    // The dialog is built once and reused by later save and update requests.
                    // Touches outside it do not cancel it.
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new MaterialDialog.Builder(AppealActivity.this)
                                .content(R.string.appeal_process)
                                .progress(true, 0)
                                .progressIndeterminateStyle(false)
                                .build();
                        mLoadingDialog.setCanceledOnTouchOutside(false);
                    }
                    AppealActivity.this.runOnUiThread(new Runnable() {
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
                        JSONObject person = (JSONObject) jsonParser.nextValue();
                        // The response must be a JSON object holding result.status. A different
                        // top-level value causes a ClassCastException, which is handled by the
                        // catch below.
                        JSONObject result = person.getJSONObject("result");
                        String status = result.getString("status");

                        // On success the order identifiers and the product name are passed to
                        // ChatActivity, and this screen then finishes.
                        if("success".equals(status)){
                            Bundle pBundle = new Bundle();
                            pBundle.putInt("pid",mPid);
                            pBundle.putInt("odid",mOdid);
                            pBundle.putString("osn",mOsn);
                            pBundle.putString("name",mName);

                            openActivity(ChatActivity.class,pBundle);

                            // Dismisses the dialog and pauses 300 ms on the UI thread before
                            // finish below.
                            AppealActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    mLoadingDialog.dismiss();

                                    try {Thread.sleep(300);}catch(InterruptedException e) {e.printStackTrace();}
                                }
                            });

                            finish();
                        }else{
                            mLoadingDialog.dismiss();
                            // Shows the server's desc text, or the generic error string when desc
                            // is absent.
                            T.showShort(AppealActivity.this, result.optString("desc", getString(R.string.login_http_error)));
                        }
                    } catch (JSONException | ClassCastException e) {
                        // A malformed response dismisses the dialog and shows the generic error.
                        mLoadingDialog.dismiss();
                        T.showShort(AppealActivity.this, getString(R.string.login_http_error));
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A network failure dismisses the dialog and shows the same generic error.
                    mLoadingDialog.dismiss();
                    T.showShort(AppealActivity.this, getString(R.string.login_http_error));
                }
            });
        }
    }

    /**
     * 更新资料
     */
    private void updateAppeal(){
        // Uses the same empty-answer check as saveAppeal. It sends odid and the answer under the
        // aqsq key, without osn.
        String answer = mInfoMaterialEditText.getText().toString();

        if(TextUtils.isEmpty(answer)){
            mInfoMaterialEditText.setError(getString(R.string.please_write_appeal_hint));

            editTextFocus();
        }else{
            RequestParams params = new RequestParams();

            params.addQueryStringParameter("odid", String.valueOf(mOdid));
            params.addQueryStringParameter("aqsq", mInfoMaterialEditText.getText().toString());
            params.addQueryStringParameter("transcode","transcode");

            mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.UPDATE_AQSQ, params,new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();

                    if (mLoadingDialog == null) {
                        mLoadingDialog = new MaterialDialog.Builder(AppealActivity.this)
                                .content(R.string.appeal_process)
                                .progress(true, 0)
                                .progressIndeterminateStyle(false)
                                .build();
                        mLoadingDialog.setCanceledOnTouchOutside(false);
                    }
                    AppealActivity.this.runOnUiThread(new Runnable() {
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
                        JSONObject person = (JSONObject) jsonParser.nextValue();
                        JSONObject result = person.getJSONObject("result");
                        String status = result.getString("status");

                        if("success".equals(status)){
                            // On success it shows a toast and closes; unlike a new save, it does
                            // not open the chat screen.
                            T.showShort(AppealActivity.this, getString(R.string.appeal_update_success));

                            AppealActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    mLoadingDialog.dismiss();

                                    try {Thread.sleep(300);}catch(InterruptedException e) {e.printStackTrace();}

                                }
                            });

                            finish();
                        }else{
                            mLoadingDialog.dismiss();
                            T.showShort(AppealActivity.this, result.optString("desc", getString(R.string.login_http_error)));
                        }
                    } catch (JSONException | ClassCastException e) {
                        mLoadingDialog.dismiss();
                        T.showShort(AppealActivity.this, getString(R.string.login_http_error));
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    mLoadingDialog.dismiss();
                    T.showShort(AppealActivity.this, getString(R.string.login_http_error));
                }
            });
        }
    }

    /**
     * 产品资料问题
     */
    private void initAppeal(){
        // Matches the confirm-button routing: 1 loads the existing record by odid, and anything
        // else loads the question by pid.
        if(mType == 1){
            loadAnswer();
        }else{
            newLaunch();
        }
    }

    /**
     * 新增
     */
    private void newLaunch(){
        // Fetches the question text for product pid.
        RequestParams params = new RequestParams();

        params.addQueryStringParameter("pid", String.valueOf(mPid));

        mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.FIND_AQSQ_QUESTION_BY_PID, params,new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // If the status is not success or parsing fails, nothing changes, so the
                    // loading layer stays visible and the body stays hidden.
                    JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                    JSONObject person = (JSONObject) jsonParser.nextValue();
                    JSONObject result = person.getJSONObject("result");
                    String status = result.getString("status");

                    //表单加载问题
                    if("success".equals(status)){
                        JSONObject product = person.getJSONObject("product");
                        // isNull is also true for a missing key, so a missing or null appeal gives
                        // an empty question.
                        String m_materialContent_r = product.isNull("appeal") ? "" : product.getString("appeal");

                        // Turns the HTML into plain text, then collapses each pair of newlines
                        // into one. For example, "A\n\nB" becomes "A\nB". Matches do not overlap,
                        // so four newlines become two.
                        String fromHtml = Html.fromHtml(m_materialContent_r).toString();
                        String appeal = fromHtml.replaceAll("\n\n", "\n");
                        mInfoTextView.setText(appeal);

                        // Reveals the form only after the question text is set.
                        mBodyLinearLayout.setVisibility(View.VISIBLE);
                        mLoadingLinearLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException | ClassCastException e) {
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Only the loading layer is hidden, so the body stays gone and the user sees just
                // the toast.
                mLoadingLinearLayout.setVisibility(View.GONE);
                T.showShort(AppealActivity.this, getString(R.string.login_http_error));
            }
        });
    }

    /**
     * 修改
     */
    private void loadAnswer(){
        // Fetches the stored question and answer for order odid, for edit mode.
        RequestParams params = new RequestParams();

        params.addQueryStringParameter("odid", String.valueOf(mOdid));

        mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.FIND_AQSQ, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                    JSONObject person = (JSONObject) jsonParser.nextValue();
                    JSONObject result = person.getJSONObject("result");
                    String status = result.getString("status");

                    if("success".equals(status)){
                        JSONObject aqsq = person.getJSONObject("aqsq");
                        String m_materialContent_r = aqsq.isNull("question") ? "" : aqsq.getString("question");
                        String fromHtml = Html.fromHtml(m_materialContent_r).toString();
                        String appeal = fromHtml.replaceAll("\n\n", "\n");
                        mInfoTextView.setText(appeal);

                        // A missing or null answer leaves the field empty.
                        mInfoMaterialEditText.setText(aqsq.isNull("answer") ? "" : aqsq.getString("answer"));

                        mBodyLinearLayout.setVisibility(View.VISIBLE);
                        mLoadingLinearLayout.setVisibility(View.GONE);

                        // Focuses the field again once the prefilled answer and the visible body
                        // are in place.
                        editTextFocus();
                    }
                } catch (JSONException | ClassCastException e) {
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                mLoadingLinearLayout.setVisibility(View.GONE);
                T.showShort(AppealActivity.this, getString(R.string.login_http_error));
            }
        });
    }

    /**
     * init the actionbar
     */
    private void initActionBar(){
        // Installs the layout's toolbar as the action bar with an up arrow; selecting that arrow
        // finishes the activity.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
