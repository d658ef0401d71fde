/*
 * Shows bought orders and lets the user file an appeal on one. getView inflates or recycles a row
 * through a tagged ViewHolder. It fills the date, order number, price per unit, product name,
 * image and usage count from the OrderEntity at that position. It then wires the row's button to
 * open EditAppealActivity with that order's pid, product name, odid and order number.
 */
package com.dalratec.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.EditAppealActivity;
import com.dalratec.app.entity.OrderEntity;

import java.util.List;

/**
 * 订项中已购买adapter类
 */
public class PurchasedAdapter extends BaseAdapter{

	private List<OrderEntity> coll;
	private Context ctx;
	private LayoutInflater mInflater;
	public PurchasedAdapter() {
		super();
	}
	public PurchasedAdapter(Context ctx, List<OrderEntity> coll) {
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
		return position;
	}
	/**
	 * Static, so every instance shares one slot; getView reassigns it on each call and reads it
	 * only within that call.
	 */
	public static ViewHolder viewHolder = null;
	public class ViewHolder {
		public TextView orderDateTv;
		public TextView osnTv;
		public TextView priceTv;
		public TextView pronameTv;
		public ImageView imageIv;
		public Button buyBtn;
		public TextView countTv;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder = new ViewHolder();
		final OrderEntity entity = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_list_item_purchased,
					null);
			viewHolder.buyBtn = (Button) convertView
					.findViewById(R.id.purchased_buy_btn);
			viewHolder.imageIv = (ImageView) convertView
					.findViewById(R.id.purchased_image_iv);
			viewHolder.orderDateTv = (TextView) convertView
					.findViewById(R.id.purchased_order_date_tv);
			viewHolder.osnTv = (TextView) convertView
					.findViewById(R.id.purchased_osn_tv);
			viewHolder.priceTv = (TextView) convertView
					.findViewById(R.id.purchased_price_tv);
			viewHolder.pronameTv = (TextView) convertView
					.findViewById(R.id.purchased_proname_tv);
			viewHolder.countTv = (TextView) convertView
					.findViewById(R.id.purchased_count_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Keeps the datetime text up to its last space, so "AB CD" shows as "AB". A value with no
		// space makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		viewHolder.orderDateTv.setText("购买日期:" + entity.getDatetime().substring(0, entity.getDatetime().lastIndexOf(" ")));
		viewHolder.osnTv.setText("订单号:" + entity.getOsn());
		// intValue drops any fraction, so a price of 12.5 with unit U shows as 12元/U.
		viewHolder.priceTv.setText(entity.getPrice().intValue() +"元/" + entity.getUnit());
		viewHolder.pronameTv.setText(entity.getProName());
		viewHolder.imageIv.setImageBitmap(entity.getProImage());
		int count = entity.getTimes();
		// The count text is written first and then overwritten for -1. A times value of 3 shows
		// x3, and -1 shows the unlimited label instead of x-1.
		viewHolder.countTv.setText("x"+entity.getTimes());
		if(count == -1){
			viewHolder.countTv.setText("无限次");
		}
		// The listener is rebound on every call, so a recycled button sends the current entity's
		// fields.
		viewHolder.buyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(ctx, EditAppealActivity.class);
				in.putExtra("pid", entity.getPid());
				in.putExtra("proName", entity.getProName());
				in.putExtra("odid", entity.getOdid());
				in.putExtra("osn", entity.getOsn());
				ctx.startActivity(in);
			}
		});
		return convertView;
	}

}
