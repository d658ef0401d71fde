/*
 * Lists orders waiting for a review and opens the review screen for one. getView inflates or
 * recycles a row via a tagged ViewHolder and fills it from the OrderEntity at that position. The
 * entity's status decides whether goneTv or the review button is shown. Clicking the button packs
 * odid, product name, price and the product image, as PNG bytes, into an Intent for
 * EvaluateActivity.
 */
package com.dalratec.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.EvaluateActivity;
import com.dalratec.app.entity.OrderEntity;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 订项中待评价adapter类
 */
public class ToEvaluateAdapter extends BaseAdapter{
	private List<OrderEntity> coll;
	
	private Context ctx;
	
	private LayoutInflater mInflater;
	
	public ToEvaluateAdapter(){
		super();
	}
	public ToEvaluateAdapter(Context ctx, List<OrderEntity> coll){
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
	public class ViewHolder{
		public TextView orderDateTv;
		public TextView osnTv;
		public TextView priceTv;
		public TextView pronameTv;
		public ImageView imageIv;
		public Button buyBtn;
		public TextView goneTv;
		public TextView contentTv;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder = new ViewHolder();
		final OrderEntity entity = coll.get(position);
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.order_list_item_to_evaluate, null);
			viewHolder.buyBtn = (Button) convertView.findViewById(R.id.to_evaluate_buy_btn);
			viewHolder.imageIv = (ImageView) convertView.findViewById(R.id.to_evaluate_image_iv);
			viewHolder.orderDateTv = (TextView) convertView.findViewById(R.id.to_evaluate_order_date_tv);
			viewHolder.osnTv = (TextView) convertView.findViewById(R.id.to_evaluate_osn_tv);
			viewHolder.priceTv = (TextView) convertView.findViewById(R.id.to_evaluate_price_tv);
			viewHolder.pronameTv = (TextView) convertView.findViewById(R.id.to_evaluate_proname_tv);
			viewHolder.goneTv = (TextView) convertView.findViewById(R.id.to_evaluate_gone_tv);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		if(entity.getDatetime() != null && !"".equals(entity.getDatetime())){
			// Drops the first two characters and everything from the last colon, so "ABCD:EF:GH"
			// shows as "CD:EF". A non-empty value with no colon gives an end of -1, and substring
			// throws. Null or empty falls back to the unfinished label.
			viewHolder.orderDateTv.setText("完成日期: " + entity.getDatetime().substring(2,entity.getDatetime().lastIndexOf(":")));
		}else{
			viewHolder.orderDateTv.setText("完成日期:未完成");
		}
		viewHolder.osnTv.setText("订单号: " + entity.getOsn());
		// toString keeps the full price, with the fraction, before the unit.
		viewHolder.priceTv.setText(entity.getPrice().toString() + "元/" + entity.getUnit());
		viewHolder.pronameTv.setText(entity.getProName());
		viewHolder.imageIv.setImageBitmap(entity.getProImage());
		// Both branches set both views, so a recycled row never keeps the previous order's
		// visibility. Status 1 hides the button, and any other value shows it.
		if(entity.getStatus() == 1){
			viewHolder.goneTv.setVisibility(View.VISIBLE);
			viewHolder.buyBtn.setVisibility(View.GONE);
		}else{
			viewHolder.goneTv.setVisibility(View.GONE);
			viewHolder.buyBtn.setVisibility(View.VISIBLE);
		}
		// The listener is rebound on every call, so a recycled button sends the current entity's
		// data.
		viewHolder.buyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(ctx, EvaluateActivity.class);
				in.putExtra("odid", entity.getOdid());
				in.putExtra("proName", entity.getProName());
				in.putExtra("price", entity.getPrice());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Compressing to PNG turns the Bitmap into a byte array for the extra. PNG is
				// lossless, so the quality argument 100 is ignored.
				entity.getProImage().compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bitmapByte = baos.toByteArray();
				in.putExtra("proImage", bitmapByte);
				ctx.startActivity(in);
			}
		});
		return convertView;
	}

}
