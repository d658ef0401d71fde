/*
 * Shows the orders returned for the stored user in a pull-to-refresh list, fetched off the UI
 * thread once the fragment is resumed and visible. init starts the fetch through a ThreadPool
 * behind a loading dialog. The worker fills mDataArrays and posts message 257, and the handler
 * then binds a new adapter or shows the empty-state text. Pull refresh and touching the empty text
 * start the same fetch again.
 */
package com.dalratec.app.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.adapter.ToEvaluateAdapter;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.common.ui.listview.XListView;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.OrderEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 订单管理待评价fragment
 *
 */
public class ToEvaluateFragment extends LazyFragment implements XListView.IXListViewListener{

	private View view;
	private XListView listview;
	private ToEvaluateAdapter mAdapter;
	/**
	 * Replaced by the worker on each fetch and read by the handler on message 257; a new adapter
	 * is built around it each time.
	 */
	private List<OrderEntity> mDataArrays = new ArrayList<OrderEntity>();
	private TextView tvNotOrderInfo;
	private LoadingDialog dialog;
	/**
	 * Null until the first pull refresh; afterwards it holds the time of the previous refresh,
	 * which onLoad shows.
	 */
	private Date lastDateTime;
	
	/**
	 * Set in onResume, so lazyLoad cannot run init before onCreateView has assigned the views.
	 */
	private boolean isPrepared;  
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
    }  
      
    /** 
     * 懒加载 
     */  
    @Override  
    protected void lazyLoad() {
        // Both gates must pass, and every call that passes runs init again, which opens a new
        // dialog and starts another fetch.
        if (!isPrepared || !isVisible) {  
            return;  
        }  
        init();
    }  
      
    @Override  
    public void onResume() {  
        super.onResume();  
        isPrepared = true;  
        lazyLoad();  
    }  
      
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
        return initView(inflater, container, savedInstanceState);  
    }  
      
    private View initView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {  
        view = inflater.inflate(R.layout.fragment_to_evaluate, container, false);
		//返回data 空的提示
		listview = (XListView) view.findViewById(R.id.fragment_to_evaluate_list);
		tvNotOrderInfo = (TextView)view.findViewById(R.id.fragment_to_evaluate_order_info);
		return view;  
    }  
	
	private void init(){
		listview.setPullLoadEnable(true);
		//设置 刷新 和加载更多 事件的 监听
		listview.setXListViewListener(this);
		dialog = new LoadingDialog(getActivity());
		dialog.show();
		new ThreadPool().submit(toEvaluateThread);
		// Touching the empty-state text resubmits the fetch; returning false leaves the event
		// unconsumed.
		tvNotOrderInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override 
            public boolean onTouch(View v, MotionEvent event) { 
            	new ThreadPool().submit(toEvaluateThread);
                return false; 
            } 
        }); 
		listview.setRefreshTime("刚刚");
	}
	
	private Thread toEvaluateThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try{
				Context context = getActivity().getApplicationContext();
				MUserinfo userinfo = CommonTools.getMUserinfo(context);
				UserBiz userBiz = new UserBizImpl();
				// The result is a map whose "orderList" entry is cast to the order list. A missing
				// or empty entry leaves a fresh empty mDataArrays, which the handler shows as the
				// empty-state text; results replace earlier ones rather than adding to them.
				List<OrderEntity> orderList = (List<OrderEntity>)userBiz.findOdlistByUid(userinfo.getId(), 4, context).get("orderList");
				mDataArrays = new ArrayList<OrderEntity>();
				
				if(orderList != null && orderList.size() > 0){
					for(int i=0;i<orderList.size();i++){
						mDataArrays.add(orderList.get(i));
					}
				}
				
				Message message = new Message();
				message.what = 257;
				listRefreshHandler.sendMessage(message);
			}catch(Exception e){
				// The same message on failure dismisses the dialog and keeps the list as it was, or
				// shows the empty-state text.
				listRefreshHandler.sendEmptyMessage(257);
				CommonTools.sendException(e,null, false);
			}
		}
	});
	
    /**
     * Bound to the looper of the thread that creates the fragment, so view changes run there and
     * not on the worker.
     */
    private Handler listRefreshHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case 257 : 
				// For example, three orders bind a new adapter and show the list; zero orders hide
				// the list and show tvNotOrderInfo.
				if(mDataArrays != null && mDataArrays.size() > 0){
					// 使用自定义的Adapter
					mAdapter = new ToEvaluateAdapter(view.getContext(), mDataArrays);
					listview.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					tvNotOrderInfo.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}else{
					tvNotOrderInfo.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
					dialog.dismiss();
				}
	            break;
			}
			dialog.dismiss();
			return false;
		}
	});
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	/**
	 * 停止刷新的调用
	 */
	private void onLoad() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm",Locale.getDefault());
		listview.stopRefresh();
		listview.stopLoadMore();
		// Shows the previous refresh time, not the current one: "刚刚" the first time, then the
		// earlier time as month-day hour:minute.
		if( lastDateTime == null ){
			listview.setRefreshTime("刚刚");
		}else{
			listview.setRefreshTime( sdf.format(lastDateTime) );
		}
		lastDateTime = new Date();//用了刷新后改变刷新的时间
	}
	//下拉刷新的操作
	@Override
	public void onRefresh() {
		new ThreadPool().submit(toEvaluateThread);
		// Runs right after submitting, so the pull indicator stops before the fetch returns; the
		// list updates later through the handler.
		onLoad();
	}
	@Override
	public void onLoadMore() {

	}
}
