/*
 * Shows a list of OrderEntity orders in rows of the user_expense_calendar layout, giving each
 * order's date, price, product name, product image and order number. Rows are reused through a
 * ViewHolder kept in each view's tag. The adapter only reads the list it was given.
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

public class UserExpenseCalendarAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<OrderEntity> coll;
	private Context ctx;
	/**
	 * This field is static and shared by all instances, and each getView call sets it again.
	 */
	public static ViewHolder viewHolder = null;

	public UserExpenseCalendarAdapter() {

	}

	public UserExpenseCalendarAdapter(Context context, List<OrderEntity> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup container) {
		// When convertView is reused, this holder is replaced by the one saved in its tag.
		viewHolder = new ViewHolder();
		OrderEntity entity = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_expense_calendar, null);
			viewHolder.imageIv = (ImageView) convertView.findViewById(R.id.user_expense_calendar_iv);
			viewHolder.orderDateTv = (TextView) convertView.findViewById(R.id.user_expense_calendar_date_tv);
			viewHolder.priceTv = (TextView) convertView.findViewById(R.id.user_expense_calendar_price_tv);
			viewHolder.pronameTv = (TextView) convertView.findViewById(R.id.user_expense_calendar_proname_tv);
			viewHolder.osnTv = (TextView) convertView.findViewById(R.id.user_expense_calendar_osn_tv);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String datetime = entity.getDatetime();
		// Only the first ten characters of the datetime string are kept; a shorter string makes
		// substring throw StringIndexOutOfBoundsException, and a null one throws
		// NullPointerException.
		viewHolder.orderDateTv.setText("日期: " + datetime.substring(0, 10));
		// A price of 30 renders as ￥30元.
		viewHolder.priceTv.setText("￥" + entity.getPrice() + "元");
		viewHolder.pronameTv.setText(entity.getProName());
		// Every holder view is set on each bind, so nothing from a reused row's earlier order
		// shows through.
		viewHolder.imageIv.setImageBitmap(entity.getProImage());
		viewHolder.osnTv.setText("订单号:" + entity.getOsn());
		return convertView;
	}

	public class ViewHolder {
		public TextView orderDateTv;
		public TextView pronameTv;
		public ImageView imageIv;
		public TextView priceTv;
		public TextView osnTv;
	}

}
