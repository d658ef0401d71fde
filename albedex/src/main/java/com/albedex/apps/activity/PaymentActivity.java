/*
 * Loads the payment summary for the order number passed in the Intent, shows it, and lets the user
 * pay either from account balance or through Alipay. initDatas fetches the summary, and
 * setTextValue fills the views and builds the confirm dialog, so the dialog exists only after a
 * successful load. The confirm button checks the balance, the dialog's positive button calls
 * payment, and payment posts payType and osn to the server. A successful balance payment opens
 * PaymentSuccessActivity directly. An "aplipay" reply starts alipayRunnable on a worker thread,
 * whose result reaches mHandler, and mHandler opens the same success screen on status 9000.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.albedex.apps.bean.Summary;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.alipay.Alipay;
import com.albedex.apps.common.alipay.PayResult;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.T;
import com.rey.material.widget.RadioButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 支付页面
 */
@ContentView(R.layout.activity_payment)
public class PaymentActivity extends BaseActivity {

    /**
     * Shared by the summary GET and the payment POST, and created in initParameter, which init
     * runs first.
     */
    private HttpUtils mHttpUtils;

    @ViewInject(R.id.payment_osn_tv)
    TextView mOsnTextView;

    @ViewInject(R.id.payment_product_name_tv)
    TextView mProductNameTextView;

    @ViewInject(R.id.payment_price_tv)
    TextView mPriceTextView;

    @ViewInject(R.id.payment_sell_price_tv)
    TextView mSellPriceTextView;

    @ViewInject(R.id.payment_pay_amount_tv)
    TextView mPayAmountTextView;

    @ViewInject(R.id.payment_surplus_amount_tv)
    TextView mSurplusAmountTextView;

    //订单编号
    private String mOsn;

    //借款ID
    private int mPid;

    //支付方式
    @ViewInject(R.id.payment_alipay_mrl)
    MaterialRippleLayout mAlipayMaterialRippleLayout;

    @ViewInject(R.id.payment_balance_mrl)
    MaterialRippleLayout mBalanceMaterialRippleLayout;

    @ViewInject(R.id.payment_alipay_rb)
    RadioButton mAlipayRadioButton;

    @ViewInject(R.id.payment_balance_payment_rb)
    RadioButton mBalanceRadioButton;

    //支付按钮
    @ViewInject(R.id.payment_confirm_btn)
    Button mPaymentConfirmButton;

    //加载页面
    @ViewInject(R.id.payment_loading_ll)
    LinearLayout mLoadingLinearLayout;

    //内容页面
    @ViewInject(R.id.payment_body_ll)
    LinearLayout mBodyLinearLayout;

    //支付详情
    private Summary mSummary;

    //支付类型
    private int mPayType;

    //支付确认dialog
    private MaterialDialog mPaymentDialog;

    //加载dialog
    private MaterialDialog mSubmitDialog;

    //订单ID
    private int mOdid;

