/*
 * Turns a list of order messages into list rows, choosing icon, headline, body text and whether a
 * detail block shows by comparing each message's type string. The creation time, stored as
 * seconds, is formatted twice: with the year for the detail line and without it for the short
 * time. Cancellation and payment bodies get colored spans whose offsets are counted from the fixed
 * text around the order number and amount. setOrders replaces the list and notifies the view to
 * redraw.
 */
package com.weldero.msater.message.adapter;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.bean.message.MessageOrder;
import com.weldero.msater.utils.region.RegionData;
import com.zhy.autolayout.AutoLinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderMessageAdapter extends BaseAdapter {
	private List<MessageOrder> orders;

	public OrderMessageAdapter(List<MessageOrder> orders) {
		this.orders = orders;
	}

	public void setOrders(List<MessageOrder> orders) {
		this.orders = orders;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows as zero rows; getItem and getView still read the list directly.
		if (orders != null) {
			return orders.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listview_order_msg_tip, null);
			holder.detailTime = (TextView) convertView
					.findViewById(R.id.order_pay_tip_time_detail);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.order_pay_tip_image);
			holder.type = (TextView) convertView
					.findViewById(R.id.order_pay_tip_type);
			holder.text = (TextView) convertView
					.findViewById(R.id.order_pay_tip_text);
			holder.detailLayout = (AutoLinearLayout) convertView
					.findViewById(R.id.order_pay_tip_detail_layout);
			holder.time = (TextView) convertView
					.findViewById(R.id.order_pay_tip_time);
			holder.title = (TextView) convertView
					.findViewById(R.id.order_pay_tip_title);
			holder.address = (TextView) convertView
					.findViewById(R.id.order_pay_tip_address);
			holder.count = (TextView) convertView
					.findViewById(R.id.order_pay_tip_count);
			holder.orderNum = (TextView) convertView
					.findViewById(R.id.order_pay_tip_order_num);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// times are unix seconds
		Date date = new Date(Long.parseLong(orders.get(position).getCreateTime()) * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		holder.detailTime.setText(sdf.format(date));

		// Order reminders and any unmatched type render the same grabbed-order layout with
		// details, while cancel and payment messages hide the detail block and fill only the body
		// text.
		if (orders.get(position).getMessageType().equals("订单消息提醒")) {
			holder.icon.setImageResource(R.mipmap.icon_msg_order);
			holder.type.setText("抢单成功");
			holder.text.setText("恭喜您！抢到一笔新订单！");
			holder.detailLayout.setVisibility(View.VISIBLE);
			holder.title.setText("装修项目：" + orders.get(position).getProjectName());
			// The region name compared with the text "null" decides between building the address
			// from the region path's first three entries plus the street address, or showing a
			// fixed city.
			if (!orders.get(position).getRegionName().equals("null")) {
				String[] regionPath = RegionData.findRegionPath(orders.get(position)
						.getRegionCode());
				holder.address.setText("地址：" + regionPath[0] + regionPath[1]
						+ regionPath[2] + orders.get(position).getAddress());
			} else {
				holder.address.setText("地址：深圳市");
			}
			// A null income leaves only the label; otherwise the float is truncated toward zero,
			// e.g. "1234.56" shows as 1234.
			holder.count.setText(orders.get(position).getIncome()!=null?"预计收入："+(int) Float.parseFloat(orders.get(position).getIncome()) + "元":"预计收入：");

		} else if (orders.get(position).getMessageType().equals("订单取消提醒")) {
			holder.icon.setImageResource(R.mipmap.icon_msg_cancel);
			holder.type.setText("订单已取消");
			holder.text.setText("经审核，订单" + orders.get(position).getOrderNumber() + "取消成功 ！");
			// Every branch sets detailLayout visibility because a recycled row keeps whatever the
			// previous message type left.
			holder.detailLayout.setVisibility(View.GONE);
			// The text before the order number is six characters long, so the span runs from 6 to
			// 6 plus the number's length; for "A1001" that is characters 6 to 11.
			SpannableStringBuilder style = new SpannableStringBuilder(
					holder.text.getText().toString());

			// highlight the order number
			style.setSpan(new ForegroundColorSpan(0xfff7941d), 6,
					6 + orders.get(position).getOrderNumber().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.text.setText(style);

		} else if (orders.get(position).getMessageType().equals("订单支付提醒")) {
			holder.icon.setImageResource(R.mipmap.icon_msg_payment);
			holder.type.setText("订单已支付");
			holder.text.setText("订单" + orders.get(position).getOrderNumber() + "已支付¥"
					+ (int) Float.parseFloat(orders.get(position).getIncome()));
			holder.detailLayout.setVisibility(View.GONE);

			SpannableStringBuilder style = new SpannableStringBuilder(
					holder.text.getText().toString());

			// highlight the order number and the paid amount
			style.setSpan(new ForegroundColorSpan(0xfff7941d), 2,
					2 + orders.get(position).getOrderNumber().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The amount starts after the two-character prefix, the order number and the four
			// characters before the amount, hence 6 plus the number's length; its length is the
			// income text minus 3, which matches the integer shown when income has two decimals,
			// e.g. "150.00" gives 3 characters for 150.
			style.setSpan(
					new ForegroundColorSpan(0xfff7941d),
					6 + orders.get(position).getOrderNumber().length(),
					6
							+ orders.get(position).getOrderNumber().length()
							+ (orders.get(position).getIncome().length() - 3),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.text.setText(style);
		} else {
			holder.icon.setImageResource(R.mipmap.icon_msg_order);
			holder.type.setText("抢单成功");
			holder.text.setText("恭喜您！抢到一笔新订单！");
			holder.detailLayout.setVisibility(View.VISIBLE);
			holder.title.setText("装修项目：" + orders.get(position).getProjectName());
			if (!orders.get(position).getRegionName().equals("null")) {
				String[] regionPath = RegionData.findRegionPath(orders.get(position)
						.getRegionCode());
				holder.address.setText("地址：" + regionPath[0] + regionPath[1]
						+ regionPath[2] + orders.get(position).getAddress());
			} else {
				holder.address.setText("地址：深圳市");
			}

			holder.count.setText(orders.get(position).getIncome()==null?"预计收入：":
					"预计收入：" + (int) Float.parseFloat(orders.get(position).getIncome()) + "元");
		}

		// The short time reuses the same creation date without the year, and the order number line
		// is filled for every message type.
		SimpleDateFormat sdff = new SimpleDateFormat("MM月dd日 HH:mm");
		holder.time.setText(sdff.format(date));
		holder.orderNum.setText("订单编号：" + orders.get(position).getOrderNumber());

		return convertView;
	}

	class ViewHolder {
		TextView detailTime;
		ImageView icon;
		TextView type;
		TextView text;
		TextView time;
		AutoLinearLayout detailLayout;
		TextView title;
		TextView address;
		TextView count;
		TextView orderNum;
	}
}
