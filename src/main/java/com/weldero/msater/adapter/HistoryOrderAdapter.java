/*
 * Displays past orders, each row giving the order number, a finished or cancelled label, an image
 * loaded with Picasso from the server path, the title, address, creation time and total price.
 * setItems replaces the backing list and redraws. getView maps the fields of the HistoryOrder at
 * the given position onto the cached views of a recycled or newly inflated row. Absent text fields
 * are compared with the string "null".
 */
package com.weldero.msater.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.order.HistoryOrder;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * function：历史单容器
 */
public class HistoryOrderAdapter extends BaseAdapter {

    private List<HistoryOrder> items;

    public HistoryOrderAdapter(List<HistoryOrder> items) {
        this.items = items;
    }

    public void setItems(List<HistoryOrder> items) {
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

        HistoryOrderHolder holder;
        // The holder keeps the seven child views found on first inflation so that scrolling reuses
        // them.
        if (convertView == null) {
            holder = new HistoryOrderHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_history_order, null);
            holder.number = (TextView) convertView.findViewById(R.id.list_history_order_number);
            holder.type = (TextView) convertView.findViewById(R.id.list_history_order_type);
            holder.image = (ImageView) convertView.findViewById(R.id.list_history_order_image);
            holder.title = (TextView) convertView.findViewById(R.id.list_history_order_title);
            holder.address = (TextView) convertView.findViewById(R.id.list_history_order_address);
            holder.time = (TextView) convertView.findViewById(R.id.list_history_order_time);
            holder.count = (TextView) convertView.findViewById(R.id.list_history_order_count);
            convertView.setTag(holder);
        } else {
            holder = (HistoryOrderHolder) convertView.getTag();
        }

        //编号
        holder.number.setText("订单号：" + items.get(position).getOrderNo());
        //类型
        if (items.get(position).getStatus().equals("5")) {
            holder.type.setText("已完成");
        } else {
            holder.type.setText("已取消");
        }
        //图片和标题
        Picasso.with(BaseApplication.appContext).load("http://www.app-host.example" + items.get(position).getImage()).into(holder.image);
        // A title or address equal to "null" is replaced with a note that the order has been
        // deleted.
        if (items.get(position).getTitle().equals("null")) {
            holder.title.setText("该订单已删除");
        } else {
            holder.title.setText(items.get(position).getTitle());
        }
        //地址
        if (items.get(position).getAddress().equals("null")) {
            holder.address.setText("该订单已删除");
        } else {
            holder.address.setText(items.get(position).getAddress());
        }
        //时间
        Date date = new Date(Long.parseLong(items.get(position).getCreatetime()) * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.time.setText(format.format(date));

        // Only the exact string "0.00" counts as a negotiable price; "0" or "0.0" would be printed
        // after the currency sign.
        if (items.get(position).getTotalPrice().equals("0.00")) {
            holder.count.setText("面议");
        } else {
            holder.count.setText("\u00a5" + items.get(position).getTotalPrice());
        }

        return convertView;
    }

    //历史单holder
    class HistoryOrderHolder {
        /**
         * Every field is bound in each getView call, so recycled rows show no stale values.
         */
        TextView number;//订单号
        TextView type;//类型：是取消了还是完成了
        ImageView image;//图片
        TextView title;//标题
        TextView address;//地址
        TextView time;//时间
        TextView count;//价钱
    }
}
