// Stand-in for AMap's Marker: a kept marker whose position can move; remove() takes it off its AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {

    private final AMap map;
    private LatLng position;
    private final BitmapDescriptor icon;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
