/*
 * Account home screen showing the avatar, account name, balance, spending and recharge totals and
 * voucher count, with rows that open related screens. initView shows a loading dialog and runs
 * loadingThread, which fetches the avatar bitmap and the user info for the cached user id. The
 * thread passes both in a Bundle with what 257 to loadingHandler, which fills the texts when a
 * UserInfo is present, sets the image and closes the dialog. onRestart calls initView again, so
 * data reloads each time the user comes back to this screen. The back key must be pressed twice
 * within 2 seconds to finish.
 */
package com.dalratec.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.entity.UserInfo;
import com.dalratec.app.global.AppManager;

import java.util.Map;

/**
 * @Title:用户主页
 * @Description:用户主页
 * 					1.上面是个人头像，名字以及用户余额
 * @Fuction List:
 * 					1.onCreate:     对界面按钮等的初始化
 * 					2.onRestart:    重新加载界面
 * 					3.findViewById: 对控件的初始化
 * 					4.initView:     对控件设置一些属性以及初始化数据
 * 					5.onKeyDown:    拦截手机后退键
 */
public class UserActivity extends BaseActivity {
	//头部RL 用户头像布局
	private RelativeLayout userActivateRl,userRechargeRl,userExpenseCalendarRl,
						   userRechargeRecordRl,userVoucherRl,userUserInfoRl,userAccountSecurityRl,userHeadAccountRl;
	//头像
	private ImageView userHeadIv;
	//文本
	private TextView userNameTv,userRechargePriceTv,userExpenseCalendarPriceTv,userRechargeRecordPriceTv,userOucherCountTv;

