/*
 * Lets a user type a product card number, formats it into four groups of four characters joined by
 * dashes while it is typed, and checks it with the server. The text watcher on the card field adds
 * the dashes and forces upper case. Once the field holds 19 characters, the watcher calls
 * verifyCardNo at most once every two seconds. verifyCardNo posts the code and shows a loading
 * row. On a success status it fills the product panel, stores the product fields and sets
 * isVerifySuccess. The submit button passes those stored fields and the code to
 * SubmitActivateActivity only while isVerifySuccess is true; otherwise it starts a new
 * verification.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.albedex.apps.utils.Format;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * ProductActivateActivity.java<br>
 * <p/>
 * 产品激活页
 */
@ContentView(R.layout.activity_product_activate)
public class ProductActivateActivity extends BaseActivity {

    private static final String TAG = "ProductActivateActivity";

    /**
     * Lengths at which a dash is added: with groups of four, the dashes sit at indexes 4, 9 and
     * 14, so a full number such as ABCD-EFGH-IJKL-MNOP has 19 characters.
     */
    private static final int[] COMPARE_SIZE = new int[]{4, 9, 14};

    private static final String PLACEHOLDER = "-";

    private static final int MAX_SIZE = 19;  //卡号长度为19位

    private String mName;   //产品名称

    private String mAccount;    //购买人账号

    private int mCount;

    private int mPid;       //产品Id

    private String mPrice;  //产品价格

    /**
     * Field length read in beforeTextChanged and compared in onTextChanged to tell whether the
     * edit added characters.
     */
    private int textSize;

    /**
     * Set when an edit starts from a length of 4, 9 or 14, so onTextChanged can add a missing dash
     * when the next character lands where the dash belongs.
     */
    private boolean isAppend;

    /**
     * True only between a success reply in verifyCardNo and the next verification or submit; the
     * submit button reads it to choose between opening SubmitActivateActivity and verifying again.
     */
    private boolean isVerifySuccess;

    @ViewInject(R.id.activate_account_tv)
    private TextView mAccountTextView;

    @ViewInject(R.id.activate_cardno_et)
    private MaterialEditText mCardnoMaterialEditText;

    @ViewInject(R.id.product_activate_rl)
    private RelativeLayout mRelativeLayout;

    @ViewInject(R.id.product_activate_line)
    private View mLine;

    @ViewInject(R.id.activate_submit_btn)
    private Button mSubmitButton;

    @ViewInject(R.id.product_activate_loadding_ll)
    private LinearLayout mLoaddingLinearLayout;

    @ViewInject(R.id.product_activate_product_name_tv)
    private TextView mProductNameText;

    @ViewInject(R.id.product_activate_count_tv)
    private TextView mCountTextView;

    private HttpUtils mHttpUtils;

