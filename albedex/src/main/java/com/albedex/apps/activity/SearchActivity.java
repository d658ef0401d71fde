/*
 * Runs a product search screen: text typed into the search field fetches title suggestions into a
 * drop-down list, and a search (from the button, the keyboard's search key or a tapped suggestion)
 * fetches full product records into a result list. Both requests go through one shared HttpUtils
 * instance and parse the same JSON shape, a top-level "productList" array. Each response is
 * written into a list owned by an adapter, and the adapter is then notified. Four layouts
 * (suggestions, results, no results, loading) are switched by visibility so that at most one of
 * results, no-results or loading is shown after a search.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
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
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.bean.Product;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.listener.NoDoubleClickListener;
import com.albedex.apps.common.ui.layout.MaterialRippleLayout;
import com.albedex.apps.utils.Format;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.T;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 搜索页面
 */
@ContentView(R.layout.activity_search)
public class SearchActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar                         mToolbar;
    @ViewInject(R.id.search_met)
    private MaterialEditText                mSearchEditText;
    @ViewInject(R.id.search_btn)
    private ImageView                       mSearchImageView;
    @ViewInject(R.id.search_keyword_ll)
    private LinearLayout                    mKeywordLinearLayout;
    @ViewInject(R.id.search_keyword_list_lv)
    private ListView                        mKeywordListView;
    @ViewInject(R.id.search_result_list_lv)
    private ListView                        mResultListView;
    @ViewInject(R.id.search_result_ll)
    private LinearLayout                    mResultLinearLayout;
    @ViewInject(R.id.search_not_result_ll)
    private LinearLayout                    mNotResultLinearLayout;
    @ViewInject(R.id.search_loading_ll)
    private LinearLayout mLoadingLinearLayout;

    // Adapter
    private CommonAdapter<Product>  mResultAdapter;
    /**
     * Backed by mKeywordDatas, so the suggestion list is refreshed by editing that list in place
     * and calling notifyDataSetChanged.
     */
    private BaseAdapter             mKeywordAdapter;

    // XUtils
    private HttpUtils               mHttpUtils;
    /**
     * Used only inside the result adapter's convert, so it must exist before the first row is
     * drawn; initActionBar creates it before initAdapter runs.
     */
    private ImageLoader             mImageLoader;

    // 数据
    private List<Product>           mResultDatas = new ArrayList<>();
    /**
     * Both data lists are handed to their adapters once and only cleared and refilled afterwards;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<String>            mKeywordDatas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void init() {
        // Order matters: initActionBar creates mHttpUtils and mImageLoader, which the listeners
        // and adapter rows use later.
        initActionBar();
        initListener();
        initAdapter();
    }

    /**
     * 初始化网络、图片加载及ActionBar
     */
    private void initActionBar() {
        // The 60-second cache expiry set below applies to every request sent through this
        // instance, suggestions and searches alike, so repeating the same query within a minute
        // may be answered from cache.
        mHttpUtils = new HttpUtils();
        mImageLoader = new ImageLoader(this);
        mHttpUtils.configCurrentHttpCacheExpiry(1000 * 60);//设置缓存时间1min
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setTitle("");

        mSearchEditText.setHintTextColor(getResources().getColor(R.color.white));
        mSearchEditText.setTextColor(getResources().getColor(R.color.white));
        // Makes the keyboard show a search key, which the editor-action listener in initListener
        // checks for.
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void initListener() {
        mSearchImageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Trimmed, so input of only spaces counts as empty and sends no request.
                String keyword = mSearchEditText.getText().toString().trim();
                if(TextUtils.isEmpty(keyword)) {
                    return;
                }
                // 搜索
                search(keyword);
            }
        });
        // 点击软键盘 搜索 实现搜索功能
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Every action id returns true, so the event is always consumed; a search key
                // press with empty text returns without a request and the field keeps its state.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = mSearchEditText.getText().toString().trim();
                    if(TextUtils.isEmpty(keyword)) {
                        return true;
                    }
                    // 搜索
                    search(keyword);
                    return true;
                }
                return true;
            }
        });
        // 文本改变监听事件
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every edit, so each keystroke with non-blank text sends its own
                // suggestion request; clearing the text hides the suggestion panel without a
                // request.
                String keyword = editable.toString().trim();
                // 文本改变，控件的数据显示
                if(!TextUtils.isEmpty(keyword)) {
                    textChangedToSearch(keyword);
                }else{
                    mKeywordLinearLayout.setVisibility(View.GONE);
                }
            }
        });

        // 点击关键词
        mKeywordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String keyword = (String) adapterView.getItemAtPosition(position);
                // setText fires the TextWatcher, which sends another suggestion request; because
                // the chosen title now equals the field text, that response hides the panel again
                // when its titles contain the chosen one.
                mSearchEditText.setText(keyword);
                mKeywordLinearLayout.setVisibility(View.GONE);
                editTextSelect(mSearchEditText);
                // The panel is hidden here and again inside search, before the results request
                // starts.
                search(keyword);
            }
        });
        // 触摸结果列表时隐藏关键词列表
        mResultListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mKeywordLinearLayout.setVisibility(View.GONE);
                // Returning false lets the list still scroll and handle row clicks after the panel
                // is hidden.
                return false;
            }
        });
    }

    /**
     * Adapter
     */
    private void initAdapter() {
        // Rows use the list_item_classify layout; each Product from mResultDatas is bound by
        // convert as the row is drawn.
        mResultAdapter = new CommonAdapter<Product>(this, mResultDatas, R.layout.list_item_classify) {
            @Override
            public void convert(ViewHolder helper, final Product item) {
                // 设置数据
                helper.setText(R.id.classify_product_name_tv, item.getName());
                helper.setText(R.id.classify_introduction_tv, item.getIntro());
                // Builds "<formatted price> <yuan string>/<unit>"; for a unit of "kg" the text
                // ends in "/kg".
                helper.setText(R.id.classify_price_tv, Format.priceFormat(item.getPrice()) + " " + getString(R.string.yuan) + "/" + item.getUnit());
                helper.setText(R.id.classify_market_price_tv, getString(R.string.market_price) + Format.priceFormat(item.getMarketPrice()) + " " + getString(R.string.yuan) + "/" + item.getUnit());

                // The image URL is the FIND_PRODUCT_IMG_BY_PID prefix with the product id
                // appended, e.g. id 42 gives the prefix followed by "42".
                mImageLoader.display((ImageView) helper.getView(R.id.classify_iv), ServiceURL.FIND_PRODUCT_IMG_BY_PID + item.getPid());

                // 设置中划线
                TextView marketPriceTextView = helper.getView(R.id.classify_market_price_tv);
                // setFlags replaces all paint flags with strike-through alone, and is applied each
                // time a row is bound because rows are reused.
                marketPriceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                // 项目点击效果
                MaterialRippleLayout useItemLayout = helper.getView(R.id.classify_mrl);
                // A new listener is set on each bind, so a reused row opens the product it
                // currently shows.
                useItemLayout.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                        // ProductDetailsActivity receives the product id under "pid" and its title
                        // under "name".
                        intent.putExtra("pid", item.getPid());
                        intent.putExtra("name",item.getName());
                        startActivity(intent);
                    }
                });
            }
        };
        mResultListView.setAdapter(mResultAdapter);

        mKeywordAdapter = new ArrayAdapter<String>(this, R.layout.simple_string_list_item, mKeywordDatas);
        mKeywordListView.setAdapter(mKeywordAdapter);
    }

    /**
     * 网络请求：根据输入内容获取关键词提示
     */
    private void textChangedToSearch(final String keyword) {
        // Both parameters go on the query string even though the request is a POST.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("keyword", keyword);
        params.addQueryStringParameter("transcode", "transcode");

        mHttpUtils.send(HttpRequest.HttpMethod.POST,
                ServiceURL.APP_SEARCH_PRODUCTS_BY_TITLE,
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            JSONObject dataObject = (JSONObject) jsonParser.nextValue();

                            // getJSONArray throws JSONException when "productList" is absent or
                            // not an array; that is caught below and leaves the suggestions
                            // unchanged.
                            JSONArray productArray = dataObject.getJSONArray("productList");
                            // The old suggestions are cleared before the new ones are added; with
                            // an empty array the list ends empty and only the adapter refresh
                            // below runs.
                            mKeywordDatas.clear();
                            if(productArray != null && productArray.length() > 0) {
                                mKeywordLinearLayout.setVisibility(View.VISIBLE);

                                for (int i = 0; i < productArray.length(); i ++ ) {
                                    JSONObject jsonObject = productArray.getJSONObject(i);
                                    // Only the "title" field of each product is used as suggestion
                                    // text.
                                    mKeywordDatas.add(JSONUtils.getString(jsonObject, "title"));
                                }

                                if(mKeywordDatas.size() > 0) {
                                    mKeywordLinearLayout.setVisibility(View.VISIBLE);
                                    for(String kw : mKeywordDatas) {
                                        // The panel is hidden when any returned title matches the
                                        // typed text exactly; e.g. typing "apple" with titles
                                        // ["apple", "apple pie"] hides it, while ["apple pie"]
                                        // leaves it shown.
                                        if(keyword.equals(kw)) {
                                            mKeywordLinearLayout.setVisibility(View.GONE);
                                        }
                                    }
                                }else{
                                    mKeywordLinearLayout.setVisibility(View.GONE);
                                }
                            }
                            // 数据已清空或更新，都需通知列表
                            mKeywordAdapter.notifyDataSetChanged();
                        } catch (JSONException | ClassCastException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed suggestion request is ignored, so the previous suggestions stay on
                    // screen.
                    @Override
                    public void onFailure(HttpException e, String s) {

                    }
                }
        );
    }

    private void search(String keyword) {

        // Hiding the panel here covers all three ways a search starts.
        mKeywordLinearLayout.setVisibility(View.GONE);

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("keyword", keyword);
        params.addQueryStringParameter("transcode", "transcode");

        mHttpUtils.send(HttpRequest.HttpMethod.POST,
                ServiceURL.APP_SEARCH_PRODUCTS,
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        // onStart runs before the response arrives, so the loading layout replaces
                        // any earlier results or no-results view for the whole request.
                        super.onStart();
                        mResultLinearLayout.setVisibility(View.GONE);
                        mNotResultLinearLayout.setVisibility(View.GONE);
                        mLoadingLinearLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONTokener jsonParser = new JSONTokener(responseInfo.result);
                            JSONObject dataObject = (JSONObject) jsonParser.nextValue();

                            // A missing or non-array "productList" throws and goes to the catch
                            // below.
                            JSONArray productArray = dataObject.getJSONArray("productList");

                            // Previous results are cleared before parsing, so the list shows only
                            // this query's products.
                            mResultDatas.clear();
                            // 获取了产品
                            if (productArray != null && productArray.length() > 0) {
                                for (int i = 0; i < productArray.length(); i++) {
                                    Product product = new Product();
                                    JSONObject jsonObject = productArray.getJSONObject(i);
                                    // JSON keys map to Product fields as id→pid, title→name,
                                    // introduction→intro and priceQuoted→marketPrice; price and
                                    // unit keep their names.
                                    product.setPid(JSONUtils.getInt(jsonObject, "id"));
                                    product.setName(JSONUtils.getString(jsonObject, "title"));
                                    product.setPrice(JSONUtils.getFloat(jsonObject, "price"));
                                    product.setUnit(JSONUtils.getString(jsonObject, "unit"));
                                    product.setIntro(JSONUtils.getString(jsonObject, "introduction"));
                                    product.setMarketPrice(JSONUtils.getFloat(jsonObject, "priceQuoted"));
                                    mResultDatas.add(product);
                                }
                            }
                            // 数据加载完成
                            mLoadingLinearLayout.setVisibility(View.GONE);
                            // Exactly one of the result or no-result layouts is made visible; an
                            // empty array gives the no-result layout.
                            if(mResultDatas.size() > 0) {
                                mResultLinearLayout.setVisibility(View.VISIBLE);
                            }else{
                                mNotResultLinearLayout.setVisibility(View.VISIBLE);
                            }
                            mResultAdapter.notifyDataSetChanged();
                        } catch (JSONException | ClassCastException e) {
                            e.printStackTrace();
                            // Routing parse errors to onFailure hides the loading layout and shows
                            // the same network-error toast as a failed request.
                            onFailure(null, e.toString());
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // On failure neither the result nor the no-result layout is reshown, since
                        // onStart hid both.
                        mLoadingLinearLayout.setVisibility(View.GONE);
                        T.showShort(SearchActivity.this, getString(R.string.login_http_error));
                    }
                }
        );
    }

    /**
     * 处理ActionBar项目点击
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        // 返回
        if(id == android.R.id.home) {
            // The toolbar's up arrow (enabled in initActionBar) closes this screen; other items go
            // to the superclass.
            finish();
            result = true;
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
