/*
 * Fills list rows with exchangeable gifts (LiWu), each showing an image, name, description, price
 * and an action button. Each row compares the gift's price with the current user's pay points to
 * choose the button's background and label. Every button click hands the gift to the
 * OnApplyClickListener. Child views are cached in an ApplyViewHolder kept as the row's tag.
 * setItems replaces the list and addItems appends a further batch to it; both trigger a redraw.
 */
package com.weldero.msater.coinexchange.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.liwu.LiWu;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CoinApplyAdapter extends BaseAdapter {

    private List<LiWu> items;
    private OnApplyClickListener listener;

    public CoinApplyAdapter(List<LiWu> items, OnApplyClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void setItems(List<LiWu> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends into the list held now, so that list must be non-null and mutable, and the caller's
     * original list object grows too.
     */
    public void addItems(List<LiWu> items){
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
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
        ApplyViewHolder holder = null;
        if (convertView == null) {
            holder = new ApplyViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_coin_exchange_apply, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.list_coin_exchange_apply_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.list_coin_exchange_apply_name);
            holder.contentView = (TextView) convertView.findViewById(R.id.list_coin_exchange_apply_content);
            holder.countView = (TextView) convertView.findViewById(R.id.list_coin_exchange_apply_count);
            holder.sureView = (TextView) convertView.findViewById(R.id.list_coin_exchange_apply_sure);
            convertView.setTag(holder);
        } else {
            holder = (ApplyViewHolder) convertView.getTag();
        }

        // The gift's image value is appended to a fixed host prefix, forming the address Picasso
        // loads into the row.
        String urlImage = "http://www.imageserver.example" + items.get(position).getImage();
        Picasso.with(BaseApplication.appContext).load(urlImage).into(holder.imageView);
        holder.nameView.setText(items.get(position).getName());
        holder.contentView.setText(items.get(position).getContent());
        holder.countView.setText(items.get(position).getPrice());
        // The price text is parsed as a float and rounded to a whole coin count with rint, which
        // rounds halves to even: "99.5" gives 100 and "98.5" gives 98. Both this text and the
        // user's points text must parse, or getView throws.
        long coinPrice = (long) Math.rint(Float.parseFloat(items.get(position).getPrice()));
        long coinRank = Long.parseLong(BaseApplication.currentUser.getPayPoints());
        // Equal amounts count as affordable. With a price of 100, 100 points selects the first
        // background and the exchange label, while 99 points selects the second background and the
        // insufficient-coins label.
        if (coinRank >= coinPrice) {
            holder.sureView.setBackgroundResource(R.drawable.coin_exchange_apply_bg);
            holder.sureView.setText("金币兑换");
        } else {
            holder.sureView.setBackgroundResource(R.drawable.coin_exchange_apply_bg2);
            holder.sureView.setText("金币不足");
        }
        // The click goes to the listener whichever label was chosen, so the receiver sees
        // unaffordable gifts as well.
        holder.sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onApplyClick(items.get(position));
            }
        });
        return convertView;
    }

    class ApplyViewHolder {
        ImageView imageView;
        TextView nameView;
        TextView contentView;
        TextView countView;
        TextView sureView;
    }

    public interface OnApplyClickListener {
        void onApplyClick(LiWu liwu);
    }

}