    //加载等待对话框
	private LoadingDialog dialog;
	//上次按后退键的时间
	private long exitTime = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
		//将此activity的引用加到AppManager里
		AppManager.getInstance().addActivity(this);
		//对按钮等的初始化
        findViewById();
        initView();
    }
    
	@Override
	protected void onRestart() {
		super.onRestart();
        // Reloads the data on return; this also makes a new LoadingDialog and sets every listener
        // again.
        initView();
	}

	/**
	 * findViewById:对控件的初始化
	 */
	@Override
	protected void findViewById() {
	    // 布局
		userActivateRl = (RelativeLayout) findViewById(R.id.user_activate_rl);
	    userRechargeRl = (RelativeLayout) findViewById(R.id.user_recharge_rl);
	    userExpenseCalendarRl = (RelativeLayout) findViewById(R.id.user_expense_calendar_rl);
	    userRechargeRecordRl = (RelativeLayout) findViewById(R.id.user_recharge_record_rl);
	    userVoucherRl = (RelativeLayout) findViewById(R.id.user_voucher_rl);
	    userUserInfoRl = (RelativeLayout) findViewById(R.id.user_user_info_rl);
	    userAccountSecurityRl = (RelativeLayout) findViewById(R.id.user_account_security_rl);
	    userHeadAccountRl = (RelativeLayout) findViewById(R.id.user_head_account_rl);
	    //图片
	    userHeadIv = (ImageView) findViewById(R.id.user_head_iv);
	    //文本
	    userNameTv = (TextView) findViewById(R.id.user_name_tv);
	    //余额
	    userRechargePriceTv = (TextView) findViewById(R.id.user_recharge_price_tv);
	    userExpenseCalendarPriceTv = (TextView) findViewById(R.id.user_expense_calendar_price_tv);
	    userRechargeRecordPriceTv = (TextView) findViewById(R.id.user_recharge_record_price_tv);
	    userOucherCountTv = (TextView) findViewById(R.id.user_oucher_count_tv);
	}

	/**
	 * initView: 对控件设置一些属性
	 * 			1.加载等待对话框
	 * 			2.加载数据
	 * 			3.设置按钮的监听
	 * 			4.个人资料按钮监听
	 * 			5.激活按钮
	 * 			6.充值按钮
	 * 			7.消费日历
	 * 			8.充值记录
	 * 			9.代金券
	 * 			10.账号安全
	 */
	@Override
	protected void initView() {
		//1.启动加载的对象
		dialog = new LoadingDialog(this);
		//2.加载数据
		dialog.show();
        // create executor for processing tasks asynchronously  
        ThreadPool pool = new ThreadPool();  
        // start the thread  
        pool.submit(loadingThread);  
        //3.设置监听
        //4.帐户触发事件
		userHeadAccountRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(UserInfoActivity.class);
			}
		});
		//5.点击激活的时候
		userActivateRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(CardActivateActivity.class);
			}
		});
		//6.点击充值按钮
		userRechargeRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CommonTools.showLongToast(UserActivity.this, "抱歉，目前充值功能还未开放，尽请期待！");
			}
		});
		//7.点击监听消费日历
		userExpenseCalendarRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(ExpenseCalendarActivity.class);
			}
		});
		//8.进入充值记录
		userRechargeRecordRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(RechargeRecordActivity.class);
			}
		});
		//9.代金券被点击时候的事件
		userVoucherRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(VoucherActivity.class);
			}
		});
		//点击用户信息的时候
		userUserInfoRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(UserInfoActivity.class);
			}
		});
		//10.帐户安全的点击事件
		userAccountSecurityRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openActivity(AccountSecurityActivity.class);
			}
		});
	}
	
    // 加载用线程
    private Thread loadingThread = new Thread(new Runnable() {
		@Override
		public void run() { 
			try {
				Context context = getApplicationContext();
				//get UserInfo
				MUserinfo muf = CommonTools.getMUserinfo(context);
				UserBiz userBiz = new UserBizImpl();
				//获取头像
				Bitmap bm = userBiz.getUserHead(context, muf.getId());
				Map<String, Object> result = userBiz.findMyLjg(muf.getId());
				// 发送刷新页面的信号
				Message msg = new Message();
				Bundle bunde = new Bundle();
				// The bitmap is put in as it is; if it is null, the handler passes null to
				// setImageBitmap and the image is cleared.
				bunde.putParcelable("head", bm);
				//如果不为空并且成功了
				if(result != null){
					ResultVO rv =  (ResultVO) result.get("result");
					if("success".equals(rv.getStatus())){
						UserInfo userInfo = (UserInfo) result.get("UserInfo");
						bunde.putSerializable("UserInfo",userInfo);
					}
				}
				msg.setData(bunde);
				msg.what = 257;
				loadingHandler.sendMessage(msg);
			} catch (Exception e) {
				// No message is sent on failure, so the avatar and texts keep their earlier
				// values; the dialog is closed here instead.
				dialog.dismiss();
				CommonTools.sendException(e, UserActivity.this, false);
			}
		}
	});
	
	// 加载Handler
	private Handler loadingHandler = new Handler(new Handler.Callback() {
		//有数据返回时候回到主线程进行的操作
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257: //刷新界面
				Bundle bundle = msg.getData();
				Bitmap bm = bundle.getParcelable("head");
				// getSerializable returns null when the key was not added, and the check below
				// skips the text updates.
				UserInfo userInfo = (UserInfo) bundle.getSerializable("UserInfo");
				if(userInfo != null){
					userNameTv.setText(userInfo.getAccount());
					//余额
					userRechargePriceTv.setText("余额: "+userInfo.getBalance()+"元");
					//消费额度
					userExpenseCalendarPriceTv.setText(userInfo.getConsumeAmount()+"元");
					//充值额度
					userRechargeRecordPriceTv.setText(userInfo.getRechargeAmount()+"元");
					//代金券数量
					userOucherCountTv.setText(userInfo.getVoucherCount()+"张");
				}
				//设置图片
				userHeadIv.setImageBitmap(bm);
				//取消加载dialog
				dialog.dismiss();
				break;
			}
			return false; 
		}
	});

	/**
	 * 拦截手机后退键，2秒内连续按两次退出程序。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's ACTION_DOWN is handled and consumed; all other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press always shows the toast; a second press 1500
			// ms later finishes, and one 2500 ms later shows the toast again and resets the time.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				CommonTools.showShortToast(getApplicationContext(), "再按一次退出律金刚");
				exitTime = System.currentTimeMillis();
			} else {
				// Finishes only this activity; other activities registered with AppManager are not
				// closed here.
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
