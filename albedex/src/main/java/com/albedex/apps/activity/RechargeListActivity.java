/*
 * Shows the signed-in user's recharge history, loading it when the screen is created and again on
 * every swipe refresh. Each load GETs the log list for the stored uid, rebuilds mDatas from the
 * JSON "result" array and redraws the list through a CommonAdapter that puts a status badge on
 * each row. mEmptyLinearLayout serves as a loading placeholder, and both response paths hide it.
 * mNotRechargeTextView shows either the no-records text or an error string. isFristOpen remembers
 * whether the last load produced rows, and that decides whether the placeholder appears during the
 * next request.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.bean.OrderInfoBean;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.ui.AnimaUtils;
import com.albedex.apps.common.ui.BadgeView;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 充值列表页
 */
@ContentView(R.layout.activity_recharge_lists)
public class RechargeListActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener {
    private static final String TAG = "RechargeListActivity";
    @ViewInject(R.id.recharge_list_srl)
    SwipyRefreshLayout mSwipyRefreshLayout;
    @ViewInject(R.id.recharge_list_lv)
    ListView mListView;
    @ResInject(id = R.color.badge_view_success, type = ResType.Color)
    int badgeViewSuccess;
    @ResInject(id = R.color.content, type = ResType.Color)
    int textDisabled;
    @ViewInject(android.R.id.empty)
    LinearLayout mEmptyLinearLayout;
    @ViewInject(R.id.not_recharge_tv)
    TextView mNotRechargeTextView;
    private HttpUtils mHttpUtils;
    /**
     * The adapter is built on this list, so each load clears and refills it in place and then
     * calls notifyDataSetChanged, instead of replacing the list.
     */
    private List<OrderInfoBean> mDatas = new ArrayList<OrderInfoBean>();
    private CommonAdapter<OrderInfoBean> mAdapter;
    private int mUid;
    /**
     * Set to true after a load with rows and false after an empty result; it starts false, so the
     * placeholder is visible during the first request.
     */
    private boolean isFristOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        // initAdapter has to run before initData, because the success callback calls
        // mAdapter.notifyDataSetChanged.
        initParameter();
        initActionBar();
        initAdapter();
        initData();
    }

    private void initParameter() {
        mHttpUtils = new HttpUtils();
        // Sets the xUtils HTTP cache expiry for this HttpUtils to 6000.
        mHttpUtils.configCurrentHttpCacheExpiry(6000);
        mUid = SharedPrefsUtil.getValue(this, "uid", 0);
    }

    private void initData() {
        // A uid of 0 is the stored default when no user is signed in; in that case no request is
        // sent and the views are left as they are.
        if (mUid != 0) {
            RequestParams params = new RequestParams();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(mUid)));
            params.addQueryStringParameter(nameValuePairs);
            mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.FIND_RECHARGE_LOG_LIST, params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    // After a load that produced rows, the placeholder stays hidden so the current
                    // list remains visible while refreshing.
                    if (isFristOpen) {
                        mEmptyLinearLayout.setVisibility(View.GONE);
                    } else {
                        mEmptyLinearLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // The list is cleared before parsing, so a refresh replaces the old rows
                        // instead of appending to them.
                        mDatas.clear();
                        JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                        JSONObject parent = (JSONObject) jsonParser.nextValue();
                        // get throws JSONException if "totalCount" is absent, and a non-integer
                        // value such as "3" throws ClassCastException; both are caught below and
                        // shown as the error text.
                        Integer totalCount = (Integer) parent.get("totalCount");

                        // Rows come from the length of the "result" array, not from totalCount;
                        // for example, {"totalCount":2,"result":[{...},{...}]} adds two beans,
                        // fades the list in and sets isFristOpen to true.
                        if (totalCount != null && totalCount > 0) {

                            JSONArray productArray = parent.getJSONArray("result");

                            for (int i = 0; i < productArray.length(); i++) {
                                OrderInfoBean bean = new OrderInfoBean();
                                JSONObject jsonObject = productArray.getJSONObject(i);
                                bean.setOsn(JSONUtils.getString(jsonObject, "osn"));
                                bean.setProductName(JSONUtils.getString(jsonObject, "remarks"));
                                bean.setPrice(JSONUtils.getFloat(jsonObject, "amount"));
                                bean.setDatePayment(JSONUtils.getString(jsonObject, "dateCreate"));
                                bean.setStatus(JSONUtils.getInt(jsonObject, "status"));
                                mDatas.add(bean);
                            }
                            mAdapter.notifyDataSetChanged();
                            mEmptyLinearLayout.setVisibility(View.GONE);
                            mNotRechargeTextView.setVisibility(View.GONE);
                            showListView();
                            isFristOpen = true;
                        } else if (totalCount == 0) {
                            mNotRechargeTextView.setVisibility(View.VISIBLE);
                            mEmptyLinearLayout.setVisibility(View.GONE);
                            mListView.setVisibility(View.GONE);
                            isFristOpen = false;
                        } else {
                            mNotRechargeTextView.setText(getString(R.string.login_http_error));
                        }

                        // The refresh indicator is reset only when a swipe started it; the first
                        // load never sets it.
                        if (mSwipyRefreshLayout.isRefreshing()) {
                            RechargeListActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mSwipyRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    } catch (JSONException | ClassCastException e) {
                        mNotRechargeTextView.setText(getString(R.string.login_http_error));
                    } finally {
                        // The placeholder is hidden whether parsing succeeded or threw.
                        mEmptyLinearLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // On a network failure the error text is made visible and the swipe indicator
                    // is stopped.
                    mNotRechargeTextView.setText(getString(R.string.login_http_error));
                    mNotRechargeTextView.setVisibility(View.VISIBLE);
                    mEmptyLinearLayout.setVisibility(View.GONE);
                    mSwipyRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * 当有数据显示ListView时，启动渐变动画
     */
    private void showListView() {
        // The animation is attached before the list is made visible, so it plays as the list
        // appears.
        mListView.setAnimation(AnimaUtils.getAlphaAnimation(800, 0.0F, 1.0F));
        mListView.setVisibility(View.VISIBLE);
    }

    private void initAdapter() {
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        // Fills each row from its bean; the name comes from the server's "remarks" field and the
        // date from "dateCreate".
        mAdapter = new CommonAdapter<OrderInfoBean>(this, mDatas, R.layout.list_item_recharge_record) {
            @Override
            public void convert(ViewHolder helper, final OrderInfoBean item) {

                helper.setText(R.id.item_recharge_record_name_tv, item.getProductName());
                helper.setText(R.id.item_recharge_record_date_tv, Format.dateFormat(item.getDatePayment()));
                helper.setText(R.id.item_recharge_record_price_tv, Format.priceFormat(item.getPrice()) + " " + getString(R.string.yuan));

                // A new BadgeView is attached to the row layout on every bind.
                BadgeView badgeView = new BadgeView(RechargeListActivity.this);
                badgeView.setTargetView(helper.getView(R.id.item_recharge_record_rl));
                badgeView.setBadgeGravity(Gravity.RIGHT);

                // Status 1 gets the success color and text, and any other value, such as 0, gets
                // the content color and the not-paid text.
                if (item.getStatus() == 1) {
                    badgeView.setBackground(12, badgeViewSuccess);
                    badgeView.setText(getString(R.string.recharge_success));
                } else {
                    badgeView.setBackground(12, textDisabled);
                    badgeView.setText(getString(R.string.not_payment));
                }
            }
        };
        mListView.setAdapter(mAdapter);

    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // A swipe in either direction reloads the whole list, because the direction is ignored.
        initData();
    }

    /**
     * 设置顶部菜单栏
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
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
