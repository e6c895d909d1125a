/*
 * Shared drawing and cleanup for the route overlays. A subclass implements addToMap with
 * addNodeMarker, addLine and addStartAndEndMarker, and every marker and polyline these add is kept
 * in the two lists. removeFromMap takes all of them off the map and empties the lists. zoomToSpan
 * fits the camera to the start, the end and the points of the kept lines, so it covers the route
 * only after addToMap has run.
 */
package com.weldero.msater.utils.map;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.weldero.msater.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the route overlays: start and end markers, step lines, and the camera fit.
 */
public abstract class RouteOverlay {

    /**
     * ARGB colour for plain route lines and for traffic states with no colour of their own.
     */
    protected static final int LINE_COLOR = 0xff537edc;
    protected static final float LINE_WIDTH = 18f;

    protected Context context;
    protected AMap map;
    protected LatLng startPoint;
    protected LatLng endPoint;
    /**
     * Read when node markers are added, so changing it after addToMap leaves existing markers as
     * they are.
     */
    protected boolean nodeIconVisible = true;
    /**
     * Everything added to the map is tracked here so that removeFromMap can take it off again.
     */
    private List<Marker> markers = new ArrayList<>();
    private List<Polyline> lines = new ArrayList<>();

    public RouteOverlay(Context context, AMap map, LatLonPoint start, LatLonPoint end) {
        this.context = context;
        this.map = map;
        // start and end must be non-null, since toLatLng reads their coordinates.
        this.startPoint = MapFormatter.toLatLng(start);
        this.endPoint = MapFormatter.toLatLng(end);
    }

    public abstract void addToMap();

    public void setNodeIconVisibility(boolean visible) {
        nodeIconVisible = visible;
    }

    protected void addStartAndEndMarker() {
        markers.add(map.addMarker(new MarkerOptions().position(startPoint)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start))));
        markers.add(map.addMarker(new MarkerOptions().position(endPoint)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.end))));
    }

    /**
     * A node marker at the first point of a step, shown only while node icons are on.
     */
    protected void addNodeMarker(List<LatLonPoint> polyline, String action) {
        if (nodeIconVisible && polyline != null && !polyline.isEmpty()) {
            // Anchor 0.5, 0.5 centres the icon on the step's first point.
            markers.add(map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                    .position(MapFormatter.toLatLng(polyline.get(0)))
                    .icon(BitmapDescriptorFactory.fromResource(MapFormatter.getActionIcon(action)))));
        }
    }

    protected void addLine(List<LatLonPoint> polyline, int color) {
        // A step with no points adds no line.
        if (polyline == null || polyline.isEmpty()) {
            return;
        }
        PolylineOptions options = new PolylineOptions().color(color).width(LINE_WIDTH);
        for (LatLonPoint p : polyline) {
            options.add(MapFormatter.toLatLng(p));
        }
        lines.add(map.addPolyline(options));
    }

    public void removeFromMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        for (Polyline line : lines) {
            line.remove();
        }
        // Clearing after removal lets addToMap draw again without the old objects being removed
        // twice later.
        markers.clear();
        lines.clear();
    }

    /**
     * Moves the camera so the start, the end and every line point fit.
     */
    public void zoomToSpan() {
        // Start and end are always included, so the bounds have points even when no line was
        // drawn.
        LatLngBounds.Builder builder = LatLngBounds.builder().include(startPoint).include(endPoint);
        for (Polyline line : lines) {
            for (LatLng p : line.getPoints()) {
                builder.include(p);
            }
        }
        // 50 is the padding in pixels between the bounds and the map edge.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }
}