    /**
     * Time of the last automatic verification in milliseconds, used to keep calls from the text
     * watcher at least two seconds apart; verifications started by the submit button don't update
     * it.
     */
    private long lastCallTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewUtils.inject fills the @ViewInject fields, so it must run before init, which reads
        // mAccountTextView and the other views.
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        initUtils();
        initActionBar();
        initListener();
    }

    private void initUtils() {
        // The buyer account comes from the starting intent's account extra and is only displayed;
        // it is not sent with the verification.
        mAccount = getIntent().getStringExtra("account");
        mAccountTextView.setText(mAccount);
        mHttpUtils = new HttpUtils();
    }

    /**
     * Hides the loading row, the product panel and the divider line so that any earlier
     * verification result disappears; called on every edit and whenever a check is rejected or
     * fails.
     */
    private void goneView() {

        this.mLoaddingLinearLayout.setVisibility(View.GONE);

        this.mRelativeLayout.setVisibility(View.GONE);

        this.mLine.setVisibility(View.GONE);
    }

    private void initListener() {

        this.mCardnoMaterialEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the edit; for example 4 when the field holds ABCD, which also sets
                // isAppend.
                textSize = mCardnoMaterialEditText.getText().toString().length();
                if (textSize == COMPARE_SIZE[0] || textSize == COMPARE_SIZE[1] || textSize == COMPARE_SIZE[2])
                    isAppend = true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any edit hides the previous result, because the panel belongs to the text that
                // was verified.
                goneView();

                String text = mCardnoMaterialEditText.getText().toString();
                if (text != null) {

                    int length = text.length();

                    // Only growth adds a dash. Typing the fourth character after ABC gives length
                    // 4 > 3, so the text becomes ABCD-. Deleting from ABCD- back to ABCD gives 4,
                    // which is not greater than 5, so the user can erase a dash. setText runs this
                    // watcher again on the new text.
                    if (length > textSize) {
                        if (length == COMPARE_SIZE[0] || length == COMPARE_SIZE[1] || length == COMPARE_SIZE[2]) {
                            String val = mCardnoMaterialEditText.getText().toString() + PLACEHOLDER;
                            mCardnoMaterialEditText.setText(val.toUpperCase());
                            mCardnoMaterialEditText.setSelection(val.length());
                        }
                    }

                    if (isAppend) {
                        // Handles a character typed right after a group that has no dash. For
                        // example, if the dash is deleted from ABCD- and E is typed, the length
                        // goes from 4 to 5 and the last character isn't a dash, so the text
                        // becomes ABCD-E.
                        if (length == (COMPARE_SIZE[0] + 1) || length == (COMPARE_SIZE[1] + 1) || length == (COMPARE_SIZE[2] + 1)) {

                            String character = text.substring(text.length() - 1, text.length());

                            if (!PLACEHOLDER.equals(character)) {
                                String newValue = text.substring(0, text.length() - 1) + PLACEHOLDER + text.substring(text.length() - 1, text.length());
                                mCardnoMaterialEditText.setText(newValue.toUpperCase());
                                mCardnoMaterialEditText.setSelection(newValue.length());
                            }
                        }
                    }

                    // Reaching exactly 19 characters starts verification without pressing submit.
                    // A further change within 2000 ms, such as the re-entry caused by setText in
                    // afterTextChanged, is ignored.
                    if (length == MAX_SIZE) {

                        int minCallDelayTime = 2000;    //最小激活间隔时间
                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        if (currentTime - lastCallTime > minCallDelayTime) {
                            // 两次间隔要大于两秒，不然不验证
                            lastCallTime = currentTime;
                            verifyCardNo();
                        }
                    }

                    if (length > MAX_SIZE) {
                        mCardnoMaterialEditText.setError(getString(R.string.activate_cardno_format_error));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //无法输入小写
                String text = mCardnoMaterialEditText.getText().toString();
                if (text.length() > 0) {
                    String temp = text.substring(text.length() - 1, text.length());
                    // Only the last character is checked. Codes 97 to 122 are ASCII a to z; a
                    // match upper-cases the whole text and puts the cursor at its end.
                    int charValue = temp.toCharArray()[0];
                    // 如果是小写字母，转为大写
                    if (charValue >= 97 && charValue <= 122) {
                        mCardnoMaterialEditText.setText(text.toUpperCase());
                        mCardnoMaterialEditText.setSelection(text.length());
                    }
                }
            }
        });

        this.mSubmitButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {

                //卡号长度不正确
                if (ProductActivateActivity.this.mCardnoMaterialEditText.getText().toString().length() != MAX_SIZE) {

                    ProductActivateActivity.this.mCardnoMaterialEditText.setError(getString(R.string.activate_cardno_format_error));
                    ProductActivateActivity.this.goneView();
                    return;
                }

                //验证成功提交
                if (ProductActivateActivity.this.isVerifySuccess) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ProductActivateActivity.this, SubmitActivateActivity.class);

                            intent.putExtra("pid", ProductActivateActivity.this.mPid);
                            intent.putExtra("name", ProductActivateActivity.this.mName);
                            intent.putExtra("count", ProductActivateActivity.this.mCount);
                            intent.putExtra("price", ProductActivateActivity.this.mPrice);
                            intent.putExtra("code", mCardnoMaterialEditText.getText().toString());

                            startActivity(intent);
                            // Clearing the flag makes a later submit verify the card again instead
                            // of reusing this result.
                            ProductActivateActivity.this.isVerifySuccess = false;
                        }
                    });
                } else {
                    //未验证卡号
                    verifyCardNo();
                }
            }
        });
    }

    private void verifyCardNo() {

        // Cleared before the request so that a rejected or failed check can't leave an earlier
        // success in place.
        isVerifySuccess = false;

        RequestParams params = new RequestParams();
        // The code is sent as a query parameter on a POST, with its dashes included.
        params.addQueryStringParameter("code", ProductActivateActivity.this.mCardnoMaterialEditText.getText().toString());

        this.mHttpUtils.send(HttpRequest.HttpMethod.POST, ServiceURL.FIND_PRODUCT_CARD_STATUS, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();

                ProductActivateActivity.this.goneView();

                ProductActivateActivity.this.mLine.setVisibility(View.VISIBLE);

                ProductActivateActivity.this.mLoaddingLinearLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                    JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
                    JSONObject resultObj = jsonObject.getJSONObject("result");

                    String status = resultObj.getString("status");

                    // Compared case-sensitively. Any other status puts the server's desc text on
                    // the card field as an error.
                    if ("success".equals(status)) {
                        // 没有finish，在返回的时候这个界面只是不可见
                        ProductActivateActivity.this.mLoaddingLinearLayout.setVisibility(View.GONE);

                        ProductActivateActivity.this.mRelativeLayout.setVisibility(View.VISIBLE);

                        JSONObject pinfo = jsonObject.getJSONObject("pInfo");
                        // The panel shows desc from result as the product name, while mName stores
                        // pName for the submit screen.
                        ProductActivateActivity.this.mProductNameText.setText(resultObj.getString("desc"));
                        ProductActivateActivity.this.mCountTextView.setText(pinfo.getString("pCount") + ProductActivateActivity.this.getString(R.string.fen));
                        ProductActivateActivity.this.mPid = pinfo.getInt("pid");
                        ProductActivateActivity.this.mName = pinfo.getString("pName");
                        ProductActivateActivity.this.mCount = pinfo.getInt("pCount");
                        ProductActivateActivity.this.mPrice = Format.priceFormat(pinfo.getDouble("price"));

                        ProductActivateActivity.this.isVerifySuccess = true;

                    } else {
                        ProductActivateActivity.this.mCardnoMaterialEditText.setError(resultObj.getString("desc"));
                        ProductActivateActivity.this.goneView();
                    }
                } catch (JSONException | ClassCastException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ProductActivateActivity.this.goneView();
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

        boolean result = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
