/*
 * Lets a signed-in user top up their balance by creating a recharge order on the server and then
 * paying it through the Alipay PayTask. The account and balance passed in the launching Intent are
 * displayed, and the amount typed in is range-checked before createRecharge posts it. The server's
 * order comes back in mRecharge, which alipayRunnable reads on a worker thread to sign and pay.
 * The raw pay result returns to the main thread as an SDK_PAY_FLAG message to mHandler, which
 * either shows the success dialog (its confirm button finishes the activity) or shows a short
 * notice.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.PayTask;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.bean.Recharge;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.alipay.Alipay;
import com.albedex.apps.common.alipay.PayResult;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@ContentView(R.layout.activity_recharge)
public class RechargeActivity extends BaseActivity {
    /**
     * What codes for messages handled by mHandler; SDK_PAY_FLAG carries the raw result string
     * returned by PayTask.pay.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    @ViewInject(R.id.recharge_account_tv)
    TextView mAccountTextView;
    @ViewInject(R.id.recharge_balance_tv)
    TextView mBalanceTextView;
    @ViewInject(R.id.recharge_et)
    MaterialEditText mMaterialEditText;
    @ViewInject(R.id.recharge_btn)
    Button mButton;
    /**
     * mAccount and mBalance come from the "account" and "balance" Intent extras and are only
     * displayed, never recomputed here.
     */
    private String mAccount;
    private String mBalance;
    private HttpUtils mHttpUtils;
    /**
     * Filled in the create-order callback from the server's "recharge" object; alipayRunnable
     * reads its osn, content and amount, so it must be set before that thread starts.
     */
    private Recharge mRecharge;
    /**
     * Read from shared preferences with a default of 0 when no uid is stored, and sent as the uid
     * of the new order.
     */
    private int mUid;
    /**
     * Built once in initParameter and shown only when the pay status is "9000"; pressing confirm
     * closes the activity.
     */
    private MaterialDialog mSuccessDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen before init, because initParameter and initListener use the
        // @ViewInject fields, which are null until then.
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        initActionBar();
        initParameter();
        initListener();
    }

    private void initParameter() {
        Intent intent = getIntent();

        mAccount = intent.getStringExtra("account");
        mBalance = intent.getStringExtra("balance");
        mAccountTextView.setText(mAccount);
        mBalanceTextView.setText(mBalance);

        mHttpUtils = new HttpUtils();

        mUid = SharedPrefsUtil.getValue(this, "uid", 0);

        mSuccessDialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.recharge))
                .titleColorRes(R.color.title)
                .contentColorRes(R.color.content)
                .content(R.string.recharge_success)
                .positiveText(R.string.confirm)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        finish();
                    }
                })
                .build();
    }

    /**
     * 点击事件
     */
    private void initListener() {

        mButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                // Empty input only sets the error hint and sends nothing.
                String textValue = mMaterialEditText.getText().toString();
                if (TextUtils.isEmpty(textValue)) {
                    mMaterialEditText.setError("充值金额为10元到50000元");
                } else {
                    /**
                     * 验证金额是否正确
                     */
                    float money = Float.valueOf(mMaterialEditText.getText().toString());
                    // Bounds are checked on the parsed float: for example 0.5 and 60000 are
                    // rejected, while 1 and 100 pass on to createRecharge.
                    if (money < 1 || money > 50000) {
                        mMaterialEditText.setError("充值金额为10元到50000元");
                    } else {
                        // The id argument is always 0 from this screen.
                        createRecharge(money, 0, mUid);
                    }
                }
            }
        });
    }

    /**
     * 创建充值订单
     *
     * @param money 金额
     * @param id    ID
     * @param uid   用户ID
     */
    private void createRecharge(float money, int id, int uid) {
        // All three values go as query-string parameters on a POST to ServiceURL.RECHARGE; money
        // is the float's text form, so 100 is sent as "100.0".
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("money", String.valueOf(money));
        params.addQueryStringParameter("id", String.valueOf(id));
        params.addQueryStringParameter("uid", String.valueOf(uid));
        mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.RECHARGE, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                    JSONObject jsonObject = (JSONObject) jsonParser.nextValue();

                    // Expects a body shaped like {"result":{"status":"success"},"recharge":{...}};
                    // a missing key throws JSONException, which is only printed, so nothing else
                    // happens.
                    String status = jsonObject.getJSONObject("result").getString("status");

                    if ("success".equals(status)) {
                        JSONObject rechargeObj = jsonObject.getJSONObject("recharge");

                        mRecharge = new Recharge();
                        mRecharge.setUid(JSONUtils.getInt(rechargeObj, "UId"));
                        mRecharge.setAmount(JSONUtils.getFloat(rechargeObj, "amount"));
                        mRecharge.setContent(JSONUtils.getString(rechargeObj, "content"));
                        mRecharge.setOsn(JSONUtils.getString(rechargeObj, "osn"));
                    }

                    // Payment starts only once an order has been parsed, and it runs on its own
                    // thread because PayTask.pay does not return until the user leaves the payment
                    // screen.
                    if (mRecharge != null) {
                        Thread payThread = new Thread(alipayRunnable);
                        payThread.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request leaves the screen unchanged and shows nothing to the user.
            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    /**
     * 支付宝支付线程
     */
    private Runnable alipayRunnable = new Runnable() {
        @Override
        public void run() {
            // 构造PayTask 对象
            PayTask alipay = new PayTask(RechargeActivity.this);
            // 调用支付接口，获取支付结果
            Alipay pay = new Alipay();
            // The order content is passed as both the subject and the body, and the amount is
            // passed as the float's text form.
            String orderInfo = pay.getOrderInfo(mRecharge.getOsn(), mRecharge.getContent(), mRecharge.getContent(), String.valueOf(mRecharge.getAmount()));
            // 对订单做签名
            String sign = pay.sign(orderInfo);
            // If UTF-8 encoding throws, the unencoded signature is appended instead.
            try {
                // 仅需对sign 做URL编码
                sign = URLEncoder.encode(sign, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 完整的符合支付宝参数规范的订单信息
            final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                    + pay.getSignType();
            // Blocks this worker thread until the payment flow returns its result string.
            String result = alipay.pay(payInfo);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            // mHandler was created with the activity on the main thread, so handleMessage runs
            // there and is allowed to show the dialog and notices.
            mHandler.sendMessage(msg);
        }
    };
    /**
     * handle 的一些操作
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult parses the raw string, and the status is then compared as text,
                    // not as a number.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    LogUtils.e(payResult.toString());
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        mSuccessDialog.show();
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            T.showShort(RechargeActivity.this, "支付结果确认中");

                        } else {
                            // 其他值就可以判断为支付失败
                            T.showShort(RechargeActivity.this, "支付失败");
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    T.showShort(RechargeActivity.this, "检查结果为：" + msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 设置顶部菜单栏
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because the toolbar was installed on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home arrow closes this screen instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
