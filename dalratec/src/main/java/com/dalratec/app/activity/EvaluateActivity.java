/*
 * Collects a four-part star rating and optional text for one order, then posts them to the server
 * off the UI thread. initView reads the order id, product name, price and image bytes from the
 * launching Intent and fills the header views. Publishing requires every rating bar to be nonzero,
 * fills in default text when the box is empty, shows a loading dialog and submits EvaluateThread
 * to a thread pool. The worker calls OrderBiz.orderDiscuss and reports to evaluateHandler with
 * code 257, which closes the screen on a "success" status and otherwise toasts the returned
 * description.
 */
package com.dalratec.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.OrderBiz;
import com.dalratec.app.biz.OrderBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 评价界面
 * 
 */
public class EvaluateActivity extends BaseActivity {

	private Button btnBack;// 返回
	private LoadingDialog dialog;
	private ImageView evaluateImageIv;// 评价产品图片
	private TextView evaluatePronameTv;// 评价产品名称
	private TextView evaluatePriceTv;// 评价产品价格
	private RatingBar speedRb;// 响应速度rb
	private RatingBar levelRb;// 专业水平rb
	private RatingBar qualityRb;// 交物质量rb
	private RatingBar mannerRb;// 服务态度rb
	private EditText evaluateEt;// 评价
	private Button evaluatePublishBtn;// 发布按钮
	/**
	 * Order id from the "odid" extra, 0 when absent; it is sent with the ratings to say which
	 * order is rated.
	 */
	private int odid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate);
		
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		btnBack = (Button) findViewById(R.id.evaluate_btn_back);
		evaluateImageIv = (ImageView) findViewById(R.id.evaluate_image_iv);
		evaluatePronameTv = (TextView) findViewById(R.id.evaluate_proname_tv);
		evaluatePriceTv = (TextView) findViewById(R.id.evaluate_price_tv);
		speedRb = (RatingBar) findViewById(R.id.speed_rb);
		levelRb = (RatingBar) findViewById(R.id.level_rb);
		qualityRb = (RatingBar) findViewById(R.id.quality_rb);
		mannerRb = (RatingBar) findViewById(R.id.manner_rb);
		evaluateEt = (EditText) findViewById(R.id.evaluate_et);
		evaluatePublishBtn = (Button) findViewById(R.id.evaluate_publish_btn);
	}

	@Override
	protected void initView() {
		Intent intent = getIntent();
		odid = intent.getIntExtra("odid", 0);
		String proName = intent.getStringExtra("proName");
		double price = intent.getDoubleExtra("price", 0.0);
		byte[] bis = intent.getByteArrayExtra("proImage");
		// The image arrives as encoded bytes in the Intent and is decoded here into a bitmap for
		// the header.
		Bitmap proImage = BitmapFactory.decodeByteArray(bis, 0, bis.length);

		evaluateImageIv.setImageBitmap(proImage);
		evaluatePronameTv.setText(proName);
		// The raw double is shown with the yuan suffix, e.g. 12.5 becomes "12.5元".
		evaluatePriceTv.setText(price+"元");
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		
		speedRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {
				// Rounds a fractional rating up to a whole star, e.g. 2.5 becomes 3.0; the ceiling
				// of a whole value is itself, so the value settles there.
				speedRb.setRating((float) Math.ceil(speedRb.getRating()));
			}
		});
		
		levelRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {
				levelRb.setRating((float) Math.ceil(levelRb.getRating()));
			}
		});
		
		qualityRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {
				qualityRb.setRating((float) Math.ceil(qualityRb.getRating()));
			}
		});
		
		mannerRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {
				mannerRb.setRating((float) Math.ceil(mannerRb.getRating()));
			}
		});
		
		evaluatePublishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ratings are checked in display order and only the first zero one is reported, so
				// nothing is submitted until all four are set.
				if(speedRb.getRating() == 0){
					CommonTools.showLongToast(EvaluateActivity.this, "请对响应速度进行评分!");
				}else if(levelRb.getRating() == 0){
					CommonTools.showLongToast(EvaluateActivity.this, "请对专业水平进行评分!");
				}else if(qualityRb.getRating() == 0){
					CommonTools.showLongToast(EvaluateActivity.this, "请对交物质量进行评分!");
				}else if(mannerRb.getRating() == 0){
					CommonTools.showLongToast(EvaluateActivity.this, "请对服务态度进行评分!");
				}else{
					if(evaluateEt.getText() == null || "".equals(evaluateEt.getText().toString())){
						// Done before the worker starts because EvaluateThread reads this text
						// box, so an empty review is sent as the evaluate_content string.
						evaluateEt.setText(getResources().getString(R.string.evaluate_content));
					}
					dialog = new LoadingDialog(EvaluateActivity.this,"提交中...");
					dialog.show();
					new ThreadPool().submit(new EvaluateThread());// 提交评价
				}
			}
		});
	}
	
	/**
	 * 提交评价的thread
	 *
	 */
	private class EvaluateThread implements Runnable{
		@Override
		public void run() {
			try{
				OrderBiz biz = new OrderBizImpl();
				// The ratings and text are read from the widgets when the task runs on the worker
				// thread.
				ResultVO rv = biz.orderDiscuss(odid, speedRb.getRating(),
						levelRb.getRating(), qualityRb.getRating(),
						mannerRb.getRating(), evaluateEt.getText().toString());
				// A null result sends no message and leaves the dialog showing.
				if (rv != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					data.putString("desc", rv.getDesc());
					data.putString("status", rv.getStatus());
					// 257 is the code evaluateHandler switches on; the status key then decides
					// success or failure.
					message.what = 257;
					message.setData(data);
					evaluateHandler.sendMessage(message);
					dialog.dismiss();
				}
			} catch (ConnectTimeoutException connectTimeOutException) {
				Message message = new Message();
				Bundle data = new Bundle();
				// No status is put here, so the handler takes the failure branch and toasts this
				// text.
				data.putString("desc", "网络连接超时");
				message.what = 257;
				message.setData(data);
				evaluateHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(connectTimeOutException,EvaluateActivity.this, false);
			} catch (Exception e) {
				// obtainMessage takes a pooled Message with what set to 257, and getData creates
				// its Bundle on demand, so desc can be added directly.
				Message message = evaluateHandler.obtainMessage(257);
				message.getData().putString("desc", getString(R.string.not_network));
				evaluateHandler.sendMessage(message);
				dialog.dismiss();
				CommonTools.sendException(e, EvaluateActivity.this, false);
			}
		}
	}
	
	/**
	 * 评价处理handler
	 */
	private Handler evaluateHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// A Handler built without a Looper uses the one of the thread creating the activity,
			// so this callback runs on the UI thread, where toasts and closeActivity belong.
			switch (message.what) {
				case 257://评价成功与错误处理
					// Only the exact status "success" closes the screen; any other or missing
					// status toasts desc instead.
					if ("success".equals(message.getData().getString("status"))) {
						CommonTools.showShortToast(EvaluateActivity.this, "评价成功");
						closeActivity();
					} else {
						CommonTools.showShortToast(EvaluateActivity.this,
								message.getData().getString("desc"));
					}
					break;
				default:
					break;
			}
			return false;
		}
	});
}
