/*
 * Lists the reviews of one product, whose pid is read from the launching intent. init builds the
 * toolbar and an adapter bound to mDatas, then posts the first load so the refresh spinner shows
 * while it runs. Each response adds its reviews to mDatas, so onRefresh empties the list before it
 * requests again. The spinner is stopped after a success, a parse error or a network failure.
 */
package com.albedex.apps.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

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
import com.albedex.apps.bean.Evaluate;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.adapter.CommonAdapter;
import com.albedex.apps.common.adapter.ViewHolder;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.utils.JSONUtils;
import com.albedex.apps.utils.T;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 商品评价列表
 */
@ContentView(R.layout.activity_evaluate_lists)
public class EvaluateListActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener  {
	@ViewInject(R.id.evaluate_list_lv)
	ListView mListView;
	@ViewInject(R.id.evaluate_list_srl)
	SwipyRefreshLayout mSwipyRefreshLayout;
	
	private CommonAdapter<Evaluate> mAdapter;
	private List<Evaluate> mDatas = new ArrayList<Evaluate>();
	private int mPid;
	private HttpUtils mHttpUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		init();
	}

	@Override
	public void init() {
		initActionBar();
		initAdapter();
		
		// Posting waits until the layout is attached, so the spinner can be drawn before the first
		// request starts.
		mSwipyRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipyRefreshLayout.setRefreshing(true);
				initData();
			}
		});
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<Evaluate>(this, mDatas,
				R.layout.list_item_evaluate) {
			@Override
			public void convert(ViewHolder helper, Evaluate item) {
				helper.setText(R.id.evaluate_content_tv, item.getContent());
				helper.setText(R.id.evaluate_date_tv, item.getDateCreat());
				helper.setText(R.id.evaluate_username_tv, item.getUsername());
			}
		};
		mListView.setAdapter(mAdapter);
	}
	
	private void initData() {
		// Runs on every load, including each refresh, so the listener is set again and a new
		// HttpUtils is made each time.
		mSwipyRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light);
		mSwipyRefreshLayout.setOnRefreshListener(this);
		
		mHttpUtils = new HttpUtils();
		
		// With no "pid" extra the value is 0, and the request is still sent with pid=0.
		mPid = getIntent().getIntExtra("pid", 0);
		
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("pid", String.valueOf(mPid));
		mHttpUtils.send(HttpRequest.HttpMethod.GET, ServiceURL.PRODUCT_REVIEWS_BY_ID, 
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							
							JSONTokener jsonParser = new JSONTokener(
									responseInfo.result);

							JSONObject parent = (JSONObject) jsonParser
									.nextValue();
							// The status is read from the "result" object, but the reviews come
							// from "reviewList" at the top level of the response.
							JSONObject resultObj = parent.getJSONObject("result");
							
							if (resultObj != null) {
								String status = resultObj.getString("status");
								// Any status other than "success" adds nothing, yet the spinner is
								// still stopped and the list redrawn below.
								if (status != null && "success".equals(status)) {
									JSONArray reviewArr = parent.getJSONArray("reviewList");
									
									for (int i = 0, length = reviewArr.length(); i < length; i++) {
										Evaluate evaluate = new Evaluate();
										JSONObject jsonObject = reviewArr
												.getJSONObject(i);
										evaluate.setContent(JSONUtils.getString(
												jsonObject, "content"));
										evaluate.setDateCreat(JSONUtils.getString(
												jsonObject, "dateCreat"));
										evaluate.setUsername(JSONUtils.getString(
												jsonObject, "username"));
										
										// Reviews are appended to whatever mDatas already holds;
										// emptying it is left to onRefresh.
										mDatas.add(evaluate);
									}
								} 
							}
							
							mSwipyRefreshLayout.setRefreshing(false);
							mAdapter.notifyDataSetChanged();

						} catch (JSONException | ClassCastException e) {
							e.printStackTrace();
							mSwipyRefreshLayout.setRefreshing(false);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mSwipyRefreshLayout.setRefreshing(false);
						// A failed request stops the spinner and shows a short error toast;
						// existing reviews stay in the list.
						T.showShort(EvaluateListActivity.this, 
								getString(R.string.login_http_error));
					}
				});
	}
	
	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// the adapter keeps its own reference to mDatas, so empty it in place
		mDatas.clear();
		// Notifying now removes the old rows while the new request is still pending.
		mAdapter.notifyDataSetChanged();
		initData();
	}
	
	private void initActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the screen; other items go to the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
