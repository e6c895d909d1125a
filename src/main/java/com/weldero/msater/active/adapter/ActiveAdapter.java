/*
 * Binds a list of NoviceActive entries to list rows that show a formatted time, a remote image, a
 * title and a "more" control. Each row is inflated once, and its child views are cached in an
 * ActiveViewHolder stored as the view's tag, so recycled rows skip the lookups. A click on the
 * "more" control goes to the OnMoreClickListener given at construction and carries that row's
 * title. setItems swaps the backing list and asks the list to redraw.
 */
package com.weldero.msater.active.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.active.NoviceActive;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ActiveAdapter extends BaseAdapter {

    private List<NoviceActive> items;
    private OnMoreClickListener listener;

    public ActiveAdapter(List<NoviceActive> items, OnMoreClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Keeps the passed list itself, not a copy, so later changes the caller makes to it show up on
     * the next redraw.
     */
    public void setItems(List<NoviceActive> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be built before any data arrives.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ActiveViewHolder holder = null;
        if (convertView == null) {
            holder = new ActiveViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_active_list, null);
            holder.timeView = (TextView) convertView.findViewById(R.id.list_active_time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.list_active_image);
            holder.titleView = (TextView) convertView.findViewById(R.id.list_active_title);
            holder.moreView = (AutoRelativeLayout) convertView.findViewById(R.id.list_active_more);
            holder.paddingView = (TextView) convertView.findViewById(R.id.list_active_padding);
            convertView.setTag(holder);
        } else {
            holder = (ActiveViewHolder) convertView.getTag();
        }
        holder.timeView.setText(formatTime(items.get(position).getCreatetime()));
        // The entry's image value is appended to a fixed host prefix, so it is treated as a path
        // on that host.
        String url = "http://www.imageserver.example" + items.get(position).getImages();
        Picasso.with(BaseApplication.appContext).load(url).into(holder.imageView);
        holder.titleView.setText(items.get(position).getTitle());
        // A new listener is attached on every bind and replaces the one a recycled row had. The
        // final position it captures belongs to this row, so the title sent is the one shown.
        holder.moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMoreClick(items.get(position).getTitle());
            }
        });
        // Only the last row shows the padding view. Both branches set visibility because a
        // recycled row may still carry the state from its earlier position.
        if (position == getCount() - 1) {
            holder.paddingView.setVisibility(View.VISIBLE);
        } else {
            holder.paddingView.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ActiveViewHolder {
        TextView timeView;
        ImageView imageView;
        TextView titleView;
        AutoRelativeLayout moreView;
        TextView paddingView;
    }

    public interface OnMoreClickListener {
        void onMoreClick(String title);
    }

    /**
     * Treats time as whole seconds since the epoch: "1500000000" becomes 1500000000000 ms and
     * prints as month-day, two spaces, hour:minute in the default zone. Any text that is not a
     * plain integer, including null, makes parseLong throw NumberFormatException, and the method
     * then shows the current time instead.
     */
    private String formatTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd  HH:mm");
        String result = "";
        try {
            Date date = new Date(Long.parseLong(time) * 1000);
            result = format.format(date);
        } catch (NumberFormatException e) {
            result = format.format(new Date());
        }
        return result;
    }

}
