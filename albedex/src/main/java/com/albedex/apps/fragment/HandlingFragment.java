package com.albedex.apps.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.activity.AppealActivity;
import com.albedex.apps.activity.ChatActivity;
import com.albedex.apps.activity.UrgeTransActivity;
import com.albedex.apps.bean.OrderInfoBean;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.BadgeView;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.albedex.apps.utils.T;
import com.albedex.apps.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 待处理
 *
 */
public class HandlingFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {

    public static final String TAG = "HandlingFragment";

    @ViewInject(android.R.id.list)
    ListView mListView;

    @ViewInject(android.R.id.empty)
    LinearLayout mEmptyLinearLayout;

    @ViewInject(R.id.handling_loadding_ll)
    LinearLayout mLoaddingLinearLayout;

    @ViewInject(R.id.handling_srl)
    SwipyRefreshLayout mSwipyRefreshLayout;    //刷新

    @ResInject(id = R.color.red, type = ResType.Color)
    int bgColor;

    @ResInject(id = R.color.white, type = ResType.Color)
    int textColor;

    private CommonAdapter<OrderInfoBean> mAdapter;
    private List<OrderInfoBean> mDatas = new ArrayList<>();
    private HttpUtils mHttpUtils;
    private int mUid;
    private int mPage = 1;
    private boolean isBoth;
    private Map<Integer, BadgeView> badgeViewMap = new HashMap<>();
    private OrderFragment mOrderFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_handling, container, false);
        ViewUtils.inject(this, view);
        init();
        return view;
    }

    private void init() {
        initUtils();
        initAdapter();
        refreshListView(mUid, "3", mPage * 8, mPage, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUid = SharedPrefsUtil.getValue(context, "uid", 0);
        refreshListView(mUid, "3", mPage * 8, 1, true);
    }

    private void initUtils() {
        mUid = SharedPrefsUtil.getValue(context, "uid", 0);
        mHttpUtils = new HttpUtils();
        mHttpUtils.configCurrentHttpCacheExpiry(6000L);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof OrderFragment) {
                mOrderFragment = (OrderFragment) fragment;
            }
        }
    }

    /**
     * 点击聊天跳转后消息提示
     *
     * @param content 提示内容
     */
    public void showMessageHint(int odid, String content, long lastMessageTime) {
        for (int i = 0; i < mDatas.size(); i++) {
            OrderInfoBean mBean = mDatas.get(i);
            if (odid == mBean.getOdid()) {
                mDatas.remove(i);
                mBean.setIsShowMessage(true);
                int messgeCount = mBean.getMessgeCount();
                mBean.setMessgeCount(++messgeCount);
                mBean.setLastMessage(content);
                mBean.setLastMessageTime(Tools.getChatTime(lastMessageTime));
                mDatas.add(0, mBean);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initAdapter() {
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        mSwipyRefreshLayout.setOnRefreshListener(this);

        mListView.setEmptyView(mEmptyLinearLayout);
        mAdapter = new CommonAdapter<OrderInfoBean>(context, mDatas, R.layout.list_item_handling) {
            @Override
            public void convert(ViewHolder helper, final OrderInfoBean item) {
                FrameLayout frameLayout = (FrameLayout) helper.getView(R.id.handling_fl);
                // 复用的行先去掉上一个订单的角标
                frameLayout.getOverlay().clear();
                if (item.isShowMessage()) {
                    BadgeView badgeView = badgeViewMap.get(item.getOdid());
                    if (badgeViewMap.get(item.getOdid()) == null) {
                        BadgeView mBadgeView = new BadgeView(context);
                        mBadgeView.setTargetView(frameLayout);
                        mBadgeView.setBadgeCount(item.getMessgeCount());
                        mBadgeView.setTextColor(textColor);
                        mBadgeView.setBackground(12, bgColor);
                        mBadgeView.setBadgeGravity(Gravity.RIGHT);
                        mBadgeView.setBadgeMargin(0, 4, 6, 0);
                        badgeViewMap.put(item.getOdid(), mBadgeView);
                    } else {
                        badgeView.setTargetView(frameLayout);
                        badgeView.setBadgeCount(item.getMessgeCount());
                    }
                }
                helper.setText(R.id.handling_content_tv, Html.fromHtml(item.getLastMessage()).toString());
                helper.setText(R.id.handling_product_name_tv, item.getProductName());
                helper.setText(R.id.handling_time_tv, item.getLastMessageTime());
                helper.getView(R.id.handling_mrl).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("odid", item.getOdid());
                        intent.putExtra("pid", item.getPid());
                        intent.putExtra("name", item.getProductName());
                        intent.putExtra("osn", item.getOsn());
                        startActivity(intent);
                        mOrderFragment.setmPosition(2);
                        removeBadgeView(item);
                    }
                });
                helper.getView(R.id.handling_go_trans_btn).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("odid", item.getOdid());
                        intent.putExtra("pid", item.getPid());
                        intent.putExtra("name", item.getProductName());
                        intent.putExtra("osn", item.getOsn());
                        startActivity(intent);
                        mOrderFragment.setmPosition(2);
                        removeBadgeView(item);
                    }
                });
                helper.getView(R.id.handling_edit_appeal_btn).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        Intent intent = new Intent(context, AppealActivity.class);
                        intent.putExtra("odid", item.getOdid());
                        intent.putExtra("osn", item.getOsn());
                        intent.putExtra("pid", item.getPid());
                        intent.putExtra("type", 1);
                        intent.putExtra("name", item.getProductName());
                        startActivity(intent);
                        mOrderFragment.setmPosition(2);
                    }
                });
                helper.getView(R.id.handling_urge_trans_btn).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        Intent intent = new Intent(context, UrgeTransActivity.class);
                        intent.putExtra("odid", item.getOdid());
                        startActivity(intent);
                        mOrderFragment.setmPosition(2);
                    }
                });
            }
        };
        mListView.setAdapter(mAdapter);

        mEmptyLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshListView(mUid, "3", mPage * 8, 1, true);
            }
        });
    }

    /**
     * 移除及更新消息条目
     *
     * @param orderInfoBean
     */
    private void removeBadgeView(OrderInfoBean orderInfoBean) {
        BadgeView mBadgeView = badgeViewMap.get(orderInfoBean.getOdid());
        if (mBadgeView != null) {
            mBadgeView.setVisibility(View.GONE);
            for (int i = 0; i < mDatas.size(); i++) {
                OrderInfoBean mBean = mDatas.get(i);
                if (orderInfoBean.getOdid() == mBean.getOdid()) {
                    mDatas.remove(i);
                    mBean.setIsShowMessage(false);
                    mBean.setMessgeCount(0);
                    mDatas.add(0, mBean);
                    mAdapter.notifyDataSetChanged();
                    badgeViewMap.remove(orderInfoBean.getOdid());
                }
            }
        }
    }

    /**
     * JSON解析数据
     *
     * @param result
     */
    private void jsonToDatas(String result) {
        try {
            JSONTokener jsonParser = new JSONTokener(result);
            JSONObject parent = (JSONObject) jsonParser.nextValue();
            Integer totalCount = (Integer) parent.get("totalCount");
            if (totalCount != null && totalCount > 0) {
                JSONArray resultArray = parent.getJSONArray("result");
                for (int i = 0; i < resultArray.length(); i++) {
                    OrderInfoBean orderInfoBean = new OrderInfoBean();
                    JSONObject jsonObject = resultArray.getJSONObject(i);
                    orderInfoBean.setPid(JSONUtils.getInt(jsonObject, "pid"));
                    orderInfoBean.setOdid(JSONUtils.getInt(jsonObject, "odid"));
                    orderInfoBean.setProductName(JSONUtils.getString(jsonObject, "productName"));
                    orderInfoBean.setLastMessage(JSONUtils.getString(jsonObject, "lastMessage"));
                    orderInfoBean.setLastMessageTime(Tools.getChatTime(JSONUtils.getString(jsonObject, "lastMessageTime")));
                    mDatas.add(orderInfoBean);
                }
            }
            mAdapter.notifyDataSetChanged();
            if (totalCount > mPage * 8) {
                mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                if (mPage > 1 && isBoth) {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // scroll to the first item of the newly loaded page
                            mListView.smoothScrollBy(30, 200);
                            mListView.smoothScrollToPosition((mPage - 1) * 8);
                        }
                    });
                }
            } else {
                mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            }
            mOrderFragment.updateBadgeView(OrderFragment.BadgeViewCountEnum.HANDLING_BADGEVIEW_COUNT, totalCount);
        } catch (JSONException | ClassCastException e) {
            T.showShort(context, getString(R.string.login_http_error));
        }
    }

    /**
     * 刷新商品列表
     *
     * @param uid
     */
    private void refreshListView(int uid, String status, int pageCount, int page, final boolean isClear) {
        RequestParams params = new RequestParams();
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(uid)));
        nameValuePairs.add(new BasicNameValuePair("status", status));
        nameValuePairs.add(new BasicNameValuePair("pageCount", String.valueOf(pageCount)));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        params.addQueryStringParameter(nameValuePairs);
        mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.FIND_OD_LIST_BY_UID, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (isClear) {
                            mDatas.clear();
                        }
                        jsonToDatas(responseInfo.result);
                        mAdapter.notifyDataSetChanged();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipyRefreshLayout.setRefreshing(false);
                                mLoaddingLinearLayout.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        mSwipyRefreshLayout.setRefreshing(false);
                        mLoaddingLinearLayout.setVisibility(View.GONE);
                        if (!isClear) {
                            mPage--;
                        }
                        T.showShort(context, getString(R.string.login_http_error));
                    }
                });
    }

    /**
     * 刷新控件刷新时触发回调
     *
     * @param direction
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            isBoth = false;
            refreshListView(mUid, "3", mPage * 8, 1, true);
        } else {
            isBoth = true;
            refreshListView(mUid, "3", 8, ++mPage, false);
        }
    }

}
