package com.weldero.msater.utils.map;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

/**
 * Puts a walk path on the map: one line per step, node markers, start and end markers.
 */
public class WalkRouteOverlay extends RouteOverlay {

    private WalkPath path;

    public WalkRouteOverlay(Context context, AMap map, WalkPath path, LatLonPoint start, LatLonPoint end) {
        super(context, map, start, end);
        this.path = path;
    }

    @Override
    public void addToMap() {
        for (WalkStep step : path.getSteps()) {
            addNodeMarker(step.getPolyline(), step.getAction());
            addLine(step.getPolyline(), LINE_COLOR);
        }
        addStartAndEndMarker();
    }
}
