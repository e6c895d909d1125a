/*
 * Lists the steps of a walking route as rows, framed by a start row and an arrival row. The
 * constructor puts the given steps between two empty placeholders, so n steps give n+2 rows and an
 * empty route gives only start and arrival. getView decides the row kind by position only, and for
 * the middle rows turns the step's action into an icon and shows its instruction text.
 */
package com.weldero.msater.route.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.route.WalkStep;
import com.weldero.msater.R;
import com.weldero.msater.utils.map.MapFormatter;

import java.util.ArrayList;
import java.util.List;

public class WalkStepAdapter extends BaseAdapter{
	private Context context;
	private List<WalkStep > steps = new ArrayList<WalkStep>();
	
	
	/**
	 * Steps are copied into this adapter's own list, so later changes to the caller's list do not
	 * reach the rows.
	 */
	public WalkStepAdapter(Context context,List<WalkStep > steps){
		this.context = context;
		// empty entries stand for the start and end rows
		this.steps.add(new WalkStep());
		for(WalkStep step :steps){
			this.steps.add(step);
		}
		this.steps.add(new WalkStep());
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
		// The placeholders at the ends are never read; which layout a row gets depends only on its
		// position.
		WalkStep step = steps.get(position);

		// The first row hides the upward connector and separator, the last hides the downward
		// connector, and each branch sets all three visibilities since a recycled row keeps its
		// earlier state.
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
