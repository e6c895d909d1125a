/*
 * Shows the detail of one planned route chosen by the Intent: an int extra "type" selects drive,
 * bus, walk or ride, and loadRoute reads that mode's path (and for drive and bus the whole route
 * result) from Parcelable extras. showRouteSegments then writes the total duration and distance
 * into firstLine, puts the taxi estimate into secondLine for drive and bus, and binds an adapter
 * over the path's steps to the ListView. onCreate has to inflate the layout and find the views
 * before parseIntent runs, because loading uses titleBar and the text and list views.
 */
package com.weldero.msater.activity.map;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.TMC;
import com.amap.api.services.route.WalkPath;
import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.route.adapter.BusStepAdapter;
import com.weldero.msater.route.adapter.RideStepAdapter;
import com.weldero.msater.route.adapter.RouteSegmentAdapter;
import com.weldero.msater.route.adapter.WalkStepAdapter;
import com.weldero.msater.base.BaseActivity;
import com.weldero.msater.utils.map.MapFormatter;
import com.weldero.msater.view.other.TitleBarOther;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.List;

/**
 * 导航路线详情界面
 */
public class RouteDetailActivity extends BaseActivity {

	private TitleBarOther titleBar;
	private AutoLinearLayout busPathLayout;
	private TextView firstLine, secondLine; // 总时间和距离，预计打车费用
	private ListView segmentList;

	/**
	 * loadRoute assigns only the fields of the selected mode; the paths and results of the other
	 * modes stay null for the life of the screen.
	 */
	private DrivePath drivePath; // 驾车路线信息
	private DriveRouteResult driveResult; // 驾车路线规划结果
	private RouteSegmentAdapter driveAdapter;
	private WalkPath walkPath; // 步行路线信息
	private WalkStepAdapter walkAdapter;
	private RidePath ridePath; // 骑行路线信息
	private RideStepAdapter rideAdapter;
	private BusPath busPath; // 公交路线信息
	private BusRouteResult busResult; // 公交路线规划结果
	private BusStepAdapter busAdapter;

