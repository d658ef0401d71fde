/*
 * Shows the products of one category, chosen by the "cid" argument, in a pull-to-refresh list.
 * When the view is created, it injects views, sets up the HTTP client and refresh listener, sends
 * an asynchronous GET, and binds an adapter to the still-empty list. A successful response is
 * parsed into a new product list, and the adapter is rebuilt over it on the UI thread. Each pull
 * sends the request again. Tapping a row opens a details screen with that product's id and name.
 */
package com.albedex.apps.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.ImageLoader;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.activity.ProductDetailsActivity;
import com.albedex.apps.bean.Product;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 企业的分类的子菜单布局
 */
public class ClassifyListsFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {

    //cid
    private int mCid;
    //下拉刷新布局
    @ViewInject(R.id.classify_list_srl)
    SwipyRefreshLayout mSwipyRefreshLayout;
    //ListView
    @ViewInject(R.id.classify_list_lv)
    ListView mListView;
    //扩展显示LinearLayout
    @ViewInject(android.R.id.empty)
    LinearLayout mEmptyLinearLayout;
    //数据容器
    private List<Product> mDatas = new ArrayList<>();
    //适配器
    private CommonAdapter<Product> mAdapter;
    //请求
    private HttpUtils mHttpUtils;
    //加载图片
    private ImageLoader mImageLoader;
    //是否第一次打开
    private boolean isFristOpen;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_classify_list, container, false);
        // init touches the @ViewInject fields, so injection must come first; otherwise those
        // fields are still null.
        ViewUtils.inject(this, v);
        // init sends the request first and only then binds the adapter, so the list starts out
        // showing an empty data set.
        init();
        return v;
    }

    private void init() {
        //初始化参数
        initParameters();
        //初始化数据
        initDatas();
        //初始化适配器
        initAdapter();
    }

    /**
     * Reads the category from the arguments, defaulting to 0 when "cid" is absent. The image
     * loader and refresh listener are set up here because initDatas and initAdapter use them.
     */
    private void initParameters() {
        //从Activity中获取上一个Activity的值
        mCid = getArguments().getInt("cid", 0);
        //获取HttpUtils
        mHttpUtils = new HttpUtils();
        mImageLoader = new ImageLoader(context);

        //设置缓存 1分钟刷新
        mHttpUtils.configCurrentHttpCacheExpiry(1000* 60);
        //刷新布局的不同样式
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        //刷新布局的监听事件
        mSwipyRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // The category goes out as a query parameter, so cid 7 is sent as cid=7 on
        // GET_PRODUCT_BY_CATEGORY_ID.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("cid", String.valueOf(mCid));

        mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.GET_PRODUCT_BY_CATEGORY_ID, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                // isFristOpen stays false until the first success. So the empty layout is visible
                // during the first load and hidden on later refreshes.
                if (isFristOpen){
                    mEmptyLinearLayout.setVisibility(View.GONE);
                }else {
                    mEmptyLinearLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // convertDatas assigns a new list object to mDatas. The adapter built earlier
                // still refers to the previous list.
                convertDatas(responseInfo.result);
                updateLocalDatas();

                // View changes are posted to the UI thread so the list, spinner and empty layout
                // are touched only there.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //刷新适配器
                        mAdapter.notifyDataSetChanged();
                        // Builds a fresh adapter over the list now held in mDatas and sets it on
                        // the ListView. Without this, the rows would keep showing the list the old
                        // adapter was created with.
                        initAdapter();
                        //是否刷新
                        mSwipyRefreshLayout.setRefreshing(false);
                        //布局显示
                        mEmptyLinearLayout.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);

                        // After the first success, later onStart calls hide the empty layout
                        // instead of showing it.
                        isFristOpen = true;
                    }
                });
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Failures are only logged; the list keeps its previous contents and the spinner stops.
                Log.d("TAG", msg);
                // On a failed first load the empty layout stays visible, because only onSuccess
                // hides it.
                mSwipyRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * 处理网络获取的数据
     */
    private void convertDatas(String result) {

        try {
            // Parsing starts from a new list. If it fails partway, for example when the third
            // array entry is not an object, the first two products are kept and the rest are
            // dropped.
            mDatas = new ArrayList<>();

            // The response must be a JSON object at the top level; any other value fails the cast
            // and leaves the list empty.
            JSONTokener jsonParser = new JSONTokener(result);
            // 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
            JSONObject parent = (JSONObject) jsonParser.nextValue();

            // A missing "totalCount" throws here, which leaves the list empty. A value of 0 or
            // below skips "result" entirely.
            int totalCount = parent.getInt("totalCount");

            if (totalCount > 0){
                JSONArray productArray = parent.getJSONArray("result");

                // The array length, not totalCount, bounds the loop, so totalCount 10 with 3
                // entries yields 3 products.
                for (int i = 0;i< productArray.length(); i++){
                    Product product = new Product();
                    JSONObject jsonObject = productArray.getJSONObject(i);

                    product.setPid(JSONUtils.getInt(jsonObject, "id"));
                    product.setName(JSONUtils.getString(jsonObject, "name"));
                    product.setPrice(JSONUtils.getFloat(jsonObject, "price"));
                    product.setUnit(JSONUtils.getString(jsonObject, "unit"));
                    product.setIntro(JSONUtils.getString(jsonObject, "intro"));
                    //定义值
                    product.setMarketPrice(JSONUtils.getFloat(jsonObject, "marketPrice"));

                    mDatas.add(product);
                }
            }


        }catch (JSONException | ClassCastException e) {
            // The error is only printed. The caller still goes on to rebuild the adapter with
            // whatever was parsed.
            e.printStackTrace();
        }
    }

    /**
     * 从网络中获取数据源更新本地
     */
    private void updateLocalDatas() {
    }

    /**
     * 初始化所有适配器
     */
    private void initAdapter() {


        // convert runs for each row shown, whether the view is new or recycled, so every text,
        // image and listener is set again each time.
        mAdapter = new CommonAdapter<Product>(context, mDatas, R.layout.list_item_classify) {
            @Override
            public void convert(ViewHolder helper, final Product item) {
                helper.setText(R.id.classify_product_name_tv, item.getName());
                helper.setText(R.id.classify_introduction_tv, item.getIntro());
                // Builds price, a space, the currency string, a slash and the unit; the
                // market-price line below has the same shape with a label in front.
                helper.setText(R.id.classify_price_tv,
                        Format.priceFormat(item.getPrice()) + " " + getString(R.string.yuan) + "/" + item.getUnit());
                helper.setText(R.id.classify_market_price_tv,
                        getString(R.string.market_price) + Format.priceFormat(item.getMarketPrice()) + " " + getString(R.string.yuan) + "/" + item.getUnit());
                //加载图片
                mImageLoader.display((ImageView)helper.getView(R.id.classify_iv), ServiceURL.FIND_PRODUCT_IMG_BY_PID + item.getPid());

                // The market price is drawn with a line through it to set it apart from the
                // current price.
                TextView marketPriceTextView = (TextView) helper.getView(R.id.classify_market_price_tv);
                //设置中划线
                marketPriceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                //获得MRL的Layout
                MaterialRippleLayout useItemLayout = (MaterialRippleLayout) helper.getView(R.id.classify_mrl);
                //添加事件，传入值，然后跳转Activity
                useItemLayout.setOnClickListener(new NoDoubleClickListener() {
                    // item is final, so each listener opens the product bound to that row at the
                    // time convert ran.
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The details screen receives the product id as "pid" and its name as
                        // "name".
                        Intent intent = new Intent(ClassifyListsFragment.this.context,ProductDetailsActivity.class);
                        intent.putExtra("pid",item.getPid());
                        intent.putExtra("name",item.getName());
                        startActivity(intent);
                    }
                });
            }
        };

        //添加适配器
        mListView.setAdapter(mAdapter);

    }

    //刷新监听事件
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The direction is ignored, so a pull from either edge reloads the whole category from the
        // first request.
        initDatas();
    }


}
