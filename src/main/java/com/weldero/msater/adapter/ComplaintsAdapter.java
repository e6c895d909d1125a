/*
 * Turns a list of Complaint records into rows that show the order number and a message built from
 * the complaint's reasons, ban length and status. setItems replaces the list, while addItems
 * appends to the list already held, which therefore must not be null. Missing text fields are
 * compared against the literal string "null" rather than against a null reference.
 */
package com.weldero.msater.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.bean.complaint.Complaint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * function： 投诉列表的adapter
 */
public class ComplaintsAdapter extends BaseAdapter {

    private List<Complaint> items;

    public ComplaintsAdapter(List<Complaint> items) {
        this.items = items;
    }

    public void setItems(List<Complaint> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<Complaint> items) {
        // Adds into the same list object passed in earlier, so the caller's list grows too.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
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

        ComplaintsHolder holder;
        if (convertView == null) {
            holder = new ComplaintsHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_complaints, null);
            holder.number = (TextView) convertView.findViewById(R.id.list_complaints_num);
            holder.content = (TextView) convertView.findViewById(R.id.list_complaints_content);
            convertView.setTag(holder);
        } else {
            holder = (ComplaintsHolder) convertView.getTag();
        }

        holder.number.setText("订单号：" + items.get(position).getOrderId());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm ");
        String reason;//投诉原因
        String time;//封号时间
        // The reason combines result and other. With result "A/B" and other "null" the reason is
        // "A，B", and with both present it becomes "A，B，" followed by other.
        if (items.get(position).getOther().equals("null")) {
            reason = items.get(position).getResult().replace("/", "，");
        } else {
            if (items.get(position).getResult().equals("null")) {
                reason = items.get(position).getOther();
            } else {
                reason = items.get(position).getResult().replace("/", "，") + "，" + items.get(position).getOther();
            }
        }

        // A month count of "0" means a permanent ban. Otherwise the start and end times, both in
        // seconds, are shown as a range after the month count.
        if (items.get(position).getMonth().equals("0")) {
            time = "永久封号";
        } else {
            time = "封号" + items.get(position).getMonth() + "个月(" +
                    format.format(new Date(Long.parseLong(items.get(position).getCreatetime()) * 1000)) + "~" +
                    format.format(new Date(Long.parseLong(items.get(position).getEndTime()) * 1000)) + ")";
        }

        // Status "1" warns of a coming ban, "2" reports an active one, and "3" reports a withdrawn
        // complaint, which shows only the reason.
        if (items.get(position).getStatus().equals("1")) {
            holder.content.setText("您被客户投诉一次，将被封号\n投诉原因：" + reason + "\n封号时间：" + time + "\n请尽快联系客户撤销投诉");
        } else if (items.get(position).getStatus().equals("2")) {
            holder.content.setText("您被客户投诉一次，已被封号\n投诉原因：" + reason + "\n封号时间：" + time + "请尽快联系客户撤销投诉");
        } else if (items.get(position).getStatus().equals("3")) {
            holder.content.setText("您的投诉已被撤销\n投诉原因：" + reason);
        }
        return convertView;
    }

    //投诉列表holder
    class ComplaintsHolder {
        TextView number;
        TextView content;
    }
}
