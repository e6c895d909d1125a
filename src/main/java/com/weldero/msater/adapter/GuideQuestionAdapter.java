/*
 * Shows a list of Guide entries as single text rows holding each entry's title; setItems swaps the
 * list and redraws.
 */
package com.weldero.msater.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.bean.guide.Guide;

import java.util.List;

public class GuideQuestionAdapter extends BaseAdapter {

    private List<Guide> items;

    public GuideQuestionAdapter(List<Guide> items) {
        this.items = items;
    }

    public void setItems(List<Guide> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns 0 for a null list, so the adapter can be created before data arrives.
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

        GuideQuestionHolder holder;
        // Inflates once per new row and caches the TextView in a holder stored as the view's tag,
        // so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new GuideQuestionHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_guide_question, null);
            holder.text = (TextView) convertView.findViewById(R.id.guide_question_text);
            convertView.setTag(holder);
        } else {
            holder = (GuideQuestionHolder) convertView.getTag();
        }

        // The title is the only field of Guide that is displayed.
        holder.text.setText(items.get(position).getTitle());

        return convertView;
    }

    class GuideQuestionHolder {
        TextView text;
    }
}
