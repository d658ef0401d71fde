/*
 * Lists recharge records, one row per OrderEntity, showing date, price, product name and order
 * number. getView inflates or recycles a row, keeping the looked-up views in a ViewHolder stored
 * as the row's tag. It rewrites the four texts on each call. Rows have no click handling.
 */
package com.dalratec.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.entity.OrderEntity;

import java.util.List;

/**
 * 充值记录adapter类
 */
public class RechargeRecordAdapter extends BaseAdapter{

	private Context ctx;
	private List<OrderEntity>coll;
	private LayoutInflater mInflater;
	
	public RechargeRecordAdapter(Context ctx, List<OrderEntity> coll){
		this.ctx = ctx;
		this.coll = coll;
		mInflater = LayoutInflater.from(ctx);
	}
	public RechargeRecordAdapter(){
		super();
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
		// The position doubles as the id, so ids follow list order.
		return position;
	}
	/**
	 * Static, so every instance shares one slot; getView reassigns it on each call and reads it
	 * only within that call.
	 */
	public static ViewHolder viewHolder = null;
	public class ViewHolder{
		public TextView orderDateTv;
		public TextView pronameTv;
		public TextView priceTv;
		public ImageView imageIv;
		public TextView osnTv;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder = new ViewHolder();
		OrderEntity entity = coll.get(position);
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.user_recharge_record, null);
			viewHolder.imageIv = (ImageView) convertView.findViewById(R.id.user_recharge_record_iv);
			viewHolder.orderDateTv = (TextView) convertView.findViewById(R.id.user_recharge_record_date_tv);
			viewHolder.priceTv = (TextView) convertView.findViewById(R.id.user_recharge_record_price_tv);
			viewHolder.pronameTv = (TextView) convertView.findViewById(R.id.user_recharge_record_proname_tv);
			viewHolder.osnTv = (TextView) convertView.findViewById(R.id.user_recharge_record_osn_tv);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String datetime = entity.getDatetime();
		// Keeps the first 10 characters of datetime. A shorter string makes substring throw
		// StringIndexOutOfBoundsException, and a null one throws NullPointerException.
		viewHolder.orderDateTv.setText("日期:" + datetime.substring(0, 10));
		// String concatenation prints the price in its own toString form, with the fraction kept,
		// unlike the adapters here that call intValue.
		viewHolder.priceTv.setText("￥" + entity.getPrice() + "元");
		viewHolder.pronameTv.setText(entity.getProName());
		viewHolder.osnTv.setText("订单号:" + entity.getOsn());
		return convertView;
	}

}
