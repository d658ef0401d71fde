/*
 * Shows orders with their product name, image, last message and the time it was sent. getView
 * inflates or recycles a row, caching its views in a ViewHolder stored as the row's tag, then
 * fills every view from the OrderEntity at that position. The adapter attaches no click handlers
 * and never changes coll.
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
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.DateUtil;
import com.dalratec.app.entity.OrderEntity;

import java.util.List;

/**
 * 待付款订项adapter
 */
public class ObligationAdapter extends BaseAdapter{

	private Context ctx;
	private List<OrderEntity> coll;
	private LayoutInflater mInflater;
	public ObligationAdapter(){
		super();
	}
	public ObligationAdapter(Context ctx, List<OrderEntity> coll){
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
		// The position doubles as the id, so ids follow list order, not the orders themselves.
		return position;
	}
	/**
	 * Static, so every instance shares one slot; getView reassigns it on each call and reads it
	 * only within that call.
	 */
	public static ViewHolder viewHolder = null;
	public class ViewHolder{
		public TextView contentTv;
		public TextView pronameTv;
		public TextView timeTv;
		public ImageView imageIv;
	}

	/**
	 * Each bind writes all four views, so a recycled row shows only the current entity's data.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder = new ViewHolder();
		OrderEntity entity = coll.get(position);
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.order_list_item_obligation, null);
			viewHolder.contentTv = (TextView) convertView.findViewById(R.id.obligation_content_tv);
			viewHolder.imageIv = (ImageView) convertView.findViewById(R.id.obligation_image_iv);
			viewHolder.pronameTv = (TextView) convertView.findViewById(R.id.obligation_proname_tv);
			viewHolder.timeTv = (TextView) convertView.findViewById(R.id.obligation_time_tv);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// A null or empty message clears contentTv, so a recycled row keeps no other order's text.
		if(entity.getLastMessage() != null && !"".equals(entity.getLastMessage())){
			// The message passes through CommonTools.subString with a limit of 20 before display.
			viewHolder.contentTv.setText(CommonTools.subString(entity.getLastMessage(), 20));
		}else{
			viewHolder.contentTv.setText("");
		}
		if(entity.getLastMessageTime() != null && !"".equals(entity.getLastMessageTime())){
			// The stored time string is parsed to a timestamp, then formatted for chat-style
			// display. Null or empty clears timeTv.
			long timesamp = DateUtil.getTimestampByStr(entity.getLastMessageTime());
			viewHolder.timeTv.setText(DateUtil.getChatTime(timesamp));
		}else{
			viewHolder.timeTv.setText("");
		}
		viewHolder.pronameTv.setText(entity.getProName());
		// The bitmap is set on every bind, so a recycled row never keeps another order's image.
		viewHolder.imageIv.setImageBitmap(entity.getProImage());
		return convertView;
	}

}
