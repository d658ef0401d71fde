/*
 * Shows a list of Voucher objects in rows of the use_user_voucher layout for UseVoucherActivity,
 * giving each voucher's amount, number, status and a date. The user picks one voucher either with
 * its radio button or by tapping the row body. The pick is stored in checkedVoucher and the amount
 * goes to the activity's changeTotalText. notifyDataSetChanged then rebinds each visible row's
 * button against that choice. Rows are reused through a ViewHolder kept in each view's tag.
 */
package com.dalratec.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.UseVoucherActivity;
import com.dalratec.app.entity.Voucher;

import java.util.List;

public class UseVoucherAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Voucher> coll;
	private UseVoucherActivity ctx;
	// the one voucher shown as selected
	private Voucher checkedVoucher;
	/**
	 * This field is static, so every instance of the class shares it, and each getView call sets
	 * it again before using it.
	 */
	public static ViewHolder viewHolder = null;

	public UseVoucherAdapter() {

	}

	public UseVoucherAdapter(UseVoucherActivity context, List<Voucher> coll) {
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
		// A new holder is built on every call, but it is kept only when a new row is inflated; a
		// reused row switches to the holder saved in its tag.
		viewHolder = new ViewHolder();
		final Voucher entity = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.use_user_voucher, null);
			viewHolder.orderDateTv = (TextView) convertView.findViewById(R.id.user_voucher_date_tv);
			viewHolder.priceTv = (TextView) convertView.findViewById(R.id.user_voucher_price_tv);
			viewHolder.pronameTv = (TextView) convertView.findViewById(R.id.user_voucher_proname_tv);
			viewHolder.statusTv = (TextView) convertView.findViewById(R.id.user_voucher_status_tv);
			viewHolder.useVoucherRadioBtn = (RadioButton) convertView.findViewById(R.id.use_voucher_radio_btn);
			viewHolder.useVoucherBodyRl = (LinearLayout) convertView.findViewById(R.id.use_voucher_body_rl);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// An amount of 50 reads 代金券: 50元 (voucher: 50 yuan), and the id line reads NO. followed by
		// the id.
		viewHolder.priceTv.setText("代金券: " + entity.getAmount() + "元");
		viewHolder.pronameTv.setText("NO." + entity.getId());
		// Status 0 means unused and 2 means expired, and both show the expiry date; 1 means used
		// and shows the use date. Any other value leaves the status and date views with the text
		// the reused row last held.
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
		// The listener is replaced on every bind so that a recycled button reports the current
		// row's amount. The checked state is set while no listener is attached, so binding reports
		// nothing; a check selects this voucher and unchecks the other rows.
		viewHolder.useVoucherRadioBtn.setOnCheckedChangeListener(null);
		// This compares by reference, so only the exact object saved by the listener shows as
		// checked, and no row does while checkedVoucher is still null.
		viewHolder.useVoucherRadioBtn.setChecked(entity == checkedVoucher);
		viewHolder.useVoucherRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				checkedVoucher = entity;
				notifyDataSetChanged();
				ctx.changeTotalText(entity.getAmount());
			}
		});
		// keep this row's radio button; the static holder points at the last bound row
		final RadioButton rowRadioBtn = viewHolder.useVoucherRadioBtn;
		viewHolder.useVoucherBodyRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the button was unchecked, this line fires the listener above, which also
				// calls changeTotalText, so the activity gets the same amount twice; if it was
				// already checked, only the call below runs.
				rowRadioBtn.setChecked(true);
				ctx.changeTotalText(entity.getAmount());
			}
		});

		return convertView;
	}

	public class ViewHolder {
		public TextView orderDateTv;
		public TextView pronameTv;
		public ImageView imageIv;
		public TextView priceTv;
		public TextView statusTv;
		public RadioButton useVoucherRadioBtn;
		public LinearLayout useVoucherBodyRl;
	}

}
