/*
 * Lists customer reviews, each row loading the reviewer's avatar with Picasso and showing the
 * name, post time, a star rating with a matching sentence, a set of tag chips and then the comment
 * text. The star value picks both the sentence from ratingLevels and whether the numeric tag codes
 * are looked up in goodTags or badTags. setCustomers replaces the list, and addCustomers appends
 * to the held one, which must already exist.
 */
package com.weldero.msater.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.KehuCom;
import com.weldero.msater.view.flow.FlowLayout;
import com.weldero.msater.view.flow.TableText;
import com.weldero.msater.view.head.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EvaluationAdapter extends BaseAdapter {

    /**
     * Five sentences indexed by rating band, from one star up to five.
     */
    private String[] ratingLevels = {"非常不满意，各方面都很差", "不满意，比较差", "一般，还需改善", "比较满意，仍可改善", "非常满意，无可挑剔"};

    private String[] badTags = {"速度超慢", "胡乱报价", "不守时", "不专业", "服装不整洁", "服务态度恶劣"};

    private String[] goodTags = {"速度超快", "价格合理", "服务态度超棒", "穿着专业", "风雨无阻", "很专业"};

    /**
     * Reviews shown by the list; getCount treats null as empty.
     */
    private List<KehuCom> customers;

    public EvaluationAdapter(List<KehuCom> customers) {
        this.customers = customers;
    }

    public void setCustomers(List<KehuCom> customers) {
        this.customers = customers;
        notifyDataSetChanged();
    }

    public void addCustomers(List<KehuCom> customers) {
        this.customers.addAll(customers);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return customers != null ? customers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return customers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EvaluationHolder holder;
        // Points at either goodTags or badTags once the rating is known.
        String[] tags;
        if (convertView == null) {
            holder = new EvaluationHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_all_evaluation, null);
            holder.head = (CircleImageView) convertView.findViewById(R.id.all_evaluation_kehu_head);
            holder.name = (TextView) convertView.findViewById(R.id.all_evaluation_kehu_name);
            holder.time = (TextView) convertView.findViewById(R.id.all_evaluation_kehu_time);
            holder.star = (RatingBar) convertView.findViewById(R.id.all_evaluation_kehu_star);
            holder.starType = (TextView) convertView.findViewById(R.id.all_evaluation_kehu_star_type);
            holder.tags = (FlowLayout) convertView.findViewById(R.id.all_evaluation_kehu_table);
            holder.comment = (TextView) convertView.findViewById(R.id.all_evaluation_kehu_comment);
            convertView.setTag(holder);
        } else {
            holder = (EvaluationHolder) convertView.getTag();
        }

        //获取头像
        Picasso.with(BaseApplication.appContext)
                .load("http://www.app-host.example" + customers.get(position).getHead())
                .into(holder.head);
        //获取姓名
        holder.name.setText(customers.get(position).getName());
        //获取时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The stored time is in seconds and is scaled to milliseconds before formatting.
        holder.time.setText("发表于" + format.format(new Date(Long.parseLong(customers.get(position).getTime()) * 1000)));
        //获取星级评价
        float num;
        // A star value that is not a number falls back to 4, which still selects the fourth
        // sentence and the bad tag set.
        try {
            num = Float.parseFloat(customers.get(position).getStar());
        } catch (NumberFormatException e) {
            num = 4;
        }
        holder.star.setRating(num);
        //根据星级显示评价程度
        if (num <= 1) {
            holder.starType.setText(ratingLevels[0]);
        } else if (num <= 2) {
            holder.starType.setText(ratingLevels[1]);
        } else if (num <= 3) {
            holder.starType.setText(ratingLevels[2]);
        } else if (num <= 4) {
            holder.starType.setText(ratingLevels[3]);
        } else {
            holder.starType.setText(ratingLevels[4]);
        }

        //根据星级显示标签
        if (num > 4) {
            tags = goodTags;
        } else {
            tags = badTags;
        }
        //获取标签
        holder.tags.removeAllViews();
        for (int i = 0; i < customers.get(position).getTable().length; i++) {
            TableText text = new TableText(BaseApplication.appContext);
            try {
                // Each tag entry is a numeric index into the chosen array, and a non-numeric entry
                // shows the first label instead.
                int index = Integer.parseInt(customers.get(position).getTable()[i]);
                text.setText(tags[index]);
            } catch (NumberFormatException e) {
                text.setText(tags[0]);
            }

            holder.tags.addView(text);
        }
        //获取评论
        holder.comment.setText(customers.get(position).getComment());

        return convertView;
    }

    class EvaluationHolder {
        //头像
        CircleImageView head;
        //姓名
        TextView name;
        //时间
        TextView time;
        //星级
        RatingBar star;
        //评价程度
        TextView starType;
        //标签
        FlowLayout tags;
        //评论
        TextView comment;
    }
}
