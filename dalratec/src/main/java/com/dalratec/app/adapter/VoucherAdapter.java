/*
 * Shows a list of Voucher objects in rows of the user_voucher layout for display only, giving the
 * amount, the number, a status label and the date that matches that status. Rows are reused
 * through a ViewHolder stored in each view's tag. There is no click handling or selection state.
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
import com.dalratec.app.entity.Voucher;

import java.util.List;

public class VoucherAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Voucher> coll;
	private Context ctx;
	public static ViewHolder viewHolder = null;

	public VoucherAdapter() {

	}

	public VoucherAdapter(Context context, List<Voucher> coll) {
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
		// This holder is built fresh on each call, but it is dropped in favour of the tagged
		// holder when convertView is reused.
		viewHolder = new ViewHolder();
		Voucher entity = coll.get(position);
		if (convertView == null) {
			// The layout is inflated with a null parent, so the layout_ attributes on its root are
			// not applied.
			convertView = mInflater.inflate(R.layout.user_voucher, null);
			viewHolder.orderDateTv = (TextView) convertView.findViewById(R.id.user_voucher_date_tv);
			viewHolder.priceTv = (TextView) convertView.findViewById(R.id.user_voucher_price_tv);
			viewHolder.pronameTv = (TextView) convertView.findViewById(R.id.user_voucher_proname_tv);
			viewHolder.statusTv = (TextView) convertView.findViewById(R.id.user_voucher_status_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.priceTv.setText("代金券: " + entity.getAmount() + "元");
		viewHolder.pronameTv.setText("NO." + entity.getId());
		// 0 shows unused with the expiry date, 1 shows used with the use date, and 2 shows expired
		// with the expiry date. Other values skip both setText calls and leave the reused row's
		// old text.
		switch (entity.getStatus()) {
		case 0:
			viewHolder.statusTv.setText("未使用");
			viewHolder.orderDateTv.setText("过期日期: " + entity.getDateExpiration());
			break;
		case 1:
			viewHolder.statusTv.setText("已使用");
			viewHolder.orderDateTv.setText("使用日期: " + entity.getDateUse());
			break;
		case 2:
			viewHolder.statusTv.setText("已过期");
			viewHolder.orderDateTv.setText("过期日期: " + entity.getDateExpiration());
			break;

		default:
			break;
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView orderDateTv;
		public TextView pronameTv;
		public ImageView imageIv;
		public TextView priceTv;
		public TextView statusTv;
	}

}
