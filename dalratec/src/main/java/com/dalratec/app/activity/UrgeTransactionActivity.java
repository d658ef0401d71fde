/*
 * Lets the user request an SMS code and then submit it to urge the order whose id arrives as the
 * "odid" intent extra. The code button runs getVCodeThread on a ThreadPool. That thread posts its
 * result to toastHandler on the main thread, which shows a toast and, on success, starts a
 * 60-second TimeCount that locks the button. The confirm button first checks the code field, then
 * runs cbVCodeThread, which posts to cbVCodeHandler; a "success" status there closes the activity.
 * Both workers send messages with what 257 and put "desc" and "status" in the message Bundle.
 */
package com.dalratec.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.OrderBiz;
import com.dalratec.app.biz.OrderBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.ClearEditText;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;

import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * @Title:催促交易
 * @Description:催促交易，通过短信验证码验证后催办订单
 * @Fuction List:
 *                    1.onCreate: 	对界面按钮等的初始化
 *                    2.findViewById: 对控件的初始化
 *                    3.initView: 	对控件设置一些属性以及初始化数据
 */
public class UrgeTransactionActivity extends BaseActivity {

	/**
	 * Holds the typed code; cbVCodeThread reads its text on the worker thread when confirm is
	 * pressed.
	 */
	private ClearEditText verifyCetVerifyCode;
	private Button btnVerifyCode, btnConfirm, btnBack;
	/**
	 * Order id sent to validateOperation; set once in initView from the intent.
	 */
	private int odid;
	/**
	 * Created in initView but started only by toastHandler after a successful code request.
	 */
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_urge_transaction_verify); // 设置界面view
		// 将此activity的引用加到AppManager里
		AppManager.getInstance().addActivity(this);
		// initial Component
		findViewById();
		// initial View
		initView();
	}

	/**
	 * @Title：findViewById
	 * @Description: 初始化控件
	 */
	@Override
	protected void findViewById() {
		verifyCetVerifyCode = (ClearEditText) findViewById(R.id.urge_transaction_verify_cet_verify_code);
		btnVerifyCode = (Button) findViewById(R.id.urge_transaction_verify_btn_verify_code);
		btnConfirm = (Button) findViewById(R.id.urge_transaction_verify_btn_confirm);
		btnBack = (Button) findViewById(R.id.urge_transaction_verify_btn_back);
	}

	/**
	 * @Title：initView
	 * @Description: 初始化控件的数据和添加listener
	 */
	@Override
	protected void initView() {
		// 60000 ms in total with a tick every 1000 ms; a tick with 45300 ms left shows 45300 /
		// 1000 = 45 seconds on the button.
		time = new TimeCount(60000, 1000);
		// Falls back to 0 when the intent has no "odid" extra.
		odid = getIntent().getIntExtra("odid", 0);
		this.btnVerifyCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// create executor for processing tasks asynchronously
				ThreadPool pool = new ThreadPool();
				// start the thread
				pool.submit(getVCodeThread);
			}
		});
		// The worker is submitted only when changeEditTextToNull returns true; otherwise it shows
		// the given prompt.
		this.btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 判断验证码是否为空
				if (CommonTools.changeEditTextToNull(UrgeTransactionActivity.this, verifyCetVerifyCode, "请填写手机验证码")) {
					// create executor for processing tasks asynchronously
					ThreadPool pool = new ThreadPool();
					// start the thread
					pool.submit(cbVCodeThread);
				}
			}
		});
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeActivity();
			}
		});
	}

	// 获取验证码的线程
	private Thread getVCodeThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				OrderBiz orderBiz = new OrderBizImpl();
				// 取出缓存MUserinfo记录
				MUserinfo ufo = CommonTools.getMUserinfo(getApplicationContext());
				// Requests a code for the cached user's id; any exception other than a connect
				// timeout is only passed to sendException, so the user sees no toast.
				Map<String, Object> map = orderBiz.findValidateCode(ufo.getId());
				// A null or empty map ends the thread with no message, so no toast appears and no
				// countdown starts.
				if (map == null || map.size() <= 0) {
					return;
				}
				ResultVO rv = (ResultVO) map.get("result");
				Message msg = new Message();
				Bundle bd = new Bundle();
				// isStart is put only on success; toastHandler needs both a "success" status and
				// isStart before it starts the timer.
				if ("success".equals(rv.getStatus())) {
					bd.putString("desc", "获取成功，短信验证码已发出。");
					bd.putString("status", rv.getStatus());
					bd.putBoolean("isStart", true);
				} else {
					bd.putString("desc", rv.getDesc());
					bd.putString("status", rv.getStatus());
				}
				// 257 is the only what value either handler acts on.
				msg.what = 257;
				msg.setData(bd);
				toastHandler.sendMessage(msg);
			} catch (ConnectTimeoutException e) {
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString("desc", "网络连接超时");
				msg.what = 257;
				msg.setData(bd);
				toastHandler.sendMessage(msg);
				CommonTools.sendException(e, UrgeTransactionActivity.this, false);
			} catch (Exception e) {
				CommonTools.sendException(e, UrgeTransactionActivity.this, false);
			}
		}
	});

	// 催办的线程
	private Thread cbVCodeThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				OrderBiz orderBiz = new OrderBizImpl();
				// Sends the order id and the entered code together; the server's ResultVO decides
				// success.
				ResultVO rv = orderBiz.validateOperation(odid, verifyCetVerifyCode.getText().toString());
				// A null result ends the thread silently, leaving the activity open with no toast.
				if (rv == null) {
					return;
				}

				Message msg = new Message();
				Bundle bd = new Bundle();
				if ("success".equals(rv.getStatus())) {
					bd.putString("desc", "催办成功，请等待律师回复！");
					bd.putString("status", rv.getStatus());
				} else {
					bd.putString("desc", rv.getDesc());
					bd.putString("status", rv.getStatus());
				}
				msg.what = 257;
				msg.setData(bd);
				// Goes to cbVCodeHandler rather than toastHandler, so success closes the screen
				// instead of starting a countdown.
				cbVCodeHandler.sendMessage(msg);
			} catch (ConnectTimeoutException e) {
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString("desc", "网络连接超时");
				msg.what = 257;
				msg.setData(bd);
				// No status is set here, so cbVCodeHandler only shows the timeout toast and the
				// activity stays open.
				cbVCodeHandler.sendMessage(msg);
				CommonTools.sendException(e, UrgeTransactionActivity.this, false);
			} catch (Exception e) {
				CommonTools.sendException(e, UrgeTransactionActivity.this, false);
			}
		}
	});

	// 催办结果Handler
	private Handler cbVCodeHandler = new Handler(new Handler.Callback() {
		// 有数据返回时候回到主线程进行的操作
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257: // 刷新界面
				CommonTools.showShortToast(UrgeTransactionActivity.this, msg.getData().getString("desc"));
				// 如果成功就直接关闭activity
				if ("success".equals(msg.getData().getString("status"))) {
					closeActivity();
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well; for a plain
			// Handler that does nothing more.
			return false;
		}
	});

	// 获取验证码结果Handler
	private Handler toastHandler = new Handler(new Handler.Callback() {
		// 有数据返回时候回到主线程进行的操作
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257: // 刷新界面
				CommonTools.showShortToast(UrgeTransactionActivity.this, msg.getData().getString("desc"));
				Bundle bd = msg.getData();
				// The countdown starts only when the request succeeded and isStart was set.
				if ("success".equals(bd.getString("status"))) {
					if (bd.getBoolean("isStart")) {
						time.start();
					}
				}
				break;
			}
			return false;
		}
	});

	/*
	 * 定义一个倒计时的内部类
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			// Restores the label and colour and makes the button clickable again once the 60 s are
			// up.
			btnVerifyCode.setText("重新获取验证码");
			btnVerifyCode.setClickable(true);
			btnVerifyCode.setBackgroundColor(Color.parseColor("#4FC1E9"));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btnVerifyCode.setBackgroundColor(Color.parseColor("#3BAFDA"));
			// Each tick disables the button again, so it can't be clicked until onFinish runs.
			btnVerifyCode.setClickable(false);
			btnVerifyCode.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}
	}

}