	/**
	 * Values of the "type" extra.
	 */
	private final int driveType = 1;
	/**
	 * Being compile-time constants, these can serve as case labels in loadRoute and
	 * showRouteSegments.
	 */
	private final int busType = 2;
	private final int walkType = 3;
	private final int rideType = 4;

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// findViewById finds these only after setContentView in onCreate has inflated
		// activity_route_detail.
		titleBar = (TitleBarOther) findViewById(R.id.route_detail_title);
		busPathLayout = (AutoLinearLayout) findViewById(R.id.route_detail_bus_path);
		firstLine = (TextView) findViewById(R.id.route_detail_firstline);
		secondLine = (TextView) findViewById(R.id.route_detail_secondline);
		segmentList = (ListView) findViewById(R.id.route_detail_segment_list);
	}

	/**
	 * 界面初始化，区分驾车、公交、步行、骑行
	 */
	private void showRouteSegments(int type) {
		// A type outside 1 to 4 matches no case, so nothing is written and no adapter is set.
		switch (type) {
			case walkType:
				// The int casts truncate toward zero before formatting; when both strings come
				// back non-null the line reads duration(distance), otherwise the layout's own text
				// stays.
				String  duration1 = MapFormatter.formatDuration((int) walkPath.getDuration());
				String distance1 = MapFormatter.formatDistance((int) walkPath.getDistance());
				if(duration1 != null && distance1 != null){
					firstLine.setText(duration1 + "(" + distance1 + ")");
				}
				walkAdapter = new WalkStepAdapter(
						getApplicationContext(), walkPath.getSteps());
				segmentList.setAdapter(walkAdapter);
				break;
			case busType:
				String  duration2 = MapFormatter.formatDuration((int) busPath.getDuration());
				String  distance2 = MapFormatter.formatDistance((int) busPath.getDistance());
				if(duration2 != null && distance2 != null){
					firstLine.setText(duration2 + "(" + distance2 + ")");
				}
				// The taxi cost is truncated, not rounded: a cost of 23.8 shows as 打车约23元.
				int taxiPrice = (int) busResult.getTaxiCost();
				secondLine.setText("打车约" + taxiPrice + "元");
				// secondLine is made visible only in the bus and drive cases; walk and ride leave
				// its visibility as the layout set it.
				secondLine.setVisibility(View.VISIBLE);
				showBusSegments();
				break;
			case driveType:
				String duration = MapFormatter.formatDuration((int) drivePath.getDuration());
				String distance = MapFormatter.formatDistance((int) drivePath.getDistance());
				if(duration != null && distance != null){
					firstLine.setText(duration + "(" + distance + ")");
				}
				int taxiTotal = (int) driveResult.getTaxiCost();
				secondLine.setText("打车约" + taxiTotal + "元");
				secondLine.setVisibility(View.VISIBLE);
				showDriveSegments();
				break;
				
			// Ride mirrors walk: a summary line plus a step adapter, with no taxi line.
			case rideType:
				String duration3 = MapFormatter.formatDuration((int) ridePath.getDuration());
				String distance3 = MapFormatter.formatDistance((int) ridePath.getDistance());
				if(duration3 != null && distance3 != null){
					firstLine.setText(duration3 + "(" + distance3 + ")");
				}
				rideAdapter = new RideStepAdapter(
						getApplicationContext(), ridePath.getSteps());
				segmentList.setAdapter(rideAdapter);
				break;
		}
	}
	
	/**
	 * 加载数据
	 */
	private void loadRoute(int type,Intent intent){
		// Sets the title and reads the mode's objects under fixed extra keys, then hands off to
		// showRouteSegments, which reads the fields assigned here.
		switch (type) {
		case driveType:
			titleBar.setTitle("驾车路线详情");
			drivePath = intent.getParcelableExtra("drive_path");
			driveResult = intent.getParcelableExtra("drive_result");
			
			// Logs under tag MY each TMC section of every drive step as its polyline point count,
			// status, distance and polyline text joined with no separator.
			for (int i = 0; i < drivePath.getSteps().size(); i++) {
				DriveStep driveStep = drivePath.getSteps().get(i);
				List<TMC> tmcSection = driveStep.getTMCs();
				for (int j = 0; j < tmcSection.size(); j++) {
					Log.i("MY",tmcSection.get(j).getPolyline().size() + "" + (tmcSection.get(j).getStatus())  + (tmcSection.get(j).getDistance())   + (tmcSection.get(j).getPolyline().toString()));
				}
			}
			
			break;
		case busType:
			titleBar.setTitle("公交路线详情");
			busPath = intent.getParcelableExtra("bus_path");
			busResult = intent.getParcelableExtra("bus_result");
			break;
		case walkType:
			titleBar.setTitle("步行路线详情");
			walkPath = intent.getParcelableExtra("walk_path");
			break;
		case rideType:
			titleBar.setTitle("骑行路线详情");
			ridePath = intent.getParcelableExtra("ride_path");
			break;
		// An unknown type loads nothing and sets no title; showRouteSegments then also does
		// nothing.
		default:
			break;
		}
		showRouteSegments(type);
	}

	/**
	 * 返回键
	 */
	private void initBackButton() {
		titleBar.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 获取Intent传入的路线对象
	 */
	private void parseIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		// A missing "type" extra falls back to driveType (1), so the screen then loads the drive
		// extras.
		int type = getIntent().getIntExtra("type", driveType);
		loadRoute(type, intent);
	}

	/**
	 * 驾车路线步骤
	 */
	private void showDriveSegments() {
		// Called from the drive case of showRouteSegments after drivePath has been loaded.
		driveAdapter = new RouteSegmentAdapter(
				getApplicationContext(), drivePath.getSteps());
		segmentList.setAdapter(driveAdapter);
	}
	
	/**
	 * 公交路线步骤
	 */
	private void showBusSegments() {
		busAdapter = new BusStepAdapter(
				getApplicationContext(), busPath.getSteps());
		segmentList.setAdapter(busAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_detail);
		AutoLayoutConifg.getInstance().useDeviceSize();
		// Views are found before the back listener is attached and before parseIntent writes into
		// them.
		initViews();
		initBackButton();
		parseIntent();
	}

	// 百度移动统计
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
