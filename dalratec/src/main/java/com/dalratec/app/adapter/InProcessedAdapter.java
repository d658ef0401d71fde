/*
 * Shows in-progress orders in a list and lets the user pay for or cancel each one. getView
 * inflates or recycles a row, fills it from the OrderEntity at that position and wires two click
 * handlers to that entity. The pay button opens ToPaymentActivity with a pay URL built from the
 * server address and the order number. The close icon opens deleteDialog. Its confirm button calls
 * cancleOrder on a background thread. On a success status it sends message 257, carrying the order
 * number, to delHandler, which removes that order from coll and refreshes the list.
 */
package com.dalratec.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.PaymentActivity;
import com.dalratec.app.activity.ToPaymentActivity;
import com.dalratec.app.biz.OrderBiz;
import com.dalratec.app.biz.OrderBizImpl;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.ui.LoadingDialog;
import com.dalratec.app.entity.ConfirmOrder;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.OrderEntity;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.ServicesAPI;

import java.util.List;
import java.util.Map;

/**
 * 订项中进行中adapter类
 */
public class InProcessedAdapter extends BaseAdapter{

	/**
	 * Backing list, held by reference from the caller and shrunk in place by delHandler when a
	 * cancellation succeeds.
	 */
	private List<OrderEntity> coll;
	private Context ctx;
	private LayoutInflater mInflater;
	private LoadingDialog dialog;
	private int pid;
	/**
	 * exitDialog and the views below belong to the most recent confirmation dialog; each
	 * deleteDialog call replaces them, and its button listeners dismiss whatever exitDialog holds
	 * at click time.
	 */
	private AlertDialog exitDialog;
	private TextView dialogTitle;
	private TextView dialogContent;
	private ImageButton messageCancel;
	private Button messageConfirmBtn;
	private Button messageCancleBtn;
	public InProcessedAdapter() {
		super();
	}
	public InProcessedAdapter(Context ctx, List<OrderEntity> coll) {
		this.ctx = ctx;
		this.coll = coll;
		mInflater = LayoutInflater.from(ctx);
	}
	
	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so the ids of later rows shift down by one when
		// delHandler removes an earlier row.
		return position;
	}
	/**
	 * Static, so every instance of this adapter shares one slot; getView reassigns it on each call
	 * and reads it only within that call.
	 */
	public static ViewHolder viewHolder = null;
	public class ViewHolder {
		public TextView osnTv;
		public TextView priceTv;
		public TextView pronameTv;
		public Button buyBtn;
		public ImageView closeIv;
		public ImageView imageIv;
	}

	/**
	 * A fresh layout has its views looked up once and stored as the tag, while a recycled one
	 * reuses the tagged holder. Every text, image and listener is set on each call, so a recycled
	 * row shows and acts on the current entity.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		viewHolder = new ViewHolder();
		final OrderEntity entity = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.order_list_item_in_processed, null);
			viewHolder.osnTv = (TextView) convertView
					.findViewById(R.id.in_processed_order_osn_tv);
			viewHolder.buyBtn = (Button) convertView
					.findViewById(R.id.in_processed_buy_btn);
			viewHolder.closeIv = (ImageView) convertView
					.findViewById(R.id.in_processed_close_iv);
			viewHolder.imageIv = (ImageView) convertView
					.findViewById(R.id.in_processed_image_iv);
			viewHolder.priceTv = (TextView) convertView
					.findViewById(R.id.in_processed_price_tv);
			viewHolder.pronameTv = (TextView) convertView
					.findViewById(R.id.in_processed_proname_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.osnTv.setText("订单号:" + entity.getOsn());
		// intValue drops any fraction, so a price of 12.5 shows as 12 followed by the unit
		// character.
		viewHolder.priceTv.setText(entity.getPrice().intValue() +"元");
		viewHolder.pronameTv.setText(entity.getProName());
		viewHolder.imageIv.setImageBitmap(entity.getProImage());
		viewHolder.buyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The loading dialog is dismissed right after startActivity returns, and that call
				// does not wait for the new screen to appear.
				dialog = new LoadingDialog(ctx);
				dialog.show();
				Intent in = new Intent(ctx, ToPaymentActivity.class);
				// The order number ends the path, so an osn of A1 yields SERVER_URL followed by
				// /order/orderPay/A1.
				in.putExtra("URL", ServicesAPI.SERVER_URL + "/order/orderPay/"+entity.getOsn());
				ctx.startActivity(in);
				dialog.dismiss();
			}
		});
		viewHolder.closeIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The order number, not the position, picks the row removed once cancellation
				// succeeds.
				deleteDialog(v.getContext(),entity.getOsn());
			}
		});
		return convertView;
	}
	private Thread loadingThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			try {
				Context appCtx = ctx.getApplicationContext();
				MUserinfo user = CommonTools.getMUserinfo(appCtx);
				OrderBiz orderService = new OrderBizImpl();
				Map<String,Object> bbimap = orderService.findBBOI(user.getId(), pid);
				if("success".equals(((ResultVO)bbimap.get("result")).getStatus())){
					ConfirmOrder order = (ConfirmOrder)bbimap.get("order");
					Intent in = new Intent(ctx, PaymentActivity.class);
					Bundle b = new Bundle();
					b.putSerializable("order", order);
					in.putExtras(b);
					ctx.startActivity(in);
				}
				dialog.dismiss();
			} catch (Exception e) {
				CommonTools.sendException(e, null, false);
			}
		}
	});
	// Removes the deleted order from the list on the UI thread
	private Handler delHandler = new Handler(new Handler.Callback() {
		
		// Built without a Looper, this Handler is bound to the thread that constructs the adapter,
		// so coll changes and notifyDataSetChanged run there rather than on the cancel thread.
		// Returning false lets Handler also run its own handleMessage after this callback.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				Bundle b = msg.getData();
				String osn = b.getString("osn");
				// Removes by order number, since an earlier removal shifts the indexes.
				for (int i = 0; i < coll.size(); i++) {
					// Only the first match is removed, so two rows sharing an order number lose
					// one row per message.
					if (osn.equals(coll.get(i).getOsn())) {
						coll.remove(i);
						break;
					}
				}
				// Runs even when no row matched, which just redraws the unchanged list.
				notifyDataSetChanged();
				break;

			default:
				break;
			}
			return false;
		}
	});
	/**
	 * Builds a confirmation dialog for one order number. show() comes before
	 * getWindow().setContentView so the custom layout replaces the built-in one, and the
	 * findViewById calls must follow setContentView or they return null.
	 */
	private void deleteDialog(final Context ctx, final String osn) {
		exitDialog = new AlertDialog.Builder(ctx).create();
		exitDialog.show();
		exitDialog.getWindow().setContentView(R.layout.message_dialog_layout);
		dialogTitle = (TextView) exitDialog.getWindow().findViewById(R.id.message_title_tv);
		dialogContent = (TextView) exitDialog.getWindow().findViewById(R.id.message_content_tv);
		messageCancel = (ImageButton) exitDialog.getWindow().findViewById(R.id.message_cancel);
		messageConfirmBtn = (Button) exitDialog.getWindow().findViewById(R.id.message_confirm_btn);
		messageCancleBtn = (Button) exitDialog.getWindow().findViewById(R.id.message_cancle_btn);
		dialogTitle.setText("订单提示");
		dialogContent.setText("确定要删除该订单吗?");
		messageConfirmBtn.setText("确定");
		messageCancleBtn.setText("取消");
		messageConfirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The cancel call runs off the UI thread. A non-success status leaves the list
				// untouched, and exceptions go to CommonTools.sendException.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							OrderBiz service = new OrderBizImpl();
							ResultVO result = service.cancleOrder(osn);
							if("success".equals(result.getStatus())){
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("osn", osn);
								msg.what = 257;
								msg.setData(b);
								delHandler.sendMessage(msg);
							}
						} catch (Exception e) {
							CommonTools.sendException(e, null, false);
						}
					}
				}).start();
				// The dialog closes at once without waiting for the cancel call; the row
				// disappears later, and only if delHandler receives the message.
				exitDialog.dismiss();
			}
		});
		// The cancel text button and the close icon below both only dismiss the dialog and send
		// nothing.
		messageCancleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				exitDialog.dismiss();
			}
		});
		messageCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				exitDialog.dismiss();
			}
		});
	}

}
