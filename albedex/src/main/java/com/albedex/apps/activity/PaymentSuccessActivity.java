/*
 * Shows the screen that follows a successful payment, using the order and loan details read from
 * the launching Intent. Two buttons lead onward. One passes those details to AppealActivity and
 * closes this page. The other stores an "order" flag in shared preferences and returns to
 * HomeActivity, clearing the activities above it.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.HomeActivity;
import com.albedex.apps.R;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.rey.material.widget.Button;

/**
 * 支付成功页面
 */
@ContentView(R.layout.activity_payment_success)
public class PaymentSuccessActivity extends BaseActivity {

    private HttpUtils mHttpUtils;

    //订单ID
    private int mOdid;

    //订单编号
    private String mOsn;

    //借款ID
    private int mPid;

    //借款名称
    private String mProName;

    //支付类型
    private int mPayType;

    //开始追款
    @ViewInject(R.id.success_launch_btn)
    Button mLaunchButton;

    //回到订单
    @ViewInject(R.id.success_to_order_btn)
    Button mToOrderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        Intent intent = getIntent();
        // A missing extra falls back to 0 for the int fields and null for the string fields, and
        // no check is made.
        mOdid = intent.getIntExtra("odid", 0);
        mOsn = intent.getStringExtra("osn");
        mPayType = intent.getIntExtra("payType", 0);
        mPid = intent.getIntExtra("pid", 0);
        mProName = intent.getStringExtra("proName");
        mHttpUtils = new HttpUtils();
        // Sets this client's cache expiry to 6000 right after creating it.
        mHttpUtils.configCurrentHttpCacheExpiry(6000L);
    }

    private void initListener() {
        mLaunchButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // The loan name is read from the "proName" extra but sent onward under the key
                // "name".
                Intent intent = new Intent(PaymentSuccessActivity.this, AppealActivity.class);
                intent.putExtra("odid", mOdid);
                intent.putExtra("osn", mOsn);
                intent.putExtra("pid", mPid);
                intent.putExtra("name", mProName);
                startActivity(intent);
                // Finishing removes this page, so backing out of the appeal screen does not land
                // here again.
                finish();
            }
        });

        mToOrderButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Stores "order" as "Y" in shared preferences before going back to the home
                // screen.
                SharedPrefsUtil.putValue(PaymentSuccessActivity.this, "order", "Y");
                // CLEAR_TOP removes any activities above an existing HomeActivity, and SINGLE_TOP
                // hands the intent to that instance instead of creating a new one.
                startActivity(new Intent(PaymentSuccessActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The up button only closes this page and starts nothing new.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
