/*
 * Feeds a ListView from a plain array of address strings and paints the row at selectedPosition
 * white while every other row gets a light grey background. Callers swap the array with
 * setAddresses or move the highlight with setSelectedPosition, and both trigger
 * notifyDataSetChanged so the list redraws through getView.
 */
package com.weldero.msater.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.msater.R;
import com.zhy.autolayout.AutoRelativeLayout;

/**
 * function：地址列表ListView的Adapter，选中项高亮显示
 */
public class AddressDetailAdapter extends BaseAdapter {

    private String[] addresses;
    /**
     * Starts at 0, so the first row is highlighted before any selection is made.
     */
    private int selectedPosition = 0;

    public AddressDetailAdapter(String[] addresses) {
        this.addresses = addresses;
    }

    /**
     * 设置选中项
     *
     * @param selectedPosition 选中项的position
     */
    public void setSelectedPosition(int selectedPosition) {
        // Skips the redraw when the same row is selected again.
        if (this.selectedPosition != selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }
    }

    /**
     * 设置地址列表
     *
     * @param addresses 地址列表
     */
    public void setAddresses(String[] addresses) {
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array is treated as an empty list.
        return addresses != null ? addresses.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return addresses[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AddressDetailHolder holder;
        // Views are inflated and their children looked up only once, and recycled views bring
        // their holder back through the tag.
        if (convertView == null) {
            holder = new AddressDetailHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_address_detail, null);
            holder.layout = (AutoRelativeLayout) convertView.findViewById(R.id.address_detail_layout);
            holder.text = (TextView) convertView.findViewById(R.id.address_detail_text);
            convertView.setTag(holder);
        } else {
            holder = (AddressDetailHolder) convertView.getTag();
        }

        // Both branches set a color because a recycled view still carries the background of the
        // row it showed before.
        if (position == selectedPosition) {
            holder.layout.setBackgroundColor(Color.WHITE);
        } else {
            holder.layout.setBackgroundColor(0xfff8f8f8);
        }

        holder.text.setText(addresses[position]);

        return convertView;
    }

    class AddressDetailHolder {
        AutoRelativeLayout layout;
        TextView text;
    }
}
