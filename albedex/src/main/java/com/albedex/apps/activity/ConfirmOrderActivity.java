/*
 * Confirms an order for one product: it loads the product, an optional pricing model and the
 * buyer's details for one product id, shows them, lets the buyer edit four identity fields through
 * input dialogs, and posts the order. Control runs through onCreate, injection and init. init
 * reads the product and user ids, wires the click listeners and fires the load request. The load
 * callback fills the bean fields and calls setTextValue, which sets labels by product type and
 * only then builds the dialogs. The row text views are the shared state: dialogs prefill from them
 * and write back to them, and submitOrder reads them again, with a placeholder string standing for
 * missing values.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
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
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.bean.MUserinfo;
import com.albedex.apps.bean.ModelInfo;
import com.albedex.apps.bean.Product;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 从商品详情页面过来的确认订单
 * 步骤：
 * 1、获取上一个页面传过来的参数
 * 2、在此页面进行网络请求
 * 3、根据返回的product信息确定类型（1：企业，2：个人）
 * 4、根据返回的user信息显示认证信息
 * 5、如果认证信息不全可以通过对话框填写
 * 6、提交订单
 */
@ContentView(R.layout.activity_confirm_order)
public class ConfirmOrderActivity extends BaseActivity {

    @ViewInject(R.id.confirm_order_address_tv)
    private TextView mAddressTextView;
    @ViewInject(R.id.confirm_order_address_title_tv)
    private TextView mAddressTitleTextView;
    /**
     * Each *_mrl ripple row opens the matching input dialog. The *_tv views hold the value that is
     * shown, edited and submitted, and the *_title_tv views get their labels from changeTitle.
     */
    @ViewInject(R.id.confirm_order_address_mrl)
    private MaterialRippleLayout mAddressMaterialRippleLayout;

    @ViewInject(R.id.confirm_order_body_ll)
    private LinearLayout mBodyLinearLayout;
    @ViewInject(R.id.confirm_order_confirm_btn)
    private Button mConfirmButton;

    @ViewInject(R.id.confirm_order_id_card_tv)
    private TextView mIdCardTextView;
    @ViewInject(R.id.confirm_order_id_card_title_tv)
    private TextView mIdCardTitleTextView;
    @ViewInject(R.id.confirm_order_id_card_mrl)
    private MaterialRippleLayout mIdCardMaterialRippleLayout;

    /**
     * The loading and body panels are swapped: loading is shown while the product request runs,
     * and the body is shown only once setTextValue has filled every value.
     */
    @ViewInject(R.id.confirm_order_loading_ll)
    private LinearLayout mLoadingLinearLayout;

    /**
     * Shows the amount to pay: the product price, replaced by the model price when a model is
     * present.
     */
    @ViewInject(R.id.confirm_order_order_price_tv)
    private TextView mOrderPriceTextView;

    @ViewInject(R.id.confirm_order_price_tv)
    private TextView mPriceTextView;

    @ViewInject(R.id.confirm_order_product_name_tv)
    private TextView mProductNameTextView;

    /**
     * Set only when a model is present, to the model's current price; otherwise it keeps whatever
     * the layout gives it.
     */
    @ViewInject(R.id.confirm_order_sell_price_tv)
    private TextView mSellPriceTextView;

    @ViewInject(R.id.confirm_order_telephone_tv)
    private TextView mTelephoneTextView;
    @ViewInject(R.id.confirm_order_telephone_title_tv)
    private TextView mTelephoneTitleTextView;
    @ViewInject(R.id.confirm_order_telephone_mrl)
    private MaterialRippleLayout mTelephoneMaterialRippleLayout;

    @ViewInject(R.id.confirm_order_true_name_tv)
    private TextView mTrueNameTextView;
    @ViewInject(R.id.confirm_order_true_name_titile_tv)
    private TextView mTrueNameTitleTextView;
    @ViewInject(R.id.confirm_order_true_name_mrl)
    private MaterialRippleLayout mTrueNameMaterialRippleLayout;

    /**
     * Shared by the load and submit requests and configured once in initParameter.
     */
    private HttpUtils mHttpUtils;
    /**
     * 模式信息
     */
    private ModelInfo mModelInfo;
    /**
     * 商品信息
     */
    private Product mProduct;
    /**
     * 用户信息
     */
    private MUserinfo mUserinfo;

