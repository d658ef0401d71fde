/*
 * Shows the signed-in user's vouchers in a pull-to-refresh list. init reads the stored uid, sets
 * up the toolbar and a CommonAdapter bound to mDatas, then calls initData to fetch the vouchers;
 * each pull calls initData again. A reply is a JSON object with "totalCount" and a "result" array.
 * A positive count refills mDatas and shows the list, a zero count shows the no-voucher text, and
 * other cases put an error text into that view. isFristOpen records whether the last load found
 * vouchers, and that decides whether the empty view shows when the next request starts.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import com.albedex.apps.bean.Voucher;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.ui.BadgeView;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@ContentView(R.layout.activity_voucher_lists)
public class VoucherListActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener{

    private static final String TAG="VoucherListActivity";

    @ViewInject(android.R.id.empty)
    LinearLayout mEmptyLinearLayout;
    @ViewInject(R.id.not_voucher_tv)
    TextView mNotVoucherTextView;
    @ViewInject(R.id.voucher_list_srl)
    SwipyRefreshLayout mSwipyRefreshLayout;
    @ViewInject(R.id.voucher_list_lv)
    ListView mListView;

    /**
     * Color passed to every badge background, whatever the voucher status.
     */
    @ResInject(id = R.color.badge_view_success, type = ResType.Color)
    int badgeViewSuccess;
    @ResInject(id = R.color.content, type = ResType.Color)
    int textDisabled;

    /**
     * Backing list handed to mAdapter; initData clears and refills it in place so the adapter
     * keeps the same reference.
     */
    private List<Voucher> mDatas=new ArrayList<Voucher>();
    private HttpUtils mHttpUtils;
    private int mUid;
    private CommonAdapter<Voucher> mAdapter;
    /**
     * True at start and after a load that finds vouchers, false after a load that returns a zero
     * count.
     */
    private boolean isFristOpen=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields must be injected before init, including the ResInject colors that convert uses.
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        initParameter();
        initActionBar();
        // The adapter is set on the list before initData runs, so the first reply can notify it.
        initAdapter();
        initData();
    }

    private void initParameter(){
        mHttpUtils=new HttpUtils();
        // Passes 100 * 60 = 6000 as the cache expiry for requests made through this HttpUtils.
        mHttpUtils.configCurrentHttpCacheExpiry(100 * 60);
        mUid =SharedPrefsUtil.getValue(this,"uid",0);
    }

    /**
     * 请求网络获取代金券信息
     */
    private void initData(){
        // With uid 0 no request is sent, so nothing is loaded or refreshed.
        if(mUid !=0){
            RequestParams params = new RequestParams();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(mUid)));
            // The uid goes as a query parameter built from a single NameValuePair.
            params.addQueryStringParameter(nameValuePairs);
            mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.FIND_MY_VOUCHER, params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    // The empty view stays hidden while the flag is true, and shows during loading
                    // only when the previous load returned zero vouchers.
                    if(isFristOpen){
                        mEmptyLinearLayout.setVisibility(View.GONE);
                    }else {
                        mEmptyLinearLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try{
                        // Clearing first keeps a reply from being appended to old data; because it
                        // happens before parsing, a failed parse leaves mDatas empty.
                        mDatas.clear();
                        JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                        JSONObject object = (JSONObject) jsonParser.nextValue();

                        // get plus a cast: a missing key throws JSONException and a non-Integer
                        // value throws ClassCastException, and the catch below handles both.
                        Integer totalCount=(Integer) object.get("totalCount");
                        if (totalCount!=null && totalCount>0){
                            JSONArray jsonlists=object.getJSONArray("result");
                            // Each element needs id, amount, status, dateUse and dateExpiration;
                            // one missing key sends the whole loop into the catch.
                            for (int i=0;i<jsonlists.length();i++){
                                Voucher voucher=new Voucher();
                                JSONObject json=jsonlists.getJSONObject(i);
                                voucher.setId(json.getInt("id"));
                                voucher.setAmount(json.getDouble("amount"));
                                voucher.setStatus(json.getInt("status"));
                                voucher.setDateUse(json.getString("dateUse"));
                                voucher.setDateExpiration(json.getString("dateExpiration"));
                                mDatas.add(voucher);
                            }
                            mAdapter.notifyDataSetChanged();
                            mEmptyLinearLayout.setVisibility(View.GONE);
                            mNotVoucherTextView.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                            isFristOpen=true;
                        }else if(totalCount==0){
                            mNotVoucherTextView.setVisibility(View.VISIBLE);
                            mEmptyLinearLayout.setVisibility(View.GONE);
                            mListView.setVisibility(View.GONE);
                            isFristOpen=false;
                        }else {
                            // Reached for a negative count; only the message text changes, not
                            // which views are visible.
                            mNotVoucherTextView.setText(getString(R.string.login_http_error));
                        }

                        // Stops the spinner only when it is currently refreshing, e.g. after a
                        // pull.
                        if (mSwipyRefreshLayout.isRefreshing()){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipyRefreshLayout.setRefreshing(false);
                                }
                            });
                        }

                    }catch (JSONException | ClassCastException e){
                        mNotVoucherTextView.setText(getString(R.string.login_http_error));
                    }finally {
                        // The empty view is hidden after every reply, whether or not it parsed.
                        mEmptyLinearLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A network failure shows the error text, hides the empty view and stops the
                    // refresh spinner.
                    mNotVoucherTextView.setText(getString(R.string.login_http_error));
                    mNotVoucherTextView.setVisibility(View.VISIBLE);
                    mEmptyLinearLayout.setVisibility(View.GONE);
                    mSwipyRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * 初始化Adapter
     */
    private void initAdapter(){
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        // convert binds one voucher per row. It sets "NO." plus the id (id 7 gives "NO.7"), the
        // formatted expiration date with a suffix, and the formatted amount followed by the
        // currency and voucher strings.
        mAdapter=new CommonAdapter<Voucher>(this,mDatas,R.layout.list_item_voucher_record) {
            @Override
            public void convert(ViewHolder helper, final Voucher item) {
                helper.setText(R.id.voucher_no_tv,"NO."+item.getId());
                helper.setText(R.id.voucher_date_use_tv, Format.dateFormat(item.getDateExpiration())+" 过期");
                helper.setText(R.id.voucher_price_tv,Format.priceFormat(item.getAmount())+getString(R.string.yuan)+"  "+getString(R.string.voucher));
                // A new BadgeView is created on every bind and attached to the row's status
                // layout, right-aligned with margins 0, 20, 16, 0.
                BadgeView badgeView = new BadgeView(VoucherListActivity.this);
                badgeView.setTargetView(helper.getView(R.id.voucher_status_rl));
                badgeView.setBadgeGravity(Gravity.RIGHT);
                badgeView.setBadgeMargin(0, 20, 16, 0);
                // Statuses 0, 1 and 2 each get their own label on the same background, and a
                // non-empty dateUse replaces the date line with the use date. Any other status
                // sets neither text nor background on the badge.
                switch (item.getStatus()) {
                    case 0:
                        badgeView.setBackground(12, badgeViewSuccess);
                        badgeView.setText("未使用");
                        if(!TextUtils.isEmpty(item.getDateUse())){
                            helper.setText(R.id.voucher_date_use_tv,"使用日期: "+Format.dateFormat(item.getDateUse()));
                        }
                        break;
                    case 1:
                        badgeView.setBackground(12, badgeViewSuccess);
                        badgeView.setText("已使用");
                        if(!TextUtils.isEmpty(item.getDateUse())){
                            helper.setText(R.id.voucher_date_use_tv,"使用日期: "+Format.dateFormat(item.getDateUse()));
                        }
                        break;
                    case 2:
                        badgeView.setBackground(12, badgeViewSuccess);
                        badgeView.setText("已过期");
                        if(!TextUtils.isEmpty(item.getDateUse())){
                            helper.setText(R.id.voucher_date_use_tv,"使用日期: "+Format.dateFormat(item.getDateUse()));
                        }
                        break;
                }
            }
        };
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Every direction reloads the full list; initData clears mDatas first, so there is no
        // paging.
        initData();
    }

    /**
     * 初始化Actionbar
     */
    private void initActionBar(){
        // The layout needs a Toolbar with id toolbar, set as the support action bar before
        // getSupportActionBar is called.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Actionbar左上角菜单点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The up arrow closes the screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            ret=true;
        }else{
            ret=super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
