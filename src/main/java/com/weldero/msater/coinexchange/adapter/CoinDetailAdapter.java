/*
 * Shows coin records (Coin) as rows of title, amount and full date-time. Row views are cached in a
 * DetailViewHolder tag and reused on scroll. setRecords replaces the list and addRecords appends
 * to it, and both redraw the list.
 */
package com.weldero.msater.coinexchange.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.bean.liwu.Coin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CoinDetailAdapter extends BaseAdapter {

    private List<Coin> records;

    public CoinDetailAdapter(List<Coin> records) {
        this.records = records;
    }

    /**
     * Stores the list reference itself, so a later addRecords appends into this same object.
     */
    public void setRecords(List<Coin> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    /**
     * Requires the current list to be non-null, since it adds into it in place.
     */
    public void addRecords(List<Coin> recods){
        this.records.addAll(recods);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (records != null) {
            return records.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder = null;
        if (convertView == null) {
            holder = new DetailViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_coin_exchange_detail, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.list_coin_exchange_detail_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.list_coin_exchange_detail_time);
            holder.countView = (TextView) convertView.findViewById(R.id.list_coin_exchange_detail_count);
            convertView.setTag(holder);
        } else {
            holder = (DetailViewHolder) convertView.getTag();
        }
        holder.titleView.setText(records.get(position).getTitle());
        holder.countView.setText(records.get(position).getAmount());
        // The record time must be a decimal count of seconds. "1500000000" is multiplied by 1000
        // into milliseconds, and text that is not an integer makes parseLong throw out of getView.
        Date date = new Date(Long.parseLong(records.get(position).getTime()) * 1000);
        // Formats in the device's default time zone as year-month-day hour:minute.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.timeView.setText(format.format(date));
        return convertView;
    }

    class DetailViewHolder {
        TextView titleView;
        TextView timeView;
        TextView countView;
    }

}
