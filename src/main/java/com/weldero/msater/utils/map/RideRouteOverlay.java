package com.weldero.msater.utils.map;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;

/**
 * Puts a ride path on the map: one line per step, node markers, start and end markers.
 */
public class RideRouteOverlay extends RouteOverlay {

    private RidePath path;

    public RideRouteOverlay(Context context, AMap map, RidePath path, LatLonPoint start, LatLonPoint end) {
        super(context, map, start, end);
        this.path = path;
    }

    @Override
    public void addToMap() {
        for (RideStep step : path.getSteps()) {
            addNodeMarker(step.getPolyline(), step.getAction());
            addLine(step.getPolyline(), LINE_COLOR);
        }
        addStartAndEndMarker();
    }
}
