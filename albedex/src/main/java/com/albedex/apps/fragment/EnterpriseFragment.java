/*
 * The home tab for the enterprise data type (TYPE 1) shows a category grid and a hot-product list.
 * Both are filled first from the local database and then from the server. init sets up the refresh
 * layout, HTTP client, image loader, database and a toolbar search action. It then reads type-1
 * rows from the database, sends the network request, and binds both adapters to the loaded lists.
 * On success, those same list objects are cleared and refilled, each item is saved to or matched
 * in the database by cid or pid, and both adapters are notified. Pulling to refresh repeats only
 * the network step.
 */
package com.albedex.apps.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.ImageLoader;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.activity.ClassifyListsActivity;
import com.albedex.apps.activity.ProductDetailsActivity;
import com.albedex.apps.activity.SearchActivity;
import com.albedex.apps.bean.Classify;
import com.albedex.apps.bean.Product;
import com.albedex.apps.common.BaseFragment;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.NoScrollListView;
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
 * 企业界面
 */
public class EnterpriseFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener{

    //固定常量，主页数据-企业
    public static final int TYPE = 1;

    //刷新
    @ViewInject(R.id.enterprise_srl)
    private SwipyRefreshLayout mSwipyRefreshLayout;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    //gridView，显示企业的产品分类
    @ViewInject(R.id.enterprise_product_classify_gv)
    private GridView mClassifyGridView;
    //ListView
    @ViewInject(R.id.enterprise_hot_lv)
    private NoScrollListView mHotListView;

    //热门数据容器
    private List<Product> mHotDatas = new ArrayList<>();
    //分类数据容器
    private List<Classify> mClassifyDatas = new ArrayList<>();

    //GridView适配器
    private CommonAdapter<Classify> mClassifyAdapter;
    //ListView热门适配器
    private CommonAdapter<Product> mHotListAdapter;

    //请求
    private HttpUtils mHttpUtils;
    //加载图片
    private ImageLoader mImageLoader;
    //数据库
    private DbUtils mDbUtils;

    /**
     * Views are injected before init because initParameter uses the toolbar and refresh layout
     * straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_home_enterprise, container, false);
        ViewUtils.inject(this, v);
        init();
        return v;
    }


    /**
     * 初始化控件
     */
    private void init() {
        //初始化参数，以及添加网络数据
        initParameter();
        //初始化数据
        initDatas();
        //初始化适配器
        initAdapter();
    }

