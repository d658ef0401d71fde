/*
 * Product-card activation screen: the user types a card number, grouped by hyphens while typing,
 * and taps activate. The lookup runs through a ThreadPool via OrderBiz, which returns the card's
 * status and order; on success it also fetches the user's subtotal and Mbi for that product and
 * merges them into the order. The result comes back as message 257 to activateHandler, which on
 * success opens PaymentActivity with the order and the upper-cased card number and closes this
 * screen, or else toasts the returned error text.
 */
package com.dalratec.app.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.OrderBiz;
import com.dalratec.app.biz.OrderBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.ClearEditText;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.ConfirmOrder;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;

import java.util.Locale;
import java.util.Map;

/**
 * Title: CardActivateActivity.java
 * @Description: 产品卡激活
 */
public class CardActivateActivity extends BaseActivity {
	private Button cardBtnBack;
	private ClearEditText cardCetCardno;
	private Button cardBtnActivate;
	private TextView cardTvUserId;
	private int textSize;
	private LoadingDialog dialog;
	private GlobalApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_activate);
		AppManager.getInstance().addActivity(this);
		findViewById();
		initView();
	}

	@Override
	protected void findViewById() {
		cardBtnBack=(Button) this.findViewById(R.id.card_btn_back);
		cardCetCardno=(ClearEditText) this.findViewById(R.id.card_cet_cardno);
		cardBtnActivate=(Button) this.findViewById(R.id.card_btn_activate);
		cardTvUserId=(TextView) this.findViewById(R.id.card_tv_user_id);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		application = (GlobalApplication) getApplicationContext();
		application.setWebViewType("USER_ACTIVITY");
        return super.onKeyDown(keyCode, event);// 通知activity执行实际需要的操作
	}
	
	@Override
	protected void initView() {
		MUserinfo info = CommonTools.getMUserinfo(this.getApplicationContext());
		cardTvUserId.setText("当前帐号："+info.getAccount());
		cardBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				application = (GlobalApplication) getApplicationContext();
				application.setWebViewType("USER_ACTIVITY");
				closeActivity();
			}
		});
		cardCetCardno.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Records the length before each change, so onTextChanged can tell typing from
				// deleting; hyphens are added only when the text grew.
				textSize = cardCetCardno.getText().toString().length();
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				String text = cardCetCardno.getText().toString();
				if(text != null){
					cardCetCardno.setBackgroundResource(R.drawable.icon_login_text);
					int length = text.length();
					// 输入时每4位自动追加分隔符
					if (length > textSize) {
						// Example: typing a fourth character gives length 4, so "ABCD" becomes
						// "ABCD-"; at 9 and 14 characters the text becomes "ABCD-EFGH-" and
						// "ABCD-EFGH-IJKL-". Deleting back to length 4 adds nothing because the
						// length shrank.
						if (length == 4 || length == 9 || length == 14) {
							text = cardCetCardno.getText() + "-";
							// setText re-enters this watcher: beforeTextChanged sets textSize to 4
							// and the new length 5 is not in the list, so it stops there; the
							// selection then moves the cursor to the end.
							cardCetCardno.setText(text);
							cardCetCardno.setSelection(text.length());
						}
					}
				}else{
					cardCetCardno.setBackgroundResource(R.drawable.icon_text_error_active);
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		cardBtnActivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only when CommonTools.changeEditTextToNull returns true are the loading dialog
				// and lookup started, so each shown dialog is paired with a handler reply.
				if(CommonTools.changeEditTextToNull(CardActivateActivity.this,cardCetCardno,"请填写产品卡卡号")){
					dialog = new LoadingDialog(CardActivateActivity.this);
					dialog.show();
					new ThreadPool().submit(activateThread);
				}
			}
		});
	}
	
	/**激活*/
	private Thread activateThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			String cardno = cardCetCardno.getText().toString();
			try {
				OrderBiz biz = new OrderBizImpl();
				// The card number is read on the worker thread and sent upper-cased with the
				// default locale.
				Map<String,Object> map = biz.findProductCardStatus(cardno.toUpperCase(Locale.getDefault()));
				ConfirmOrder order = (ConfirmOrder) map.get("order");
				ResultVO rv = (ResultVO) map.get("result");
				if("success".equals(rv.getStatus())){
					MUserinfo userinfo = CommonTools.getMUserinfo(getApplicationContext());
					// This runs only on success. The order then always carries an Mbi: the user's
					// existing one for this product if the lookup returns one, otherwise an empty
					// instance. The subtotal, which the discounts are taken from, also comes from it.
					Map<String , Object> bboiMap = biz.findBBOI(userinfo.getId(), order.getPid());
					ConfirmOrder confirmOrder = (ConfirmOrder) bboiMap.get("order");
					order.setSubtotal(confirmOrder.getSubtotal());
					if(confirmOrder.getMbi() != null){
						order.setMbi(confirmOrder.getMbi());
					}else{
						order.setMbi(order.new Mbi());
					}
				}
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("status",rv.getStatus());
				data.putString("desc",rv.getDesc());
				data.putSerializable("order", order);
				message.what = 257;
				message.setData(data);
				activateHandler.sendMessage(message);
			} catch (Exception e) {
				// On any exception a 257 message carrying only desc is sent; status is then null,
				// so the handler takes the failure branch and toasts the no-network text.
				Message message = activateHandler.obtainMessage(257);
				message.getData().putString("desc", getString(R.string.not_network));
				activateHandler.sendMessage(message);
				CommonTools.sendException(e, CardActivateActivity.this , false);
			}
		
		}
	});
	
	/**激活回调方法*/
	private Handler activateHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				Bundle bundle = msg.getData();
				String status = bundle.getString("status");
				String desc = bundle.getString("desc");
				if("success".equals(status)){
					ConfirmOrder order = (ConfirmOrder) bundle.getSerializable("order");
					Bundle newBundle = new Bundle();
					newBundle.putSerializable("order", order);
					newBundle.putString("cardno", cardCetCardno.getText().toString().toUpperCase());
					openActivity(PaymentActivity.class,newBundle);
					closeActivity();
				}else{
					CommonTools.showShortToast(getApplicationContext(), desc);
				}
				// Runs for both outcomes; it uses the dialog created in the click handler before
				// the lookup was submitted.
				dialog.dismiss();
				break;
			}
			return false;
		}
	});

}