    /**
     * Progress dialog for submits, created on the first request and reused for later ones.
     */
    private MaterialDialog mSubmitDialog;
    /**
     * 地址标题
     */
    private String mAddressTitle;
    /**
     * The four input dialogs are created only in initDialog, after data loads; the row click
     * listeners call show on them.
     */
    private MaterialDialog mAddressDialog;
    /**
     * 身份证标题
     */
    private String mIdCardTitle;
    private MaterialDialog mIdCardDialog;
    /**
     * 电话标题
     */
    private String mPhoneTitle;
    private MaterialDialog mTelephoneDialog;
    /**
     * 姓名标题
     */
    private String mTrueNameTitle;
    private MaterialDialog mTrueNameDialog;


    /**
     * Product id from the launching intent, 0 when the extra is absent; it is appended to the load
     * URL.
     */
    private int mPid;

    /**
     * Logged-in user id from shared preferences, 0 if none is stored; it is sent with both
     * requests.
     */
    private int mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede init: it applies the content view and fills the injected view fields that
        // every later step dereferences.
        ViewUtils.inject(this);

        // init runs parameters, toolbar, listeners, then the load request; parameters must come
        // first because the request uses mPid, mUid and mHttpUtils.
        init();


    }

    /**
     * 初始化
     */
    @Override
    public void init() {

        // 初始化参数
        initParameter();

        // 初始化actionbar
        initActionBar();

        // 初始化监听器
        initListener();

        // 初始化数据
        initDatas();

    }

    /**
     * 初始化参数
     */
    private void initParameter() {
        // 商品id
        mPid = getIntent().getIntExtra("pid", 0);

        mUid = SharedPrefsUtil.getValue(this, "uid", 0);

        mHttpUtils = new HttpUtils();
        // Sets the response cache expiry of this instance to 100 * 60 = 6000, in the library's own
        // unit.
        mHttpUtils.configCurrentHttpCacheExpiry(100 * 60);
    }

    /**
     * 初始化监听器
     */
    private void initListener() {

        // 真实姓名
        mTrueNameMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // mTrueNameDialog is assigned only in initDialog, reached from setTextValue, which
                // is also what makes the body holding these rows visible.
                mTrueNameDialog.show();
            }
        });

        // 身份证
        mIdCardMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                mIdCardDialog.show();
            }
        });

        // 地址
        mAddressMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                mAddressDialog.show();
            }
        });

        // 电话
        mTelephoneMaterialRippleLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                mTelephoneDialog.show();
            }
        });

        // 确认按钮
        mConfirmButton.setOnClickListener(new NoDoubleClickListener() {
            // submitOrder reads mProduct, which is set only after a successful load.
            @Override
            public void onNoDoubleClick(View v) {
                // 开始下单
                submitOrder();
            }
        });
    }

    /**
     * 根据不同的商品类型进行不同的提示文字设置
     */
    private void changeTitle(int type) {
        // type comes from the product's "type" field, 0 when missing; for example, 1 gives the
        // enterprise labels and 2 the personal ones.
        switch (type) {
            case 1:// 企业
                mTrueNameTitle = getString(R.string.enterprise_name);
                mIdCardTitle = getString(R.string.business_license_no);
                mAddressTitle = getString(R.string.enterprise_address);
                mPhoneTitle = getString(R.string.contacts_phone);

                break;
            case 2:// 个人
                mTrueNameTitle = getString(R.string.real_name);
                mIdCardTitle = getString(R.string.identity_card);
                mAddressTitle = getString(R.string.home_address);
                mPhoneTitle = getString(R.string.contact_number);
                break;

            // Any other type, including 0, leaves the four titles as they were, which is null
            // before any earlier call.
            default:
                break;
        }
        // The labels are applied on every path, so the row titles and the dialog titles built
        // afterwards match.
        mTrueNameTitleTextView.setText(mTrueNameTitle);
        mIdCardTitleTextView.setText(mIdCardTitle);
        mAddressTitleTextView.setText(mAddressTitle);
        mTelephoneTitleTextView.setText(mPhoneTitle);
    }

    /**
     * 将显示中的 "未填写" 转换成dialog中的值
     */
    private String dialogValueConvert(String value) {
        // Example: a user object without "address" stores the not_input string, which shows in the
        // row; here it becomes "", so the dialog opens empty and submitOrder sends an empty
        // party_addr instead of the placeholder text.
        if (getString(R.string.not_input).equals(value)) {
            return "";
        }
        // Any other text, including real user input, passes through unchanged.
        return value;
    }

    /**
     * 初始化对话框
     */
    private void initDialog() {

        // The current row values are captured once, when the dialogs are built, to serve as both
        // hint and prefill.
        String tTrueName = mTrueNameTextView.getText().toString();
        String tIdCard = mIdCardTextView.getText().toString();
        String tAddress = mAddressTextView.getText().toString();
        String tTelephone = mTelephoneTextView.getText().toString();


        // 姓名
        mTrueNameDialog = new MaterialDialog.Builder(this)
                .title(mTrueNameTitle)
                .titleColorRes(R.color.title)
                .inputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                                | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .input(dialogValueConvert(tTrueName),
                        dialogValueConvert(tTrueName),
                        false, new MaterialDialog.InputCallback() {
                            // With allowEmptyInput set to false, MaterialDialogs keeps the
                            // positive button disabled on empty input, so this callback only
                            // writes non-empty text back to the row.
                            @Override
                            public void onInput(MaterialDialog dialog,
                                                CharSequence input) {
                                // The text view is the only storage for the edited value;
                                // submitOrder reads it back from here.
                                mTrueNameTextView.setText(input.toString());
                            }
                        }).build();

        // 身份证
        mIdCardDialog = new MaterialDialog.Builder(this)
                .title(mIdCardTitle)
                .titleColorRes(R.color.title)
                .inputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                                | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .input(dialogValueConvert(tIdCard),
                        dialogValueConvert(tIdCard), false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog,
                                                CharSequence input) {
                                mIdCardTextView.setText(input.toString());
                            }
                        }).build();

        // 地址
        mAddressDialog = new MaterialDialog.Builder(this)
                .title(mAddressTitle)
                .titleColorRes(R.color.title)
                .inputType(
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                                | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .input(dialogValueConvert(tAddress),
                        dialogValueConvert(tAddress), false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog,
                                                CharSequence input) {
                                mAddressTextView.setText(input.toString());
                            }
                        }).build();

        // 电话
        mTelephoneDialog = new MaterialDialog.Builder(this)
                .title(mPhoneTitle)
                .titleColorRes(R.color.title)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .inputMaxLength(11)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .input(dialogValueConvert(tTelephone), dialogValueConvert(tTelephone),
                        false, new MaterialDialog.InputCallback() {
                            // The number typed here, with inputMaxLength(11) applied, replaces the
                            // telephone row text.
                            @Override
                            public void onInput(MaterialDialog dialog,
                                                CharSequence input) {
                                mTelephoneTextView.setText(input.toString());
                            }
                        }).build();
    }

    /**
     * 设置显示值
     */
    private void setTextValue() {
        // 商品名称
        mProductNameTextView.setText(mProduct.getName());
        // 商品单价
        mPriceTextView.setText(Format.priceFormat(mProduct.getPrice()) + getString(R.string.yuan) + "/" + mProduct.getUnit());
        // 实付费用
        mOrderPriceTextView.setText(Format.priceFormat(mProduct.getPrice()) + getString(R.string.yuan));
        // 真实姓名

        mTrueNameTextView.setText(mUserinfo.getRealname());
        // 身份证
        mIdCardTextView.setText(mUserinfo.getIdCard());
        // 地址
        mAddressTextView.setText(mUserinfo.getAddress());
        // 电话
        mTelephoneTextView.setText(mUserinfo.getPhone());

        // With a model, the pay amount switches to the model price and the sell line shows the
        // model's current price. For example, product 100, model price 80 and curPrice 90 show 80
        // to pay and 90 as sell, while the unit-price line above still shows the product price
        // followed by the currency string, "/" and the unit.
        if (mModelInfo != null) {
            // 如果有模式信息，则显示模式的价格
            // 实付费用
            mOrderPriceTextView.setText(Format.priceFormat(mModelInfo.getPrice()) + getString(R.string.yuan));
            // 模式当前价格
            mSellPriceTextView.setText(getString(R.string.sell) + Format.priceFormat(mModelInfo.getCurPrice()) + getString(R.string.yuan));
        }

        // 商品类型，设置对应的标题
        changeTitle(mProduct.getType());
        // 初始化对话框
        initDialog();


        // 显示正文
        mLoadingLinearLayout.setVisibility(View.GONE);
        // The body is revealed last, after changeTitle has set the titles that initDialog needs
        // and the dialogs exist, which keeps the rows hidden until their dialogs are built.
        mBodyLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 提交订单数据
     */
    private void submitOrder() {

        // All order fields go as query-string parameters on a POST to this endpoint.
        final String url = ServiceURL.APP_SAVE_SINGLE;

        RequestParams params = new RequestParams();
        // uid
        params.addQueryStringParameter("uid", String.valueOf(mUid));
        // 商品ID
        params.addQueryStringParameter("pid", String.valueOf(mProduct.getPid()));
        // 商品类型
        params.addQueryStringParameter("type", String.valueOf(mProduct.getType()));
        // 真实姓名
        params.addQueryStringParameter("party_name",
                dialogValueConvert(mTrueNameTextView.getText().toString()));
        // 地址
        params.addQueryStringParameter("party_addr", dialogValueConvert(mAddressTextView.getText().toString()));
        // 身份证
        params.addQueryStringParameter("party_card", dialogValueConvert(mIdCardTextView.getText().toString()));
        // 电话
        params.addQueryStringParameter("party_telephone", dialogValueConvert(mTelephoneTextView.getText().toString()));

        // productAmount is always the product price; pModelAmount and payAmount below depend on
        // whether a model was loaded.
        params.addQueryStringParameter("productAmount", String.valueOf(mProduct.getPrice()));
        params.addQueryStringParameter("transcode", "transcode");
        // 如果存在模式信息，则需要传递
        if (mModelInfo != null) {
            // Example with product 100, model price 80 and curPrice 90: productAmount is 100,
            // pModelAmount 90 and payAmount 80, matching the amounts shown on screen.
            params.addQueryStringParameter("pModelAmount", String.valueOf(mModelInfo.getCurPrice()));
            params.addQueryStringParameter("payAmount", String.valueOf(mModelInfo.getPrice()));
        } else {
            // Without a model, pModelAmount is "0" and payAmount equals productAmount.
            params.addQueryStringParameter("pModelAmount", "0");
            params.addQueryStringParameter("payAmount", String.valueOf(mProduct.getPrice()));
        }

        mHttpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                // Built once and reused for later submits; touching outside it does not cancel it.
                if (mSubmitDialog == null) {
                    mSubmitDialog = new MaterialDialog.Builder(ConfirmOrderActivity.this)
                            .content(R.string.confirm_order_process)
                            .progress(true, 0)
                            .progressIndeterminateStyle(false).build();
                    mSubmitDialog.setCanceledOnTouchOutside(false);
                }

                mSubmitDialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String jsonString = responseInfo.result;
                try {
                    JSONTokener jsonParser = new JSONTokener(jsonString);
                    // A top-level value that is not an object raises ClassCastException, which is
                    // caught below like malformed JSON.
                    JSONObject parent = (JSONObject) jsonParser.nextValue();

                    // A missing "result" key throws JSONException and ends in the generic error
                    // toast.
                    JSONObject resultObject = parent.getJSONObject("result");
                    if (resultObject != null) {
                        String status = resultObject.getString("status");

                        if ("success".equals(status)) {
                            // 成功,进行下一步的操作
                            Intent intent = new Intent(ConfirmOrderActivity.this, PaymentActivity.class);
                            String osn = "";
                            // The order number is read from the top level, next to "result";
                            // isNull covers both a missing key and JSON null, leaving "".
                            if (!parent.isNull("osn")) {
                                osn = parent.getString("osn");
                            }
                            // 订单号
                            intent.putExtra("osn", osn);
                            // 商品id
                            intent.putExtra("pid", mProduct.getPid());
                            // The payment screen receives the order number and product id; this
                            // screen then finishes, so back navigation does not return to the
                            // submitted form.
                            startActivity(intent);

                            mSubmitDialog.dismiss();
                            finish();
                        } else {
                            mSubmitDialog.dismiss();
                            // The server's "desc" text is shown as the failure reason; a missing
                            // "desc" throws and falls through to the catch.
                            T.showShort(ConfirmOrderActivity.this, resultObject.getString("desc"));
                        }
                    }

                } catch (JSONException | ClassCastException e) {
                    e.printStackTrace();
                    mSubmitDialog.dismiss();
                    T.showShort(ConfirmOrderActivity.this, getString(R.string.login_http_error));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On a transport failure the progress dialog is closed, and the form stays as it
                // was so the user can submit again.
                mSubmitDialog.dismiss();
                T.showShort(ConfirmOrderActivity.this, getString(R.string.login_http_error));
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initDatas() {

        RequestParams params = new RequestParams();
        // uid
        params.addQueryStringParameter("uid", String.valueOf(mUid));

        // The product id is appended to the URL path, so pid 42 gives APP_PRODUCT_BUY followed by
        // 42; uid travels as a query parameter.
        mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.APP_PRODUCT_BUY + mPid, params
                , new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Shows the loading panel and hides the body while the request runs.
                        mLoadingLinearLayout.setVisibility(View.VISIBLE);
                        mBodyLinearLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String jsonString = responseInfo.result;

                        try {
                            JSONTokener jsonParser = new JSONTokener(jsonString);
                            //"{}"大括号内的是一个对象
                            JSONObject parent = (JSONObject) jsonParser.nextValue();
                            JSONObject resultObject = parent.getJSONObject("result");
                            // The product, pModelInfo and user keys must all be present as
                            // objects; a missing one throws JSONException in getJSONObject and
                            // skips the rest of the parsing.
                            if (resultObject != null) {
                                String status = (String) resultObject.get("status");
                                // 数据加载成功
                                if ("success".equalsIgnoreCase(status)) {
                                    // 商品信息
                                    JSONObject productObject = parent.getJSONObject("product");
                                    // 商品模式信息
                                    JSONObject modelInfoObject = parent.getJSONObject("pModelInfo");
                                    // 用户信息
                                    JSONObject userObject = parent.getJSONObject("user");

                                    // An empty product object leaves mProduct unset, which leads
                                    // to the error toast below.
                                    if (productObject != null && productObject.length() > 0) {
                                        // 获取商品相关信息
                                        mProduct = new Product();
                                        // Missing or null numeric fields default to 0 and strings
                                        // to ""; the price is read as a double and narrowed to
                                        // float.
                                        mProduct.setPid(!productObject.isNull("id") ? productObject.getInt("id") : 0);
                                        mProduct.setType(!productObject.isNull("type") ? productObject.getInt("type") : 0);
                                        mProduct.setName(!productObject.isNull("title") ? productObject.getString("title") : "");
                                        mProduct.setPrice(!productObject.isNull("price") ? (float) productObject.getDouble("price") : 0.00f);
                                        mProduct.setUnit(!productObject.isNull("unit") ? productObject.getString("unit") : "");
                                    }
                                    // An empty pModelInfo leaves mModelInfo null, so both the
                                    // display and the submit fall back to the product price.
                                    if (modelInfoObject != null && modelInfoObject.length() > 0) {
                                        // 获取商品模式信息
                                        mModelInfo = new ModelInfo();
                                        mModelInfo.setId(!modelInfoObject.isNull("id") ? modelInfoObject.getInt("id") : 0);
                                        mModelInfo.setCurPrice(!modelInfoObject.isNull("curPrice") ? (float) modelInfoObject.getDouble("curPrice") : 0.00f);
                                        mModelInfo.setDescribion(!modelInfoObject.isNull("describion") ? modelInfoObject.getString("describion") : "");
                                        mModelInfo.setPrice(!modelInfoObject.isNull("price") ? (float) modelInfoObject.getDouble("price") : 0.00f);
                                    }
                                    if (userObject != null && userObject.length() > 0) {
                                        // 获取用户信息
                                        mUserinfo = new MUserinfo();
                                        mUserinfo.setId(!userObject.isNull("id") ? userObject.getInt("id") : 0);
                                        // Missing user fields default to the not_input placeholder
                                        // so the rows show it; dialogValueConvert maps it back to
                                        // "" on edit and submit.
                                        mUserinfo.setPhone(!userObject.isNull("telephone") ? userObject.getString("telephone") : getString(R.string.not_input));
                                        mUserinfo.setAccount(!userObject.isNull("account") ? userObject.getString("account") : getString(R.string.not_input));
                                        mUserinfo.setIdCard(!userObject.isNull("idCard") ? userObject.getString("idCard") : getString(R.string.not_input));
                                        mUserinfo.setAddress(!userObject.isNull("address") ? userObject.getString("address") : getString(R.string.not_input));
                                        mUserinfo.setRealname(!userObject.isNull("trueName") ? userObject.getString("trueName") : getString(R.string.not_input));
                                    }

                                }
                            }

                            // The form needs both product and user to be shown; the model is
                            // optional.
                            if (mProduct != null && mUserinfo != null) {
                                setTextValue();
                            } else {
                                // Hides the loading panel without showing the body, so the error
                                // toast is the only feedback.
                                mLoadingLinearLayout.setVisibility(View.GONE);
                                T.showShort(ConfirmOrderActivity.this, getString(R.string.login_http_error));
                            }
                        } catch (JSONException | ClassCastException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Logs the library's message and hides the loading panel; the body stays
                        // hidden from onStart.
                        LogUtils.e(msg);
                        mLoadingLinearLayout.setVisibility(View.GONE);
                        T.showShort(ConfirmOrderActivity.this, getString(R.string.login_http_error));
                    }


                });
    }

    private void initActionBar() {
        // The layout's toolbar becomes the support action bar; enabling home-as-up shows the arrow
        // whose clicks arrive as android.R.id.home below.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The up arrow closes this screen; every other item goes to the superclass handler.
        switch (item.getItemId()) {
            //点击了返回按钮
            case android.R.id.home:
                // 关闭当前页面
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }


}
