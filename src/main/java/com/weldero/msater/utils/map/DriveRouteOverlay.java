/*
 * Draws a drive path from the route search on the map using the RouteOverlay helpers. addToMap
 * walks the steps in order and places a turn marker at each step start. When colourful lines are
 * on and a step has traffic sections, it draws one line per section coloured by its status;
 * otherwise it draws one line per step in the base colour. Start and end markers go on last.
 * setColorfulLine only affects lines drawn by a later addToMap.
 */
package com.weldero.msater.utils.map;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.TMC;

import java.util.List;

/**
 * Puts a drive path on the map; with colourful lines each traffic section takes its status colour.
 */
public class DriveRouteOverlay extends RouteOverlay {

    private DrivePath drivePath;
    private boolean colorfulLine;

    /**
     * throughPoints (waypoints) are not drawn; the route search takes none.
     */
    public DriveRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end,
                             List<LatLonPoint> throughPoints) {
        super(context, map, start, end);
        this.drivePath = path;
    }

    public void setColorfulLine(boolean colorful) {
        colorfulLine = colorful;
    }

    @Override
    public void addToMap() {
        for (DriveStep step : drivePath.getSteps()) {
            addNodeMarker(step.getPolyline(), step.getAction());
            // A step without traffic sections falls back to its plain polyline, so it is still
            // drawn when colours are on.
            if (colorfulLine && step.getTMCs() != null && !step.getTMCs().isEmpty()) {
                for (TMC tmc : step.getTMCs()) {
                    addLine(tmc.getPolyline(), trafficColor(tmc.getStatus()));
                }
            } else {
                addLine(step.getPolyline(), LINE_COLOR);
            }
        }
        addStartAndEndMarker();
    }

    /**
     * Maps the four traffic status texts to green, yellow, red and dark red ARGB colours. Any
     * other status, or null, gets the base line colour, since equals is called on the constant.
     */
    private int trafficColor(String status) {
        if ("畅通".equals(status)) {
            return 0xff00b050;
        } else if ("缓行".equals(status)) {
            return 0xffffd700;
        } else if ("拥堵".equals(status)) {
            return 0xffff3030;
        } else if ("严重拥堵".equals(status)) {
            return 0xff990033;
        }
        return LINE_COLOR;
    }
}
