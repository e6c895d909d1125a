/*
 * Feeds a ListView with the bus paths of one route search result. getView recycles rows through a
 * ViewHolder tag and fills the title with the chained line names from lineNames. It fills the
 * subtitle with formatted time and distance, and sets a click listener that passes the chosen path
 * together with the whole result to the detail screen. The path list is read once in the
 * constructor.
 */
package com.weldero.msater.route.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.weldero.msater.R;
import com.weldero.msater.activity.map.RouteDetailActivity;
import com.weldero.msater.utils.map.MapFormatter;

import java.util.List;

/**
 * Lists the bus plans of a bus route search, one row per path: the lines taken, then time and
 * distance. Tapping a row opens its steps in RouteDetailActivity (type 2).
 */
public class BusRouteAdapter extends BaseAdapter {

    private Context context;
    private BusRouteResult result;
    private List<BusPath> paths;

    public BusRouteAdapter(Context context, BusRouteResult result) {
        this.context = context;
        this.result = result;
        // The list is kept by reference; getCount and getView read it on every call.
        this.paths = result.getPaths();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already holds its ViewHolder in the tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_bus_result, null);
            holder.title = (TextView) convertView.findViewById(R.id.bus_path_title);
            holder.des = (TextView) convertView.findViewById(R.id.bus_path_des);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final BusPath path = paths.get(position);
        holder.title.setText(lineNames(path));
        // Duration and distance are narrowed to int before formatting, e.g. 3900 seconds and 12300
        // metres give "1小时5分钟 | 12.3公里".
        holder.des.setText(MapFormatter.formatDuration((int) path.getDuration()) + " | "
                + MapFormatter.formatDistance((int) path.getDistance()));
        // The listener is set again on every bind, because a recycled row would otherwise still
        // open the path it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RouteDetailActivity.class);
                // The detail screen receives the type flag plus both the chosen path and the whole
                // search result.
                intent.putExtra("type", 2);
                intent.putExtra("bus_path", path);
                intent.putExtra("bus_result", result);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    // e.g. "11路 > 23路"
    private String lineNames(BusPath path) {
        StringBuilder sb = new StringBuilder();
        // The lines of every step are joined in step order. A step whose bus line list is empty
        // adds nothing, and a path with no bus lines gives an empty title.
        for (BusStep step : path.getSteps()) {
            for (RouteBusLineItem line : step.getBusLines()) {
                // The separator goes before every name but the first, so the title never starts or
                // ends with an arrow.
                if (sb.length() > 0) {
                    sb.append(" > ");
                }
                sb.append(line.getBusLineName());
            }
        }
        return sb.toString();
    }

    /**
     * Caches the two text views of one row so rebinding skips the lookups.
     */
    private class ViewHolder {
        TextView title;
        TextView des;
    }
}
