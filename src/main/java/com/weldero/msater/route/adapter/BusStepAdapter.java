/*
 * Turns the steps of one bus path into list rows for the route detail screen. The constructor
 * flattens every step's bus lines into one list with a null at each end. getView picks the row
 * style by position: the first row is the departure, the last row is the arrival, and each middle
 * row describes one ride. The connector icons above and below are hidden at the ends so the rows
 * read as one chain.
 */
package com.weldero.msater.route.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.weldero.msater.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a bus path as rows: a start row, one row per bus line ridden, then an end row.
 */
public class BusStepAdapter extends BaseAdapter {

    private Context context;
    // null entries stand for the start and end rows
    private List<RouteBusLineItem> lines = new ArrayList<RouteBusLineItem>();

    public BusStepAdapter(Context context, List<BusStep> steps) {
        this.context = context;
        // The leading null makes position 0 the start row, so ride rows begin at position 1.
        lines.add(null);
        for (BusStep step : steps) {
            // A step may hold several lines; all of them become rows in step order.
            lines.addAll(step.getBusLines());
        }
        // The trailing null makes position lines.size() − 1 the end row. With no bus lines, the
        // list is just the two nulls.
        lines.add(null);
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public Object getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only when a row is first inflated; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_bus_segment, null);
            holder.lineName = (TextView) convertView.findViewById(R.id.bus_line_name);
            holder.busIcon = (ImageView) convertView.findViewById(R.id.bus_dir_icon);
            holder.upIcon = (ImageView) convertView.findViewById(R.id.bus_dir_icon_up);
            holder.downIcon = (ImageView) convertView.findViewById(R.id.bus_dir_icon_down);
            holder.splitLine = (ImageView) convertView.findViewById(R.id.bus_seg_split_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows are told apart by position. Nulls sit only at index 0 and at the last index, so the
        // middle branch always gets a real line.
        if (position == 0) {
            holder.busIcon.setImageResource(R.drawable.dir_start);
            holder.lineName.setText("出发");
            // The start row hides the upper connector, so the chain begins here.
            holder.upIcon.setVisibility(View.INVISIBLE);
            holder.downIcon.setVisibility(View.VISIBLE);
            holder.splitLine.setVisibility(View.INVISIBLE);
        } else if (position == lines.size() - 1) {
            holder.busIcon.setImageResource(R.drawable.dir_end);
            holder.lineName.setText("到达终点");
            // The end row keeps only the upper connector, which closes the chain.
            holder.upIcon.setVisibility(View.VISIBLE);
            holder.downIcon.setVisibility(View.INVISIBLE);
            holder.splitLine.setVisibility(View.VISIBLE);
        } else {
            RouteBusLineItem line = lines.get(position);
            holder.busIcon.setImageResource(R.drawable.route_bus);
            // Builds one sentence from the line name, boarding stop, number of stops passed and
            // alighting stop, e.g. "乘坐11路，在A上车，途经5站，在B下车".
            holder.lineName.setText("乘坐" + line.getBusLineName() + "，在"
                    + line.getDepartureBusStation().getBusStationName() + "上车，途经"
                    + line.getPassStationNum() + "站，在"
                    + line.getArrivalBusStation().getBusStationName() + "下车");
            // Every branch sets all three visibilities, because a recycled row may come from a
            // start or end row whose connectors were hidden.
            holder.upIcon.setVisibility(View.VISIBLE);
            holder.downIcon.setVisibility(View.VISIBLE);
            holder.splitLine.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the text and the four images of one row.
     */
    private class ViewHolder {
        TextView lineName;
        ImageView busIcon, upIcon, downIcon, splitLine;
    }
}
