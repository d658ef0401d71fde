/*
 * Shows an order before a product card is activated, lets the user fill in holder details, then
 * submits the activation. initData reads the order from the intent or from GlobalApplication and
 * loads the product image on a background thread. It then posts everything to loadingHandler,
 * which fills the views on the main thread and takes the promo code and voucher amounts off the
 * subtotal. The submit button runs activeThread on a ThreadPool; its result goes to activeHandler,
 * which either offers to start the product or switches to the order tab. gOrder, gCodePrice,
 * gTotal, cardno and pid are written by the loading steps and read later by the listeners and
 * dialogs.
 */
package com.dalratec.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.base.BaseActivity;
import com.dalratec.app.biz.OrderBiz;
import com.dalratec.app.biz.OrderBizImpl;
import com.dalratec.app.biz.UserBiz;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.thread.ThreadPool;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.ConfirmOrder;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.AppManager;
import com.dalratec.app.global.GlobalApplication;

import java.util.Map;

/**
 * 付款页面
 */
public class PaymentActivity extends BaseActivity {

	private RelativeLayout paymentMemberDiscountRl; // 会员卷
	private RelativeLayout paymentPromoCodeRl; // 促销编码
	private RelativeLayout paymentNameRl; // 姓名
	private RelativeLayout paymentIdentityCodeRl; // 身份证号
	private RelativeLayout paymentAddressRl; // 地址
	private RelativeLayout paymentPhoneRl; // 手机号
	private TextView paymentNameTv; // 显示姓名
	private TextView paymentIdentityCodeTv; // 显示身份证号
	private TextView paymentAddressTv; // 显示地址
	private TextView paymentPhoneTv; // 显示手机号
	/**
	 * The Cet views are the editable twins of the Tv labels above; their text watchers copy each
	 * edit into the label, and submission reads only the labels.
	 */
	private TextView paymentNameCet; // 修改姓名
	private TextView paymentIdentityCodeCet; // 修改身份证号
	private TextView paymentAddressCet; // 修改地址
	private TextView paymentPhoneCet; // 修改手机号
	private TextView paymentProductNameTv; // 商品名称
	private TextView paymentCountTv; // 商品数量
	private TextView paymentPriceTv; // 商品价格
	private ImageView paymentProductIv; // 显示产品图片

	private TextView paymentSaleTv; // 显示优惠信息
	private TextView paymentMemberDiscountTv; // 会员卷优惠信息
	private TextView paymentPromoCodeTv; // 促销码优惠信息
	private TextView paymentBottomTotalTv; // 显示小计
	private Button paymentBottomSubmitBtn; // 提交按钮
	private Button paymentBtnBack; // 返回按钮

	private TextView paymentNameTitleTv; // 个人或企业身份 标题
	private TextView paymentIdentityCodeTitleTv; // 个人或企业身份 标题
	private TextView paymentAddressTitleTv; // 个人或企业身份 标题
	private TextView paymentPhoneTitleTv; // 个人或企业身份 标题


	private GlobalApplication gapp; // 全局变量对象
	private ConfirmOrder gOrder; // 订单对象
	/**
	 * After loading this equals the order's prefer amount; the promo code row adds it back to the
	 * subtotal before leaving.
	 */
	private Double gCodePrice; // 促销码价格
	/**
	 * After loading this equals the order's jgv amount; the voucher row adds it back to the
	 * subtotal before leaving.
	 */
	private Double gTotal; // 会员卡打折

	private boolean isEdit; // 是否被编辑过
	/**
	 * Set on the loading thread in initData and read when the start dialog opens
	 * EditAppealActivity.
	 */
	private int pid; // 产品id
	/**
	 * Shared by startDialog and closeDialog; each call builds a new dialog and overwrites this
	 * reference, and its button listeners dismiss whatever dialog it then holds.
	 */
	private AlertDialog exitDialog; // 提示对话框

