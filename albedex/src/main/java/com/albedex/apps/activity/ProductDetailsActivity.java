/*
 * Shows one product's details, loaded by the pid passed in the starting intent. init first reads
 * the intent and builds the HTTP and bitmap helpers, which initActionBar and initDatas then use.
 * initDatas sends a GET, convertDatas turns the JSON reply into mDetails, fillDatas copies it into
 * the views and showBody reveals them. A swipe on the refresh layout repeats the whole load. The
 * evaluation row and the payment button open other screens with the same pid; the payment button
 * first sends users with no stored uid to the login screen.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.albedex.apps.bean.ProductDetails;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.AnimaUtils;
import com.albedex.apps.common.ui.ColoredRatingBar;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * ProductDetailsActivity.java<br>
 *
 * 产品详情页
 */
@ContentView(R.layout.activity_product_details)
public class ProductDetailsActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener {

    @ViewInject(R.id.product_details_loadding_ll)
    private LinearLayout mDetailsLoaddingLinearLayout;

    @ViewInject(R.id.product_details_body_ll)
    private LinearLayout mDetailsBodyLinearLayout;

    @ViewInject(R.id.product_details_bottom_price_rl)
    private RelativeLayout mBottomPriceRelativeLayout;

    @ViewInject(R.id.product_details_iv)
    private ImageView mProductImageView;

    @ViewInject(R.id.product_details_name_tv)
    private TextView mNameTextView;

    @ViewInject(R.id.product_details_desc_tv)
    private TextView mDescTextView;

    @ViewInject(R.id.product_details_price_tv)
    private TextView mPriceTextView;

    @ViewInject(R.id.product_details_market_price_tv)
    private TextView mMarketPriceTextView;

    @ViewInject(R.id.product_details_score_count_tv)
    private TextView mScoreCountTextView;

    @ViewInject(R.id.product_details_appeal_tv)
    private TextView mAppealTextView;

    @ViewInject(R.id.product_details_good_score_tv)
    private TextView mGoodScoreTextView;

    @ViewInject(R.id.product_details_score3_crb)
    private ColoredRatingBar mScore3ColoredRatingBar;

    @ViewInject(R.id.product_details_score4_crb)
    private ColoredRatingBar mScore4ColoredRatingBar;

    @ViewInject(R.id.product_details_score5_crb)
    private ColoredRatingBar mScore5ColoredRatingBar;

    @ViewInject(R.id.product_details_score6_crb)
    private ColoredRatingBar mScore6ColoredRatingBar;

    @ViewInject(R.id.product_details_content_tv)
    private TextView mContentTextView;

    @ViewInject(R.id.product_details_service_flow_iv)
    private ImageView mServiceFlowImageView;

    @ViewInject(R.id.product_details_classify_tv)
    private TextView mBottomClassifyTextView;

    @ViewInject(R.id.product_details_service_form_tv)
    private TextView mBottomServiceFormTextView;

    @ViewInject(R.id.product_details_validity_tv)
    private TextView mBottomValidityTextView;

    @ViewInject(R.id.product_details_service_standard_tv)
    private TextView mBottomServiceStandardTextView;

    @ViewInject(R.id.product_details_payment_btn)
    private Button mDetailsPaymentButton;

    @ViewInject(R.id.product_details_bottom_price_tv)
    private TextView mBottomPriceTextView;

    @ViewInject(R.id.product_details_evaluate_mrl)
    private MaterialRippleLayout mEvaluateMaterialRippleLayout;

    @ViewInject(R.id.product_details_srl)
    private SwipyRefreshLayout mSwipyRefreshLayout;

    /**
     * Rebuilt on every convertDatas call and read by fillDatas; null until the first reply is
     * parsed.
     */
    private ProductDetails mDetails;

    /**
     * Product name from the intent, used only as the toolbar title.
     */
    private String mName;

    /**
     * Product id from the intent, 0 when the extra is missing. It keys the details request and is
     * the pid extra passed to the evaluation and order screens.
     */
    private int mPid;

    private HttpUtils mHttpUtils;

