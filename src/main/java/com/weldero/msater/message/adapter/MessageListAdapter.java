package com.weldero.msater.message.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.message.ListMessage;
import com.weldero.msater.bean.message.MessageOrder;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rows come from the ListMessage's order list, which is read on every call. Edits made to that
 * list appear after notifyDataSetChanged.
 */
public class MessageListAdapter extends BaseAdapter {
	private ListMessage messages;

	public MessageListAdapter(ListMessage listMessage) {
		this.messages = listMessage;
	}

	public void setList(ListMessage listMessage) {
		this.messages = listMessage;
		notifyDataSetChanged();
	}

	/**
	 * Redraws only when remove found the order. The match uses the list's equality on
	 * MessageOrder.
	 */
	public void removeOrder(MessageOrder order) {
		if (messages.getMessageOrders().remove(order)) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return messages.getMessageOrders().size();
	}

	@Override
	public Object getItem(int position) {
		return messages.getMessageOrders().get(position);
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
					R.layout.listview_msg, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.list_msg_image);
			holder.tip = (TextView) convertView.findViewById(R.id.list_msg_tip);
			holder.title = (TextView) convertView
					.findViewById(R.id.list_msg_title);
			holder.time = (TextView) convertView
					.findViewById(R.id.list_msg_time);
			holder.remark = (TextView) convertView
					.findViewById(R.id.list_msg_remark);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The stored path is appended to a fixed host and Picasso loads the result into the row. A
		// null path starts no load.
		if (messages.getMessageOrders().get(position).getImagePath() != null) {
			Picasso.with(BaseApplication.appContext)
					.load("http://www.server.example"
							+ messages.getMessageOrders().get(position).getImagePath())
					.into(holder.image);
		}
		// A null project name shows as empty text.
		holder.title.setText(messages.getMessageOrders().get(position).getProjectName() != null ? messages
				.getMessageOrders().get(position).getProjectName() : "");

		// An empty time shows as blank. Otherwise the text is seconds and must parse as a long, or
		// parseLong throws.
		if (messages.getMessageOrders().get(position).getTime().equals("")) {
			holder.time.setText(messages.getMessageOrders().get(position).getTime());
		} else {
			// times are unix seconds
			Date date = new Date(Long.parseLong(messages.getMessageOrders()
					.get(position).getTime()) * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

			holder.time.setText(sdf.format(date));
		}

		holder.remark.setText(messages.getMessageOrders().get(position).getRemark());

		// An unread count of exactly "0" hides the badge. Any other value is shown as the badge
		// text.
		if (messages.getMessageOrders().get(position).getUnreadCount().equals("0")) {
			holder.tip.setVisibility(View.GONE);
		} else {
			holder.tip.setVisibility(View.VISIBLE);
			holder.tip.setText(messages.getMessageOrders().get(position).getUnreadCount());
		}
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView tip, title, time, remark;
	}
}