	/**
	 * These dialog views are looked up again each time a dialog is built, so they always belong to
	 * the most recent exitDialog.
	 */
	private ImageButton messageCancel; // 对话框关闭 X
	private TextView dialogTitle; // 对话框 标题
	private TextView dialogContent; // 对话框 内容
	private Button messageConfirmBtn; // 对话框 确认按钮
	private Button messageCancleBtn; // 对话框 取消按钮
	private LoadingDialog dialog; // 加载动画
	/**
	 * Comes from the intent extra or, when the intent has no order, from GlobalApplication;
	 * activeThread sends it to the activation call.
	 */
	private String cardno;// 当前处理的卡号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		// Registers this screen with AppManager.
		AppManager.getInstance().addActivity(this);
		// Views must be found before initView, because initView attaches listeners to them and the
		// loading handler writes into them.
		findViewById();
		initView();

	}

	@Override
	protected void findViewById() {
		paymentMemberDiscountRl = (RelativeLayout) findViewById(R.id.payment_member_discount_rl);
		paymentPromoCodeRl = (RelativeLayout) findViewById(R.id.payment_promo_code_rl);
		paymentNameRl = (RelativeLayout) findViewById(R.id.payment_name_rl);
		paymentIdentityCodeRl = (RelativeLayout) findViewById(R.id.payment_identity_code_rl);
		paymentAddressRl = (RelativeLayout) findViewById(R.id.payment_address_rl);
		paymentPhoneRl = (RelativeLayout) findViewById(R.id.payment_phone_rl);

		paymentNameTv = (TextView) findViewById(R.id.payment_name_tv);
		paymentIdentityCodeTv = (TextView) findViewById(R.id.payment_identity_code_tv);
		paymentAddressTv = (TextView) findViewById(R.id.payment_address_tv);
		paymentPhoneTv = (TextView) findViewById(R.id.payment_phone_tv);

		paymentNameCet = (TextView) findViewById(R.id.payment_name_cet);
		paymentIdentityCodeCet = (TextView) findViewById(R.id.payment_identity_code_cet);
		paymentAddressCet = (TextView) findViewById(R.id.payment_address_cet);
		paymentPhoneCet = (TextView) findViewById(R.id.payment_phone_cet);

		paymentProductNameTv = (TextView) findViewById(R.id.payment_product_name_tv);
		paymentCountTv = (TextView) findViewById(R.id.payment_count_tv);
		paymentPriceTv = (TextView) findViewById(R.id.payment_price_tv);
		paymentSaleTv = (TextView) findViewById(R.id.payment_sale_tv);
		paymentMemberDiscountTv = (TextView) findViewById(R.id.payment_member_discount_tv);
		paymentPromoCodeTv = (TextView) findViewById(R.id.payment_promo_code_tv);
		paymentProductIv = (ImageView) findViewById(R.id.payment_product_iv);
		paymentBottomTotalTv = (TextView) findViewById(R.id.payment_bottom_total_tv);

		paymentNameTitleTv = (TextView) findViewById(R.id.payment_name_title_tv);
		paymentIdentityCodeTitleTv = (TextView) findViewById(R.id.payment_identity_code_title_tv);
		paymentAddressTitleTv = (TextView) findViewById(R.id.payment_address_title_tv);
		paymentPhoneTitleTv = (TextView) findViewById(R.id.payment_phone_title_tv);

		paymentBtnBack = (Button) findViewById(R.id.payment_btn_back);
		paymentBottomSubmitBtn = (Button) findViewById(R.id.payment_bottom_submit_btn);
	}

	@Override
	protected void initView() {
		// Loading runs in the background, so the listeners below are attached before gOrder,
		// gTotal and gCodePrice are set; those fields are only filled once loadingHandler handles
		// its message.
		initData();

		paymentBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog(PaymentActivity.this);
			}
		});

		paymentMemberDiscountRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undoes the voucher deduction before choosing a voucher again. It zeroes jgv and
				// adds gTotal back, so a subtotal of 80 after a 20 voucher becomes 100. The order
				// is then stored in GlobalApplication, which initData falls back on when an intent
				// carries no order.
				gOrder.setJgv(0d);
				gOrder.setSubtotal(gOrder.getSubtotal() + gTotal);
				gapp.setOrder(gOrder);

				openActivity(UseVoucherActivity.class);
				closeActivity();
			}
		});

		paymentPromoCodeRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same undo for the promo code: prefer goes to 0 and gCodePrice is added back to
				// the subtotal before SaleActivity opens and this screen closes.
				gOrder.setPrefer(0d);
				gOrder.setSubtotal(gOrder.getSubtotal() + gCodePrice);
				gapp.setOrder(gOrder);

				openActivity(SaleActivity.class);
				closeActivity();
			}
		});

		paymentNameRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only one row is in edit mode at a time: this row swaps its label for the editor,
				// and every other row goes back to its label.
				paymentNameTv.setVisibility(View.GONE);
				paymentIdentityCodeTv.setVisibility(View.VISIBLE);
				paymentAddressTv.setVisibility(View.VISIBLE);
				paymentPhoneTv.setVisibility(View.VISIBLE);

				paymentNameCet.setVisibility(View.VISIBLE);
				paymentIdentityCodeCet.setVisibility(View.GONE);
				paymentAddressCet.setVisibility(View.GONE);
				paymentPhoneCet.setVisibility(View.GONE);

				// The editor gets the current label text unless the label still holds the 请填写
				// placeholder, so the placeholder is never copied in as a real value.
				if (paymentNameTv.getText() != null) {
					String value = paymentNameTv.getText().toString();
					if (!"请填写".equals(value)){
						paymentNameCet.setText(value);
					}
				}

				// The view is made focusable and focus is cleared and requested again so it takes
				// focus even if it already had it; then the soft keyboard is asked to open on it.
				paymentNameCet.setFocusable(true);
				paymentNameCet.setFocusableInTouchMode(true);
				paymentNameCet.clearFocus();
				paymentNameCet.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) paymentNameCet.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(paymentNameCet, 0);
			}
		});

		paymentIdentityCodeRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same edit-mode swap as the name row, for the identity code.
				paymentNameTv.setVisibility(View.VISIBLE);
				paymentIdentityCodeTv.setVisibility(View.GONE);
				paymentAddressTv.setVisibility(View.VISIBLE);
				paymentPhoneTv.setVisibility(View.VISIBLE);

				paymentNameCet.setVisibility(View.GONE);
				paymentIdentityCodeCet.setVisibility(View.VISIBLE);
				paymentAddressCet.setVisibility(View.GONE);
				paymentPhoneCet.setVisibility(View.GONE);

				if (paymentIdentityCodeTv.getText() != null) {
					String value = paymentIdentityCodeTv.getText().toString();
					if (!"请填写".equals(value)){
						paymentIdentityCodeCet.setText(value);
					}
				}

				paymentIdentityCodeCet.setFocusable(true);
				paymentIdentityCodeCet.setFocusableInTouchMode(true);
				paymentIdentityCodeCet.clearFocus();
				paymentIdentityCodeCet.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) paymentIdentityCodeCet.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(paymentIdentityCodeCet, 0);
			}
		});

		paymentAddressRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same edit-mode swap as the name row, for the address.
				paymentNameTv.setVisibility(View.VISIBLE);
				paymentIdentityCodeTv.setVisibility(View.VISIBLE);
				paymentAddressTv.setVisibility(View.GONE);
				paymentPhoneTv.setVisibility(View.VISIBLE);

				paymentNameCet.setVisibility(View.GONE);
				paymentIdentityCodeCet.setVisibility(View.GONE);
				paymentAddressCet.setVisibility(View.VISIBLE);
				paymentPhoneCet.setVisibility(View.GONE);

				if (paymentAddressTv.getText() != null) {
					String value = paymentAddressTv.getText().toString();
					if (!"请填写".equals(value)){
						paymentAddressCet.setText(value);
					}
				}

				paymentAddressCet.setFocusable(true);
				paymentAddressCet.setFocusableInTouchMode(true);
				paymentAddressCet.clearFocus();
				paymentAddressCet.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) paymentAddressCet.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(paymentAddressCet, 0);
			}
		});

		paymentPhoneRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same edit-mode swap as the name row, for the phone number.
				paymentNameTv.setVisibility(View.VISIBLE);
				paymentIdentityCodeTv.setVisibility(View.VISIBLE);
				paymentAddressTv.setVisibility(View.VISIBLE);
				paymentPhoneTv.setVisibility(View.GONE);

				paymentNameCet.setVisibility(View.GONE);
				paymentIdentityCodeCet.setVisibility(View.GONE);
				paymentAddressCet.setVisibility(View.GONE);
				paymentPhoneCet.setVisibility(View.VISIBLE);

				if (paymentPhoneTv.getText() != null) {
					String value = paymentPhoneTv.getText().toString();
					if (!"请填写".equals(value)){
						paymentPhoneCet.setText(value);
					}
				}

				paymentPhoneCet.setFocusable(true);
				paymentPhoneCet.setFocusableInTouchMode(true);
				paymentPhoneCet.clearFocus();
				paymentPhoneCet.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) paymentPhoneCet.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(paymentPhoneCet, 0);
			}
		});

		paymentNameCet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change is mirrored into the label at once, so the label holds what
				// activeThread will read; isEdit records that the user typed.
				paymentNameTv.setText(paymentNameCet.getText());
				isEdit = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		paymentIdentityCodeCet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Mirrors the identity code editor into its label, as the name watcher does.
				paymentIdentityCodeTv.setText(paymentIdentityCodeCet.getText());
				isEdit = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		paymentAddressCet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Mirrors the address editor into its label, as the name watcher does.
				paymentAddressTv.setText(paymentAddressCet.getText());
				isEdit = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		paymentPhoneCet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Mirrors the phone editor into its label, as the name watcher does.
				paymentPhoneTv.setText(paymentPhoneCet.getText());
				isEdit = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		paymentBottomSubmitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activation request runs off the main thread; its result comes back through
				// activeHandler.
				new ThreadPool().submit(activeThread);
			}
		});

	}

	/**
	 * 激活线程
	 */
	private Thread activeThread = new Thread(new Runnable() {

		@Override
		public void run() {
			// Runs on a pool thread; the user id comes from CommonTools.getMUserinfo and the
			// holder details from the four labels.
			try {
				Context context = getApplicationContext();
				MUserinfo userinfo = CommonTools.getMUserinfo(context);

				OrderBiz oBiz = new OrderBizImpl();
				// 激活卡
				String name = paymentNameTv.getText().toString(); // 姓名
				String telephone = paymentPhoneTv.getText().toString(); // 手机号
				String address = paymentAddressTv.getText().toString(); // 用户地址
				String identification = paymentIdentityCodeTv.getText().toString(); // 用户身份证号

				// The returned map is expected to hold result, type, odid and osn; the casts below
				// unbox type and odid, so a missing key throws and ends in the catch block.
				Map<String,Object> map = oBiz.productCardActive(userinfo.getId(), cardno, name, telephone, address,
						identification);

				ResultVO rv = (ResultVO) map.get("result"); // 卡激活的结果对象
				int type = (Integer) map.get("type");
				int odid = (Integer) map.get("odid"); // 产生订单号
				String osn = (String) map.get("osn"); // 订单编号
				// A message is posted only when the status is success; for any other status
				// nothing is posted, and the screen stays as it is.
				if ("success".equals(rv.getStatus())) {
					Message message = new Message();
					Bundle data = new Bundle();
					data.putString("status", rv.getStatus());
					data.putInt("type", type);
					data.putInt("odid", odid);
					data.putString("name", gOrder.getProductName());
					data.putString("osn", osn);

					message.setData(data);
					// 0x0101 is the code activeHandler switches on; the two must match.
					message.what = 0x0101;
					activeHandler.sendMessage(message);
				}

			} catch (Exception e) {
				// Any failure in the request or the casts is passed to CommonTools.sendException
				// with its flag set to false.
				CommonTools.sendException(e,PaymentActivity.this,false);
			}
		}
	});

	/**
	 * 激活handler
	 */
	private Handler activeHandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The handler is created during field initialisation without a Looper argument, so it
			// binds to the thread that builds the activity, the main thread, and may touch views.
			switch (msg.what) {
			case 0x0101:
				Bundle bundle = msg.getData();
				String status = bundle.getString("status");
				if ("success".equals(status)) {
					// If type is missing it defaults to -1, which matches neither case, so nothing
					// happens.
					int type = bundle.getInt("type", -1);
					switch (type) {
					// Type 0 shows the start dialog with the product name, order id and order
					// serial from the worker.
					case 0:
						String proName = bundle.getString("name");
						final int odid = bundle.getInt("odid", 0);
						final String osn = bundle.getString("osn");
						startDialog(PaymentActivity.this, proName, odid, osn);
						break;

					// Type 1 closes this screen, selects the ORDER_ACTIVITY tab in HomeActivity
					// and moves OrderActivity's pager to index 1.
					case 1:
						closeActivity();
						HomeActivity.setCurrentTabByTag("ORDER_ACTIVITY");
						OrderActivity.mPagerSetCurrentItem(1);
						break;
					}

				}
				break;
			}

			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is caught on key-down to show the exit confirmation; returning true consumes the
		// key so the activity is not finished directly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			closeDialog(this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 加载动画
		dialog = new LoadingDialog(this);
		// The loading dialog stays up until loadingHandler finishes filling the views and
		// dismisses it.
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Intent intent = getIntent();
					ConfirmOrder order = (ConfirmOrder) intent.getSerializableExtra("order");
					// getDoubleExtra returns 0 when an extra is absent, so these boxed values are
					// never null at this point.
					Double codePrice = intent.getDoubleExtra("codePrice", 0);
					Double total = intent.getDoubleExtra("total", 0);
					cardno = intent.getStringExtra("cardno");
					// The application object is kept in gapp; loadingHandler and the voucher and
					// promo rows write the order back through it.
					gapp = (GlobalApplication) getApplicationContext(); // 获取全局变量对象
					// An order passed in the intent replaces the one held by the application.
					// Without one, the order and card number kept in GlobalApplication are reused.
					if(order != null){
						gapp.setOrder(order);
						gapp.setCardno(cardno);
					} else{
						order = gapp.getOrder();
						cardno = gapp.getCardno();
					}
					// If neither the intent nor GlobalApplication has an order, this throws and
					// the catch below handles it.
					pid = order.getPid();
					UserBiz biz = new UserBizImpl();
					// 查询图片信息
					Bitmap bitmap = biz.findProductImgByPid(getApplicationContext(), order.getPid());

					// 将数据封装到消息对象
					Message message = new Message();
					Bundle data = new Bundle();
					data.putSerializable("order", order);
					data.putParcelable("bitmap", bitmap);
					data.putString("cardno", cardno);
					// Only non-zero amounts go into the bundle. loadingHandler's getDouble returns
					// 0.0 for a missing key, so an absent amount and a zero amount are handled the
					// same way.
					if (codePrice != null && codePrice != 0) {
						data.putDouble("codePrice", codePrice);
					}
					if (total != null && total != 0) {
						data.putDouble("total", total);
					}
					message.setData(data);
					// loadingHandler handles this code; it must match the case there.
					message.what = 0x0101;
					loadingHandler.sendMessage(message);

				} catch (Exception e) {
					CommonTools.sendException(e,PaymentActivity.this,false);
				}

			}
		}).start();

	}

	private Handler loadingHandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 0x0101:
				Bundle bundle = msg.getData(); // 获取读取信息
				// Runs on the main thread; gOrder from here on is the instance every listener and
				// gapp share.
				gOrder = (ConfirmOrder) bundle.getSerializable("order"); // 订单信息
				Bitmap bitmap = (Bitmap) bundle.getParcelable("bitmap"); // 产品图片
				gCodePrice = bundle.getDouble("codePrice"); // 促销码
				gTotal = bundle.getDouble("total"); // 会员卷

				String name = gOrder.getMbi().getName();
				String identification = gOrder.getMbi().getIdentification();
				String address = gOrder.getMbi().getAddress();
				String telephone = gOrder.getMbi().getTelephone();

				paymentProductNameTv.setText(gOrder.getProductName());
				paymentCountTv.setText("x" + gOrder.getProductCount());
				paymentPriceTv.setText("￥" + gOrder.getPrice() + "元");
				paymentProductIv.setImageBitmap(bitmap);
				paymentSaleTv.setText("-￥" + gOrder.getDiscount() + "元");
				paymentMemberDiscountTv.setText("-￥" + gOrder.getJgv() + "元");
				paymentPromoCodeTv.setText("-￥" + gOrder.getPrefer() + "元");
				// An empty detail leaves the label's current text in place instead of overwriting
				// it.
				if (!"".equals(name)) {
					paymentNameTv.setText(gOrder.getMbi().getName());
				}
				if (!"".equals(identification)) {
					paymentIdentityCodeTv.setText(gOrder.getMbi().getIdentification());
				}
				if (!"".equals(address)) {
					paymentAddressTv.setText(gOrder.getMbi().getAddress());
				}
				if (!"".equals(telephone)) {
					paymentPhoneTv.setText(gOrder.getMbi().getTelephone());
				}
				// The subtotal is shown as received and then reduced by each non-zero amount. For
				// subtotal 100, codePrice 10 and total 20 it shows 90, then 70; the promo line
				// reads -￥10.0元, the voucher line -￥20.0元, and prefer and jgv become 10 and 20.
				paymentBottomTotalTv.setText("小计:￥" + gOrder.getSubtotal() + "元");
				if (gCodePrice != null && gCodePrice != 0) {
					gOrder.setSubtotal(gOrder.getSubtotal() - gCodePrice);
					paymentBottomTotalTv.setText("小计:￥" + gOrder.getSubtotal() + "元");
					paymentPromoCodeTv.setText("-￥" + String.valueOf(gCodePrice) + "元");
					gOrder.setPrefer(gCodePrice);
				}
				if (gTotal != null && gTotal != 0) {
					gOrder.setSubtotal(gOrder.getSubtotal() - gTotal);
					paymentBottomTotalTv.setText("小计:￥" + gOrder.getSubtotal() + "元");
					paymentMemberDiscountTv.setText("-￥" + String.valueOf(gTotal) + "元");
					gOrder.setJgv(gTotal);
				}

				// Brings the fields into line with the order. When no amounts came in the intent,
				// they pick up whatever prefer and jgv the order already had, and the row
				// listeners add those amounts back.
				gCodePrice = gOrder.getPrefer();
				gTotal = gOrder.getJgv();

				// For product type 1, the name, identity code and address titles are relabelled
				// for a company; the phone title and every other type keep the layout's titles.
				switch (gOrder.getProductType()) {
				case 1:
					paymentNameTitleTv.setText("企业名称");
					paymentIdentityCodeTitleTv.setText("营业执照号");
					paymentAddressTitleTv.setText("企业地址");
					break;
				}

				// The stored order already has the deductions applied, so later readers of
				// GlobalApplication see the reduced subtotal.
				gapp.setOrder(gOrder);
				dialog.dismiss();
				break;
			}
			return false;
		}
	});

	/**
	 * 触发激活成功对话框
	 * 
	 * @param contest
	 *            上下文
	 * @param proName
	 *            产品名称
	 * @param odid
	 *            订单号
	 * @param osn
	 *            订单编号
	 */
	private void startDialog(Context contest, final String proName, final int odid, final String osn) {
		// The content view is replaced after show(), because AlertDialog builds its own layout
		// when it is first shown and would cover a layout set earlier.
		exitDialog = new AlertDialog.Builder(contest).create();
		exitDialog.show();
		exitDialog.getWindow().setContentView(R.layout.message_dialog_layout);
		dialogTitle = (TextView) exitDialog.getWindow().findViewById(R.id.message_title_tv);
		dialogContent = (TextView) exitDialog.getWindow().findViewById(R.id.message_content_tv);
		messageCancel = (ImageButton) exitDialog.getWindow().findViewById(R.id.message_cancel);
		messageConfirmBtn = (Button) exitDialog.getWindow().findViewById(R.id.message_confirm_btn);
		messageCancleBtn = (Button) exitDialog.getWindow().findViewById(R.id.message_cancle_btn);

		dialogTitle.setText("激活提示");
		dialogContent.setText("激活成功!您需要启动产品吗?");
		messageConfirmBtn.setText("立即启动");
		messageCancleBtn.setText("取消");

		// Starting passes pid, product name, order id and serial to EditAppealActivity and
		// dismisses the dialog without closing this screen.
		messageConfirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle pBundle = new Bundle();
				pBundle.putInt("pid", pid);
				pBundle.putString("proName", proName);
				pBundle.putInt("odid", odid);
				pBundle.putString("osn", osn);
				openActivity(EditAppealActivity.class, pBundle);
				exitDialog.dismiss();

			}
		});

		// Cancelling or tapping X closes this screen as well as the dialog.
		messageCancleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();
				exitDialog.dismiss();
			}
		});

		messageCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();
				exitDialog.dismiss();

			}
		});
	}

	/**
	 * 触发返回键退出对话框
	 * 
	 * @param contest
	 *            上下文
	 */
	private void closeDialog(Context contest) {
		// Built the same way as startDialog, with the content set after show().
		exitDialog = new AlertDialog.Builder(contest).create();
		exitDialog.show();
		exitDialog.getWindow().setContentView(R.layout.message_dialog_layout);
		dialogTitle = (TextView) exitDialog.getWindow().findViewById(R.id.message_title_tv);
		dialogContent = (TextView) exitDialog.getWindow().findViewById(R.id.message_content_tv);
		messageCancel = (ImageButton) exitDialog.getWindow().findViewById(R.id.message_cancel);
		messageConfirmBtn = (Button) exitDialog.getWindow().findViewById(R.id.message_confirm_btn);
		messageCancleBtn = (Button) exitDialog.getWindow().findViewById(R.id.message_cancle_btn);

		dialogTitle.setText("激活提示");
		dialogContent.setText("您还没激活产品,确定要退出吗?");
		messageConfirmBtn.setText("退出");
		messageCancleBtn.setText("取消");

		// Only the exit button closes the screen; cancel and the X just dismiss the dialog and
		// leave the user on the payment page.
		messageConfirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();
				exitDialog.dismiss();
			}
		});

		messageCancleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
			}
		});

		messageCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();

			}
		});
	}
}
