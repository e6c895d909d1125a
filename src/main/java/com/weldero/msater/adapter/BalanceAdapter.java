/*
 * Renders a list of MoneyDetail records as income and expense rows, each showing a signed amount,
 * a type label and a creation time. setItems replaces the list and redraws, and getView reads
 * every field straight from the record at the given position and formats it for display.
 */
package com.weldero.msater.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.bean.money.MoneyDetail;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BalanceAdapter extends BaseAdapter {

    private List<MoneyDetail> items;

    public BalanceAdapter(List<MoneyDetail> items) {
        this.items = items;
    }

    public void setItems(List<MoneyDetail> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return items != null ? items.size() : 0;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        BalanceHolder holder;
        if (convertView == null) {
            holder = new BalanceHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_balance, null);
            //金额
            holder.amount = (TextView) convertView.findViewById(R.id.list_balance_add_count);
            //类型
            holder.type = (TextView) convertView.findViewById(R.id.list_balance_type);
            //时间
            holder.time = (TextView) convertView.findViewById(R.id.list_balance_time);
            convertView.setTag(holder);
        } else {
            holder = (BalanceHolder) convertView.getTag();
        }

        // Types "6" and "8" are shown as outgoing in dark text, type "9" likewise, and every other
        // type as incoming in green. The amount string is read as hundredths, so "1250" becomes
        // "-12.50" or "+12.50" after division by 100 and two-decimal formatting.
        if (items.get(position).getType().equals("6") || items.get(position).getType().equals("8")) {
            DecimalFormat format = new DecimalFormat("0.00");
            holder.amount.setText("-" + format.format(Float.parseFloat(items.get(position).getAmount()) / 100));
            holder.amount.setTextColor(0xff222222);
        } else if (items.get(position).getType().equals("9")) {
            // Here the amount is not divided, so "12" is shown as "-12.00".
            holder.amount.setText("-" + items.get(position).getAmount() + ".00");
            holder.amount.setTextColor(0xff222222);
        } else {
            DecimalFormat format = new DecimalFormat("0.00");
            holder.amount.setText("+" + format.format(Float.parseFloat(items.get(position).getAmount()) / 100));
            holder.amount.setTextColor(0xff0abb06);
        }

        holder.type.setText(items.get(position).getTypeName());
        // createtime holds seconds, so it is multiplied by 1000 to get the milliseconds Date
        // expects, and the time is shown in the device's default time zone.
        Date date = new Date(Long.parseLong(items.get(position).getCreatetime()) * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.time.setText(format.format(date));

        return convertView;
    }

    //收支明细的holder
    class BalanceHolder {
        TextView amount;
        TextView type;
        TextView time;
    }
}
