/*
 * Lists the steps of a riding route as rows, with a start row and an arrival row around the real
 * steps. The constructor copies the given steps between two empty placeholders, so a route of n
 * steps shows n+2 rows and an empty route shows only start and arrival. getView picks the row kind
 * from the position alone and, for middle rows, maps the step's action to an icon and shows its
 * instruction.
 */
package com.weldero.msater.route.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.route.RideStep;
import com.weldero.msater.R;
import com.weldero.msater.utils.map.MapFormatter;

import java.util.ArrayList;
import java.util.List;

public class RideStepAdapter extends BaseAdapter{
	private Context context;
	private List<RideStep >  steps = new ArrayList<RideStep>();
	
	
	/**
	 * Steps are copied into this adapter's own list, so later changes to the caller's list do not
	 * reach the rows.
	 */
	public RideStepAdapter(Context context,List<RideStep > steps){
		this.context = context;
		// empty entries stand for the start and end rows
		this.steps.add(new RideStep());
		for(RideStep step :steps){
			this.steps.add(step);
		}
		this.steps.add(new RideStep());
	}

	@Override
	public int getCount() {
		return steps.size();
	}

	@Override
	public Object getItem(int arg0) {
		return steps.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			holder= new ViewHolder();
			convertView = View.inflate(context, R.layout.item_bus_segment, null);
			holder.lineName = (TextView) convertView
					.findViewById(R.id.bus_line_name);
			holder.busIcon = (ImageView) convertView
					.findViewById(R.id.bus_dir_icon);
			holder.upIcon = (ImageView) convertView
					.findViewById(R.id.bus_dir_icon_up);
			holder.downIcon = (ImageView) convertView
					.findViewById(R.id.bus_dir_icon_down);
			holder.splitLine = (ImageView) convertView
					.findViewById(R.id.bus_seg_split_line);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder steps at the ends are never read; the position alone selects the start,
		// end or step layout.
		RideStep step = steps.get(position);

		// The start row hides the upward connector and separator, the end row hides the downward
		// connector, and each branch sets all three visibilities because rows are recycled.
		if (position == 0) {
			holder.busIcon.setImageResource(R.drawable.dir_start);
			holder.lineName.setText("出发");
			holder.upIcon.setVisibility(View.INVISIBLE);
			holder.downIcon.setVisibility(View.VISIBLE);
			holder.splitLine.setVisibility(View.INVISIBLE);
		} else if (position == steps.size() - 1) {
			holder.busIcon.setImageResource(R.drawable.dir_end);
			holder.lineName.setText("到达终点");
			holder.upIcon.setVisibility(View.VISIBLE);
			holder.downIcon.setVisibility(View.INVISIBLE);
			holder.splitLine.setVisibility(View.VISIBLE);
		} else {
			holder.splitLine.setVisibility(View.VISIBLE);
			holder.upIcon.setVisibility(View.VISIBLE);
			holder.downIcon.setVisibility(View.VISIBLE);
			int id = MapFormatter.getActionIcon(step.getAction());
			holder.busIcon.setImageResource(id);
			holder.lineName.setText(step.getInstruction());
		}
		
		
		return convertView;
	}
	
	private class ViewHolder{
		TextView lineName;
		ImageView busIcon,upIcon,downIcon,splitLine;
		
		
	}

}
