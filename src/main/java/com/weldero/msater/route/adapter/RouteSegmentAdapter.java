/*
 * Turns a driving route's steps (AMap DriveStep) into a vertical list with a departure row, one
 * row per step, and an arrival row. The constructor copies the steps between two blank placeholder
 * steps, so the list always has two more rows than the route has steps. getView picks the row type
 * by position alone: first, last, or a real step whose action MapFormatter maps to an icon. Up and
 * down arrow images are toggled so that adjacent rows appear joined.
 */
package com.weldero.msater.route.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.route.DriveStep;
import com.weldero.msater.R;
import com.weldero.msater.utils.map.MapFormatter;

import java.util.ArrayList;
import java.util.List;

public class RouteSegmentAdapter extends BaseAdapter {

    private Context context;
    /**
     * This list belongs to the adapter: placeholders sit at index 0 and at the end, with the real
     * steps between them. Later changes to the caller's list don't reach it.
     */
    private List<DriveStep> steps = new ArrayList<>();

    public RouteSegmentAdapter(Context context, List<DriveStep> steps) {
        this.context = context;
        this.steps.add(new DriveStep());// 第一个
        // The passed list must be non-null. An empty one still yields two rows, departure then
        // arrival.
        for (DriveStep step : steps) {
            this.steps.add(step);
        }
        this.steps.add(new DriveStep());
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public Object getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SegmentViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (SegmentViewHolder) convertView.getTag();
        } else {
            viewHolder = new SegmentViewHolder();
            convertView = View.inflate(context, R.layout.item_bus_segment, null);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.bus_dir_icon);
            viewHolder.instructionView = (TextView) convertView.findViewById(R.id.bus_line_name);
            viewHolder.upArrowView = (ImageView) convertView.findViewById(R.id.bus_dir_icon_up);
            viewHolder.downArrowView = (ImageView) convertView.findViewById(R.id.bus_dir_icon_down);
            viewHolder.splitLineView = (ImageView) convertView.findViewById(R.id.bus_seg_split_line);
            convertView.setTag(viewHolder);
        }

        DriveStep step = steps.get(position);
        // The first row has nothing above it, so only its down arrow shows and the split line is
        // hidden. The placeholder step at this position is never read.
        if (position == 0) {
            viewHolder.iconView.setImageResource(R.drawable.dir_start);
            viewHolder.instructionView.setText("出发");
            viewHolder.upArrowView.setVisibility(View.GONE);
            viewHolder.downArrowView.setVisibility(View.VISIBLE);
            viewHolder.splitLineView.setVisibility(View.GONE);
        } else if (position == steps.size() - 1) {
            viewHolder.iconView.setImageResource(R.drawable.dir_end);
            viewHolder.instructionView.setText("到达终点");
            viewHolder.upArrowView.setVisibility(View.VISIBLE);
            viewHolder.downArrowView.setVisibility(View.GONE);
            viewHolder.splitLineView.setVisibility(View.VISIBLE);
        } else {
            // Middle rows show both arrows. Each branch sets every view's visibility because a
            // recycled row may have been a start or end row before.
            int res = MapFormatter.getIconRes(step.getAction());
            viewHolder.iconView.setImageResource(res);
            viewHolder.instructionView.setText(step.getInstruction());
            viewHolder.upArrowView.setVisibility(View.VISIBLE);
            viewHolder.downArrowView.setVisibility(View.VISIBLE);
            viewHolder.splitLineView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class SegmentViewHolder {
        ImageView iconView;
        TextView instructionView;
        ImageView upArrowView;
        ImageView downArrowView;
        ImageView splitLineView;
    }

}
