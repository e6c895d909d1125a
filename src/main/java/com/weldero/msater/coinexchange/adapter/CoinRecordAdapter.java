/*
 * Lists past gift exchanges (LiWu) as rows of name, exchange time and coins spent. Rows reuse
 * their views through a RecordViewHolder tag. setRecords replaces the backing list, addRecords
 * appends a further batch to it, and both trigger a redraw.
 */
package com.weldero.msater.coinexchange.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.bean.liwu.LiWu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CoinRecordAdapter extends BaseAdapter{

    private List<LiWu> records;

    public  CoinRecordAdapter(List<LiWu> records){
        this.records = records;
    }

    public void setRecords(List<LiWu> records){
        this.records = records;
        notifyDataSetChanged();
    }

    /**
     * Adds into the list held now, which must be non-null. The list the caller passed to the
     * constructor or to setRecords is the one that grows.
     */
    public void addRecords(List<LiWu> records){
        this.records.addAll(records);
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
        RecordViewHolder holder = null;
        if (convertView == null) {
            holder = new RecordViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_coin_exchange_record, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.list_coin_exchange_record_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.list_coin_exchange_record_time);
            holder.countView = (TextView) convertView.findViewById(R.id.list_coin_exchange_record_count);
            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }
        holder.titleView.setText(records.get(position).getName());
        // Time is read as whole seconds and scaled by 1000 to milliseconds, so "1500000000"
        // becomes 1500000000000. Text that is not an integer, including null, lands in the catch,
        // and the row shows the current time instead.
        try{
            Date date = new Date(Long.parseLong(records.get(position).getTime()) * 1000);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            holder.timeView.setText(format.format(date));
        }catch (NumberFormatException e){
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            holder.timeView.setText(format.format(date));
        }
        // The price text is shown with a leading minus as a deduction, so "50" displays "-50". The
        // text is not parsed, so "12.5" shows as "-12.5".
        holder.countView.setText("-" + records.get(position).getPrice());
        return convertView;
    }

    class RecordViewHolder {
        TextView titleView;
        TextView timeView;
        TextView countView;
    }

}