    private BitmapUtils mBitmapUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        // Order matters: initParameters sets mName, mPid and mHttpUtils, which initActionBar and
        // initDatas read.
        initParameters();
        initActionBar();
        initDatas();
        initListener();
    }

    private void initListener() {
        // The refresh layout calls onRefresh, which reloads the details.
        this.mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        this.mSwipyRefreshLayout.setOnRefreshListener(this);

        this.mEvaluateMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(ProductDetailsActivity.this, EvaluateListActivity.class);
                intent.putExtra("pid", ProductDetailsActivity.this.mPid);
                startActivity(intent);
            }
        });

        this.mDetailsPaymentButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {

                // A stored uid of 0, which is also the default when none is saved, counts as not
                // logged in and opens LoginActivity without passing the pid.
                int uid = SharedPrefsUtil.getValue(ProductDetailsActivity.this, "uid", 0);

                if (uid == 0) {
                    Intent intent = new Intent(ProductDetailsActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(ProductDetailsActivity.this, ConfirmOrderActivity.class);
                    intent.putExtra("pid", ProductDetailsActivity.this.mPid);
                    startActivity(intent);
                }
            }
        });
    }

    private void initParameters() {
        // 划线
        this.mMarketPriceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        Intent intent = getIntent();
        this.mPid = intent.getIntExtra("pid", 0);
        this.mName = intent.getStringExtra("name");

        this.mHttpUtils = new HttpUtils();
        this.mBitmapUtils = new BitmapUtils(this);
    }

    private void initDatas() {

        RequestParams params = new RequestParams();
        // The pid goes as a query string parameter on a GET; a missing extra sends 0.
        params.addQueryStringParameter("pid", String.valueOf(this.mPid));

        this.mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.GET_PRODUCT_DETAILS_BY_ID, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // This order is required because fillDatas reads the mDetails that convertDatas
                // builds. A reply without a successful, complete product is handled as a failure.
                if (!ProductDetailsActivity.this.convertDatas(responseInfo.result)) {
                    onFailure(null, responseInfo.result);
                    return;
                }
                ProductDetailsActivity.this.updateLocalDatas();
                ProductDetailsActivity.this.fillDatas();
                ProductDetailsActivity.this.showBody();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On a failed request this logs msg; when reached from onSuccess, msg is the raw
                // reply.
                Log.d("TAG", msg);
                // Only the loading row and the refresh spinner are cleared, so after a failed
                // refresh the earlier details stay shown, and a toast reports the error.
                ProductDetailsActivity.this.mDetailsLoaddingLinearLayout.setVisibility(View.GONE);
                ProductDetailsActivity.this.mSwipyRefreshLayout.setRefreshing(false);
                T.showShort(ProductDetailsActivity.this, getString(R.string.login_http_error));
            }
        });
    }

    /**
     * 填入数据到控件
     */
    private void fillDatas() {
        // The image URL is the service path with the parsed product id appended; for example, id
        // 12 gives FIND_PRODUCT_IMG_BY_PID followed by 12.
        this.mBitmapUtils.display(this.mProductImageView, ServiceURL.FIND_PRODUCT_IMG_BY_PID + this.mDetails.getPid());
        this.mNameTextView.setText(this.mDetails.getName());
        this.mDescTextView.setText(this.mDetails.getIntro());
        // The price text is the formatted price, a space, the currency string, a slash and the
        // unit. The market price line puts the market-price label first and has no space before
        // the currency.
        this.mPriceTextView.setText(Format.priceFormat(Float.valueOf(this.mDetails.getPrice())) + " " + ProductDetailsActivity.this.getString(R.string.yuan) + "/" + mDetails.getUnit());
        this.mMarketPriceTextView.setText(ProductDetailsActivity.this.getString(R.string.market_price) + Format.priceFormat(Float.valueOf(mDetails.getMarketPrice())) + ProductDetailsActivity.this.getString(R.string.yuan) + "/" + mDetails.getUnit());
        this.mScoreCountTextView.setText(mDetails.getScoreCount() + ProductDetailsActivity.this.getString(R.string.item_evaluate));

        // setNumStars sets how many stars are drawn: a score of 3 draws three stars, while a score
        // of 0 falls back to five.
        this.mScore3ColoredRatingBar.setNumStars(mDetails.getScore3() == 0 ? 5 : mDetails.getScore3());
        this.mScore4ColoredRatingBar.setNumStars(mDetails.getScore4() == 0 ? 5 : mDetails.getScore4());
        this.mScore5ColoredRatingBar.setNumStars(mDetails.getScore5() == 0 ? 5 : mDetails.getScore5());
        this.mScore6ColoredRatingBar.setNumStars(mDetails.getScore6() == 0 ? 5 : mDetails.getScore6());

        // Content is set only when non-empty, so an empty value leaves whatever the view held
        // before. Joining the parsed HTML to the label yields plain text, so tags are removed and
        // no styling is kept.
        if (!TextUtils.isEmpty(mDetails.getContent()))
            this.mContentTextView.setText("产品介绍：" + Html.fromHtml(mDetails.getContent()));
        this.mBottomClassifyTextView.setText("产品分类：" + mDetails.getClassify());
        this.mBottomServiceFormTextView.setText("服务形式：" + mDetails.getServiceForm());
        // Validity is shown in years; for example, a valid value of 2 shows 有效期：2年.
        this.mBottomValidityTextView.setText("有效期：" + mDetails.getValidity() + "年");
        this.mBottomServiceStandardTextView.setText("服务标准：" + mDetails.getServiceStandard());

        // Appeal keeps the styling parsed from its HTML because the Spanned result is set
        // directly.
        this.mAppealTextView.setText(Html.fromHtml(mDetails.getAppeal()));
        this.mBottomPriceTextView.setText("价格：" + Format.priceFormat(Float.valueOf(mDetails.getPrice())) + " " + ProductDetailsActivity.this.getString(R.string.yuan) + "/" + mDetails.getUnit());

        // Stops the spinner left by a pull-to-refresh; on the first load it isn't running.
        if (this.mSwipyRefreshLayout.isRefreshing())
            this.mSwipyRefreshLayout.setRefreshing(false);
    }

    /**
     * Hides the loading row and shows the body and the bottom price bar with AnimaUtils animations
     * attached, so they play as the views appear; each successful refresh attaches and runs them
     * again.
     */
    private void showBody() {
        this.mDetailsLoaddingLinearLayout.setVisibility(View.GONE);
        this.mDetailsBodyLinearLayout.setAnimation(AnimaUtils.getAlphaAnimation(800, 0.0f, 1.0f));
        this.mDetailsBodyLinearLayout.setVisibility(View.VISIBLE);
        this.mBottomPriceRelativeLayout.setAnimation(AnimaUtils.getTranslateAnimation(300, 1.0f, 0));
        this.mBottomPriceRelativeLayout.setVisibility(View.VISIBLE);
    }

    private boolean convertDatas(String result) {

        try {

            // A new object is made on each call. After a non-success status or a JSONException it
            // holds only the fields set before that point, and false is returned so it is not shown.
            this.mDetails = new ProductDetails();

            JSONTokener jsonParser = new JSONTokener(result);
            // A reply whose top level isn't a JSON object throws ClassCastException here, which is
            // caught below, so the method returns false.
            JSONObject parent = (JSONObject) jsonParser.nextValue();
            JSONObject statusObject = parent.getJSONObject("result");
            // The status must be a string; it is compared ignoring case, so SUCCESS also passes.
            String status = (String) statusObject.get("status");
            if ("success".equalsIgnoreCase(status)) {
                // Some server keys differ from the bean names: categoryName becomes classify,
                // serviceModality becomes serviceForm, valid becomes validity and serviceProcess
                // becomes serviceFlow. Any missing key throws JSONException.
                JSONObject detailsObject = parent.getJSONObject("productDetails");

                this.mDetails.setPid(detailsObject.getInt("id"));
                this.mDetails.setName(detailsObject.getString("name"));
                // Prices arrive as doubles and are narrowed to float.
                this.mDetails.setPrice((float) detailsObject.getDouble("price"));
                this.mDetails.setMarketPrice((float) detailsObject.getDouble("marketPrice"));
                this.mDetails.setUnit(detailsObject.getString("unit"));
                this.mDetails.setIntro(detailsObject.getString("intro"));

                this.mDetails.setType(detailsObject.getInt("type"));
                this.mDetails.setContent(detailsObject.getString("content"));
                this.mDetails.setAppeal(detailsObject.getString("appeal"));
                this.mDetails.setScoreCount(detailsObject.getInt("scoreCount"));
                this.mDetails.setGoodScore(detailsObject.getInt("goodScore"));
                this.mDetails.setScore3(detailsObject.getInt("score3"));
                this.mDetails.setScore4(detailsObject.getInt("score4"));
                this.mDetails.setScore5(detailsObject.getInt("score5"));
                this.mDetails.setScore6(detailsObject.getInt("score6"));
                this.mDetails.setClassify(detailsObject.getString("categoryName"));
                this.mDetails.setServiceForm(detailsObject.getString("serviceModality"));
                this.mDetails.setValidity(detailsObject.getString("valid"));
                this.mDetails.setServiceStandard(detailsObject.getString("serviceStandard"));

                this.mDetails.setServiceFlow(detailsObject.getString("serviceProcess"));
                return true;
            }

        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void updateLocalDatas() {
    }

    private void initActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is the name from the intent; loaded details never change it.
        toolbar.setTitle(this.mName);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // The toolbar's up arrow closes the screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        this.initDatas();
    }
}