    /**
     * 支付宝
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * A second message code for mHandler, which shows msg.obj in a toast for it.
     */
    private static final int SDK_CHECK_FLAG = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        // initParameter comes first because initDatas needs mHttpUtils and mOsn.
        initParameter();
        initActionBar();
        initListener();
        initDatas();
    }

    /**
     * Reads mSummary, so it is called from setTextValue once the summary has loaded; the hint is
     * the fixed prefix, the formatted pay amount and the yuan string.
     */
    private void initDialog() {
        String hint = "您一共需要支付 ";
        hint += Format.priceFormat(mSummary.getPayAmount()) + getString(R.string.yuan);
        mPaymentDialog = new MaterialDialog.Builder(this)
                .title(R.string.confirm_payment)
                .titleColorRes(R.color.title)
                .contentColorRes(R.color.content)
                .content(hint)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Only the positive button starts payment; cancel has no callback and
                        // sends nothing.
                        payment();
                    }
                })
                .build();
    }

    /**
     * 获取页面传参数
     */
    private void initParameter() {
        Intent intent = getIntent();
        // mOsn only builds the summary URL; payment and Alipay use the osn returned in the summary
        // instead.
        mOsn = intent.getStringExtra("osn");
        mPid = intent.getIntExtra("pid", 0);
        mHttpUtils = new HttpUtils();
        mHttpUtils.configCurrentHttpCacheExpiry(6000L);
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        // The two rows and the two radio buttons each set both buttons to one choice and record
        // it: 1 for Alipay, 2 for balance. mPayType stays 0 until one of them is tapped.
        mAlipayMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                mAlipayRadioButton.setChecked(true);
                mBalanceRadioButton.setChecked(false);
                mPayType = 1;
            }
        });

        mBalanceMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                mAlipayRadioButton.setChecked(false);
                mBalanceRadioButton.setChecked(true);
                mPayType = 2;
            }
        });

        mAlipayRadioButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                mAlipayRadioButton.setChecked(true);
                mBalanceRadioButton.setChecked(false);
                mPayType = 1;
            }
        });

        mBalanceRadioButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                mAlipayRadioButton.setChecked(false);
                mBalanceRadioButton.setChecked(true);
                mPayType = 2;
            }
        });

        mPaymentConfirmButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {

                //支付 剩余金额小于需要支付金额 并且选择余额支付时给出提示
                if (mSummary.getSurplusAmount() < mSummary.getPayAmount() && mBalanceRadioButton.isChecked()) {
                    T.showLong(PaymentActivity.this, getString(R.string.account_balance_deficiency));
                } else {
                    mPaymentDialog.show();
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // The order number is appended straight to the APP_ORDER_PAY path.
        mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.APP_ORDER_PAY + mOsn, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                // The body stays hidden behind the loading view until setTextValue swaps them
                // back.
                mLoadingLinearLayout.setVisibility(View.VISIBLE);
                mBodyLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                    JSONObject parent = (JSONObject) jsonParser.nextValue();
                    JSONObject resultObject = parent.getJSONObject("result");
                    // On any other status or a parse error the loading view stays up and nothing
                    // else changes.
                    if (resultObject != null && "success".equals(resultObject.getString("status"))) {
                        mSummary = new Summary();
                        JSONObject summaryObject = parent.getJSONObject("summary");
                        mSummary.setUid(JSONUtils.getInt(summaryObject, "UId"));
                        mSummary.setTotalAmount(JSONUtils.getFloat(summaryObject, "totalAmount"));
                        mSummary.setPayAmount(JSONUtils.getFloat(summaryObject, "payAmount"));
                        mSummary.setExemptionAmount(JSONUtils.getFloat(summaryObject, "exemptionAmount"));
                        // surplusAmount is read from the top-level object, not from summary like
                        // the other amounts.
                        mSummary.setSurplusAmount(JSONUtils.getFloat(parent, "surplusAmount"));
                        mSummary.setOsn(JSONUtils.getString(summaryObject, "osn"));
                        mSummary.setProductName(JSONUtils.getString(summaryObject, "productName"));
                        setTextValue();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Failures are only logged, and the screen keeps showing the loading view.
                LogUtils.e(msg);
            }
        });
    }

    /**
     * 支付
     */
    private void payment() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("payType", String.valueOf(this.mPayType));
        // The osn comes from the loaded summary rather than from the Intent value.
        params.addQueryStringParameter("osn",mSummary.getOsn());
        mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.APP_SAVE_PAY_INFO, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // The progress dialog is built only when none exists and is reused on
                        // later attempts; tapping outside it does not close it.
                        if (mSubmitDialog == null) {
                            mSubmitDialog = new MaterialDialog.Builder(PaymentActivity.this)
                                    .content(R.string.confirm_payment_process)
                                    .progress(true, 0)
                                    .progressIndeterminateStyle(false)
                                    .build();
                            mSubmitDialog.setCanceledOnTouchOutside(false);
                        }
                        mSubmitDialog.show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            JSONObject parent = (JSONObject) jsonParser.nextValue();
                            JSONObject resultObject = parent.getJSONObject("result");
                            // With status success, only payType 2 opens the success screen. It
                            // passes the odetail id and osn plus this page's pid, pay type and
                            // product name.
                            if (resultObject != null && "success".equals(JSONUtils.getString(resultObject, "status"))) {
                                if (mPayType == 2) {
                                    JSONObject detailObject = parent.getJSONObject("odetail");
                                    Intent intent = new Intent(PaymentActivity.this, PaymentSuccessActivity.class);
                                    mOdid = JSONUtils.getInt(detailObject,"id");
                                    intent.putExtra("odid", mOdid);
                                    intent.putExtra("osn", JSONUtils.getString(detailObject,"osn"));
                                    intent.putExtra("pid", mPid);
                                    intent.putExtra("payType", mPayType);
                                    intent.putExtra("proName", mSummary.getProductName());
                                    startActivity(intent);
                                    finish();
                                }

                            } else {

                                //跳转支付宝
                                if (resultObject != null && "aplipay".equals(JSONUtils.getString(resultObject, "status"))) {
                                    mOdid = JSONUtils.getInt(parent.getJSONObject("odetail"), "id");
                                    Thread payThread = new Thread(alipayRunnable);
                                    payThread.start();
                                }
                            }
                            // Reached after either branch, so the progress dialog closes whether
                            // the page moved on, started Alipay or got another status.
                            mSubmitDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Network failures are only logged.
                        LogUtils.e(msg);
                    }
                });

    }

    /**
     * 调用支付宝
     */
    private Runnable alipayRunnable = new Runnable() {
        @Override
        public void run() {
            // PayTask.pay blocks until the Alipay flow ends, which is why this runs on its own
            // thread and posts the result string to mHandler instead of touching views.
            PayTask alipay = new PayTask(PaymentActivity.this);
            Alipay au = new Alipay();
            // The product name fills both the subject and body arguments, and the amount is the
            // float's string form, e.g. 12.5f becomes "12.5".
            String orderInfo = au.getOrderInfo(mSummary.getOsn(), mSummary.getProductName(), mSummary.getProductName(), String.valueOf(mSummary.getPayAmount()));
            String sign = au.sign(orderInfo);
            try {
                //仅需对sign做URL编码
                sign = URLEncoder.encode(sign, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //完整的符合支付宝参数规范的订单信息
            final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + au.getSignType();
            //调用支付宝支付
            String result = alipay.pay(payInfo);
            // SDK_PAY_FLAG tags the message so mHandler reads obj as the raw result string for
            // PayResult.
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Created on the main thread while the activity is constructed, so its cases may start
     * activities and show toasts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.getResultStatus();
                    LogUtils.e(payResult.toString());
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Same extras as the balance path, but osn comes from the summary and odid
                        // from the value saved in payment.
                        Intent intent = new Intent(PaymentActivity.this, PaymentSuccessActivity.class);
                        intent.putExtra("odid", mOdid);
                        intent.putExtra("osn", mSummary.getOsn());
                        intent.putExtra("pid", mPid);
                        intent.putExtra("payType", mPayType);
                        intent.putExtra("proName", mSummary.getProductName());
                        startActivity(intent);
                        finish();
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(PaymentActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(PaymentActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    Toast.makeText(PaymentActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * 设置显示的值
     */
    private void setTextValue() {
        // Skips everything when the summary has not been built.
        if (mSummary != null) {
            mOsnTextView.setText(mSummary.getOsn());
            mProductNameTextView.setText(mSummary.getProductName());
            mPriceTextView.setText(Format.priceFormat(mSummary.getTotalAmount()) + getString(R.string.yuan));
            // The exemption is shown as a deduction, e.g. 10 becomes "-" followed by the formatted
            // 10 and the yuan string.
            mSellPriceTextView.setText("-" + Format.priceFormat(mSummary.getExemptionAmount()) + getString(R.string.yuan));
            mPayAmountTextView.setText(Format.priceFormat(mSummary.getPayAmount()) + getString(R.string.yuan));
            mSurplusAmountTextView.setText(Format.priceFormat(mSummary.getSurplusAmount()) + getString(R.string.yuan));
            // Swapping the views and building the dialog here ties both to a successful load.
            mLoadingLinearLayout.setVisibility(View.GONE);
            mBodyLinearLayout.setVisibility(View.VISIBLE);
            initDialog();
        }
    }

    /**
     * Enables the up arrow so onOptionsItemSelected receives android.R.id.home.
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up finishes without paying.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
