/*
 * Feeds a list view with message rows built from five parallel arrays, where index i of each array
 * describes row i. The constructor or setData stores the arrays and getView reads all five at the
 * same position, so each array needs at least as many entries as images. setData swaps every array
 * at once and then tells the list to redraw.
 */
package com.weldero.msater.message.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageArrayAdapter extends BaseAdapter {
	private String[] titles;
	private String[] times;
	private String[] remarks;
	private String[] tips;
	private int[] images;

	public MessageArrayAdapter(int[] images, String[] titles, String[] times,
			String[] remarks, String[] tips) {
		this.images = images;
		this.titles = titles;
		this.times = times;
		this.remarks = remarks;
		this.tips = tips;
	}

	public void setData(int[] images, String[] titles, String[] times,
			String[] remarks, String[] tips) {
		this.images = images;
		this.titles = titles;
		this.times = times;
		this.remarks = remarks;
		this.tips = tips;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Row count comes only from images, so the titles, times, remarks and tips arrays must
		// each be at least this long.
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		return images[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its holder in the view tag, so the child lookups run only when a
		// row is first inflated.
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

		holder.image.setImageResource(images[position]);
		holder.title.setText(titles[position]);

		// An empty time shows as blank; otherwise seconds become milliseconds, e.g. "86400" gives
		// 86400000 ms, which is 1970/01/02 in a UTC time zone.
		if (times[position].equals("")) {
			holder.time.setText(times[position]);
		} else {
			// times are unix seconds
			Date date = new Date(Long.parseLong(times[position]) * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

			holder.time.setText(sdf.format(date));
		}

		holder.remark.setText(remarks[position]);

		// A tip of "0" hides the badge; visibility is set both ways because a recycled row may
		// still carry the previous row's state.
		if (tips[position].equals("0")) {
			holder.tip.setVisibility(View.GONE);
		} else {
			holder.tip.setVisibility(View.VISIBLE);
			holder.tip.setText(tips[position]);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView tip, title, time, remark;
	}
}
