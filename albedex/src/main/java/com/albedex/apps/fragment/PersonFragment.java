/*
 * Builds a home page with a list of hot products and a grid of categories, both tagged with TYPE.
 * On creation it shows rows cached in the local database, then requests fresh data from the
 * server. A successful response refills the same lists the adapters hold, writes them to the
 * database and refreshes both views. Pull-to-refresh repeats only the network fetch. The toolbar's
 * search item opens SearchActivity.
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

// 个人主页
public class PersonFragment extends BaseFragment implements
		SwipyRefreshLayout.OnRefreshListener {
	/**
	 * Value 2 filters database rows, ends the request URL, tags parsed rows and is passed to
	 * ClassifyListsActivity.
	 */
	public static final int TYPE = 2; // 个人分类标记

	private DbUtils mDbUtils;
	private HttpUtils mHttpUtils;
	private ImageLoader mImageLoader;

	/**
	 * The adapters hold these list objects. convertDatas therefore clears and refills them in
	 * place; reassigning them after initAdapter would leave the adapters on the old lists.
	 */
	private List<Product> mHotDatas = new ArrayList<Product>();
	private List<Classify> mClassifyDatas = new ArrayList<Classify>();

	private CommonAdapter<Product> mHotListAdapter;
	private CommonAdapter<Classify> mClassifyAdapter;

	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	@ViewInject(R.id.person_srl)
	private SwipyRefreshLayout mSwipyRefreshLayout;
	@ViewInject(R.id.person_hot_lv)
	private NoScrollListView mHotListView;
	@ViewInject(R.id.person_product_classify_gv)
	private GridView mClassifyGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_home_person, container, false);
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	private void init() {
		// Local data is loaded before the adapters are built because initLocalDatas replaces the
		// lists. The network callback arrives later, after initAdapter has set the adapters it
		// notifies.
		initParameter();
		initDatas();
		initAdapter();
	}

	private void initParameter() {
		mSwipyRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);
		mHttpUtils = new HttpUtils();
		mImageLoader = new ImageLoader(getContext());
		mDbUtils = DbUtils.create(context);
		// Sets the HTTP cache expiry to 60,000 ms, which is one minute.
		mHttpUtils.configCurrentHttpCacheExpiry(1000 * 60);
		mToolbar.inflateMenu(R.menu.to_search);
		mToolbar.getMenu().findItem(R.id.action_to_search)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(context,
								SearchActivity.class);
						startActivity(intent);
						return false;
					}
				});
	}

	private void initDatas() {
		initLocalDatas(); // 先加载本地数据
		initNetworkDatas();
	}

	private void initLocalDatas() {
		try {
			// A null result from findAll is replaced with an empty list. On DbException the lists
			// keep their initial empty ArrayLists.
			mHotDatas = mDbUtils.findAll(Selector.from(Product.class).where(
					"type", "=", TYPE));
			mClassifyDatas = mDbUtils.findAll(Selector.from(Classify.class)
					.where("type", "=", TYPE));
			if (mHotDatas == null)
				mHotDatas = new ArrayList<Product>();
			if (mClassifyDatas == null)
				mClassifyDatas = new ArrayList<Classify>();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void initNetworkDatas() {
		// Builds the request URL as GET_PRODUCTS followed by "2".
		String url = ServiceURL.GET_PRODUCTS + TYPE;
		mHttpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The steps run in order: parse into the shared lists, store them, redraw both
				// views, then stop the refresh spinner.
				convertDatas(responseInfo.result);
				updateLocalDatas();
				mClassifyAdapter.notifyDataSetChanged();
				mHotListAdapter.notifyDataSetChanged();
				mSwipyRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure the lists keep their current contents; only the spinner stops.
				LogUtils.e(msg);
				mSwipyRefreshLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * 转换数据
	 * 
	 * @param result
	 */
	private void convertDatas(String result) {
		try {
			JSONTokener jsonParser = new JSONTokener(result);
			// Expected shape:
			// {"result":{"status":"success"},"categroyList":[{"id","name"}],"hotProductlist":[{"id","title","price","unit"}]}.
			// The status match ignores case.
			JSONObject parent = (JSONObject) jsonParser.nextValue();
			JSONObject jResult = parent.getJSONObject("result");
			String status = jResult.getString("status");
			if ("success".equalsIgnoreCase(status)) {
				// Both lists are cleared before the arrays are read, so a missing array leaves
				// them empty.
				mHotDatas.clear();
				mClassifyDatas.clear();
				JSONArray categroyArray = parent.getJSONArray("categroyList");
				JSONArray hotProductArray = parent
						.getJSONArray("hotProductlist");
				// 解析分类
				for (int i = 0; i < categroyArray.length(); i++) {
					Classify classify = new Classify();
					JSONObject jsonObject = categroyArray.getJSONObject(i);
					classify.setCid(JSONUtils.getInt(jsonObject, "id"));
					classify.setName(JSONUtils.getString(jsonObject, "name"));
					classify.setType(TYPE);
					mClassifyDatas.add(classify);
				}
				// 解析热门产品
				for (int i = 0; i < hotProductArray.length(); i++) {
					Product product = new Product();
					JSONObject jsonObject = hotProductArray.getJSONObject(i);
					product.setPid(JSONUtils.getInt(jsonObject, "id"));
					product.setName(JSONUtils.getString(jsonObject, "title"));
					product.setPrice(JSONUtils.getFloat(jsonObject, "price"));
					product.setUnit(JSONUtils.getString(jsonObject, "unit"));
					product.setType(TYPE);
					mHotDatas.add(product);
				}
			}
		} catch (JSONException | ClassCastException e) {
			// A non-object top-level value fails the cast above and is caught here together with
			// JSON errors.
			e.printStackTrace();
		}
	}

	/**
	 * 更新本地数据
	 */
	private synchronized void updateLocalDatas() {
		try {
			for (Classify classify : mClassifyDatas) {
				Classify tempClassify = mDbUtils.findFirst(Selector.from(
						Classify.class).where("cid", "=", classify.getCid()));
				if (tempClassify == null) {
					mDbUtils.save(classify);
				} else {
					classify.setId(tempClassify.getId());
					mDbUtils.saveOrUpdate(classify);
				}
			}

			for (Product product : mHotDatas) {
				Product tempProduct = mDbUtils.findFirst(Selector.from(
						Product.class).where("pid", "=", product.getPid()));
				if (tempProduct == null) {
					mDbUtils.save(product);
				} else {
					product.setId(tempProduct.getId());
					mDbUtils.saveOrUpdate(product);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void initAdapter() {
		mHotListAdapter = new CommonAdapter<Product>(context, mHotDatas,
				R.layout.list_item_hot) {
			@Override
			public void convert(ViewHolder helper, final Product item) {
				helper.setText(R.id.hot_product_name_tv, item.getName());
				helper.setText(
						R.id.hot_price_tv,
						Format.priceFormat(item.getPrice()) + " " + getString(R.string.yuan) + "/"
								+ item.getUnit());
				// The image URL is FIND_PRODUCT_IMG_BY_PID followed by the product's pid.
				mImageLoader.display(
						(ImageView) helper.getView(R.id.hot_product_iv),
						ServiceURL.FIND_PRODUCT_IMG_BY_PID
								+ item.getPid());
				helper.getView(R.id.hot_ll).setOnClickListener(
						new NoDoubleClickListener() {

							@Override
							public void onNoDoubleClick(View view) {
								Intent intent = new Intent(context,
										ProductDetailsActivity.class);
								// ProductDetailsActivity receives the pid and name as extras.
								intent.putExtra("pid", item.getPid());
								intent.putExtra("name", item.getName());
								startActivity(intent);
							}
						});
			}
		};
		mHotListView.setAdapter(mHotListAdapter);

		mClassifyAdapter = new CommonAdapter<Classify>(context, mClassifyDatas,
				R.layout.gridview_item_classify) {
			@Override
			public void convert(ViewHolder helper, final Classify item) {
				helper.setText(R.id.gridview_text, item.getName());
				mImageLoader.display(
						(ImageView) helper.getView(R.id.gridview_icon),
						ServiceURL.FIND_CATEGORY_IMG_BY_ID
								+ item.getCid());
				helper.getView(R.id.enterprise_mrl).setOnClickListener(
						new NoDoubleClickListener() {

							@Override
							public void onNoDoubleClick(View view) {
								Intent intent = new Intent(context,
										ClassifyListsActivity.class);
								intent.putExtra("cid", item.getCid());
								// The category id and TYPE are passed so the list screen can look
								// up this page's category.
								intent.putExtra("type", TYPE);
								startActivity(intent);
							}
						});
			}
		};
		mClassifyGridView.setAdapter(mClassifyAdapter);
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// A refresh in either direction runs the same fetch; the spinner stops in both callbacks.
		initNetworkDatas();
	}

}