    /**
     * 初始化固定的值
     */
    private void initParameter() {
        //刷新布局的不同样式
        mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        //刷新布局的监听事件
        mSwipyRefreshLayout.setOnRefreshListener(this);
        //获取HttpUtils
        mHttpUtils = new HttpUtils();
        mImageLoader = new ImageLoader(getContext());
        //获取数据库
        mDbUtils = DbUtils.create(context);

        //设置缓存 1分钟刷新
        mHttpUtils.configCurrentHttpCacheExpiry(1000* 60);

        //添加菜单,start
        mToolbar.inflateMenu(R.menu.to_search);
        // The search action opens SearchActivity. Returning false reports the click as not
        // consumed, so the usual menu handling can still run.
        mToolbar.getMenu().findItem(R.id.action_to_search)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = new Intent(context,SearchActivity.class);
                        startActivity(intent);
                        return false;
                    }
                });
        //菜单 end
    }

    /**
     * 初始化本地数据，以及从服务器获取的数据
     */
    private void initDatas() {
        //从本地获取数据
        initLocalDatas();
        //从网络获取数据
        initNetworkDatas();

    }

    /**
     * 从本地获取数据
     */
    private void initLocalDatas() {
        //获取本地数据库的数据，保存集合
        try {
            //根据企业的类型来保存数据，设置查询的WHERE语句 字段type的值为1的，因为type=1是固定的企业数据
            mHotDatas = mDbUtils.findAll(Selector.from(Product.class).where("type", "=", TYPE));
            // Both queries keep only rows with type 1, so rows of other types stored in the same
            // tables are not shown here.
            mClassifyDatas = mDbUtils.findAll(Selector.from(Classify.class).where("type", "=", TYPE));

            //判断本地数据库是否有值
            if (mHotDatas == null){
                // A null result becomes an empty list, because the adapters and the clear() calls
                // in convertDatas need a real list.
                mHotDatas = new ArrayList<>();
            }
            if(mClassifyDatas == null){
                mClassifyDatas = new ArrayList<>();
            }
        } catch (DbException e) {
            // If the first query throws, both lists keep their initial empty values. If the second
            // throws, only the hot list has been loaded.
            e.printStackTrace();
        }

    }

    /**
     * 从网络获取数据源
     */
    private void initNetworkDatas() {
        //从网络获取数据，最新的数据源
        String url = ServiceURL.GET_PRODUCTS + TYPE;

        // TYPE is appended to GET_PRODUCTS, so the request goes to that address followed by "1".
        mHttpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                //转换数据,网络数据为主，当两个数据有相同的时候以网络数据为主
                convertDatas(responseInfo.result);
                //更新本地数据库
                updateLocalDatas();

                //刷新两个适配器
                mClassifyAdapter.notifyDataSetChanged();
                // notifyDataSetChanged is enough here because convertDatas cleared and refilled
                // the same list objects the adapters were built over. The order matters: parse,
                // then save to the database, then redraw.
                mHotListAdapter.notifyDataSetChanged();

                //刷新
                mSwipyRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // The lists keep what was loaded from the database; the spinner stops so a later pull can retry.
                LogUtils.e(msg);
                mSwipyRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 解析网络获取的数据
     *
     */
    private void convertDatas(String result) {
        try {
            // The response must be a JSON object whose "result" object carries "status"; another
            // value or a missing key throws before any list is cleared.
            JSONTokener jsonParser = new JSONTokener(result);
            // 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
            JSONObject parent = (JSONObject) jsonParser.nextValue();

            //获取result-parent
            String status = parent.getJSONObject("result").getString("status");

            //判断是否成功，成功标志，status值为success
            if("success".equalsIgnoreCase(status)){

                // The lists are cleared only after the status is "success". Any other status
                // leaves the database rows on screen. If a later key is missing, the lists stay
                // empty or partly filled.
                mHotDatas.clear();
                mClassifyDatas.clear();

                // Both arrays are fetched before either loop. So if either key is missing, both
                // lists stay cleared and neither is refilled.
                JSONArray categroyArray = parent.getJSONArray("categroyList");
                JSONArray hotProductArray = parent.getJSONArray("hotProductlist");

                //分类获取
                for(int i=0;i<categroyArray.length();i++){
                    Classify classify = new Classify();
                    JSONObject jsonObject = categroyArray.getJSONObject(i);

                    classify.setCid(JSONUtils.getInt(jsonObject, "id"));
                    classify.setName(JSONUtils.getString(jsonObject, "name"));
                    // Tagging each row with TYPE lets the type filter in initLocalDatas find it on
                    // the next launch.
                    classify.setType(TYPE);

                    mClassifyDatas.add(classify);
                }

                //热门推荐获取
                for(int i=0;i<hotProductArray.length();i++){
                    Product product = new Product();
                    JSONObject jsonObject = hotProductArray.getJSONObject(i);

                    product.setPid(JSONUtils.getInt(jsonObject, "id"));
                    // The hot product's display name comes from the "title" key, not "name".
                    product.setName(JSONUtils.getString(jsonObject, "title"));
                    product.setPrice(JSONUtils.getFloat(jsonObject, "price"));
                    product.setUnit(JSONUtils.getString(jsonObject,"unit"));
                    product.setType(TYPE);

                    mHotDatas.add(product);
                }

            }

        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从网络中获取数据源更新本地
     */
    private synchronized void updateLocalDatas() {
        Classify classify = null;
        Classify tempClassify = null;
        Product product = null;
        Product tempProduct = null;
        try {
            // Looks up each category by cid. If none is stored, save inserts it. If one exists,
            // its database id is copied in so saveOrUpdate overwrites that row instead of adding a
            // duplicate; for example, cid 5 stored under id 12 becomes an update of row 12. Rows
            // the server no longer sends are left in the table.
            for(int i=0,count=mClassifyDatas.size();i<count;i++){
                classify = mClassifyDatas.get(i);
                //根据cid查询的第一条数据，来判断该cid是否存在，防止多次的相同cid的出现
                tempClassify = mDbUtils.findFirst(Selector.from(Classify.class).where("cid","=",classify.getCid()));
                if(tempClassify == null){
                    //不存在，则为新的CId，则加入到本地数据库中
                    mDbUtils.save(classify);
                }else{
                    //如果存在则关联后更新
                    classify.setId(tempClassify.getId());
                    mDbUtils.saveOrUpdate(classify);
                }
            }

            // Products follow the same rule, keyed by pid. Each one is inserted if new, or else
            // takes the stored id and updates that row.
            for(int i=0,count=mHotDatas.size();i<count;i++){
                product = mHotDatas.get(i);
                //根据pid查询的第一条数据，来判断该pid是否存在，防止多次的相同pid的出现
                tempProduct = mDbUtils.findFirst(Selector.from(Product.class).where("pid","=",product.getPid()));
                if(tempProduct == null){
                    //不存在，则为新的Pid，则加入到本地数据库中
                    mDbUtils.save(product);
                }else{
                    //如果存在则关联后更新
                    product.setId(tempProduct.getId());
                    mDbUtils.saveOrUpdate(product);
                }
            }
        } catch (DbException e) {
            // An exception stops the remaining saves, but rows written before it stay in the
            // database.
            e.printStackTrace();
        }
    }

    /**
     * 初始化所有的适配器
     */
    private void initAdapter() {
        //热门列表加载
        mHotListAdapter = new CommonAdapter<Product>(context,mHotDatas,R.layout.list_item_hot) {
            @Override
            public void convert(ViewHolder helper, final Product item) {

                helper.setText(R.id.hot_product_name_tv, item.getName());
                // Shows the price, a space, the currency string, a slash and the unit.
                helper.setText(R.id.hot_price_tv, Format.priceFormat(item.getPrice()) + " " + getString(R.string.yuan) + "/" + item.getUnit());
                //加载图片
                mImageLoader.display((ImageView) helper.getView(R.id.hot_product_iv), ServiceURL.FIND_PRODUCT_IMG_BY_PID + item.getPid());

                // Each click opens the details screen with this row's pid and name. It is set
                // again on every convert because row views are reused.
                helper.getView(R.id.hot_ll).setOnClickListener(new NoDoubleClickListener() {

                    @Override
                    public void onNoDoubleClick(View v) {
                        Intent intent = new Intent(EnterpriseFragment.this.context, ProductDetailsActivity.class);
                        intent.putExtra("pid",item.getPid());
                        intent.putExtra("name",item.getName());
                        startActivity(intent);
                    }
                });

            }
        };

        //添加适配器到Hot
        mHotListView.setAdapter(mHotListAdapter);

        //mClassifyGridView
        mClassifyAdapter = new CommonAdapter<Classify>(context,mClassifyDatas,R.layout.gridview_item_classify) {
            @Override
            public void convert(ViewHolder helper, final Classify item) {
                helper.setText(R.id.gridview_text, item.getName());
                // The category image is fetched from FIND_CATEGORY_IMG_BY_ID followed by the cid.
                mImageLoader.display((ImageView) helper.getView(R.id.gridview_icon), ServiceURL.FIND_CATEGORY_IMG_BY_ID + item.getCid());

                helper.getView(R.id.enterprise_mrl).setOnClickListener(new NoDoubleClickListener() {

                    @Override
                    public void onNoDoubleClick(View v) {
                        // The next screen receives the category as "cid" and the data type as
                        // "type" (always 1 here).
                        Intent intent = new Intent(EnterpriseFragment.this.context, ClassifyListsActivity.class);
                        intent.putExtra("cid", item.getCid());
                        intent.putExtra("type", TYPE);
                        startActivity(intent);
                    }
                });
            }
        };

        mClassifyGridView.setAdapter(mClassifyAdapter);


    }


    /**
     * Only the network step runs again. The direction is ignored and the database is not re-read,
     * so the lists change only when a response arrives.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        //实现刷新
        //刷新数据
        initNetworkDatas();
    }

}
