// Stand-in for AMap's MarkerOptions: position, icon and anchor of a marker to add.
package com.amap.api.maps.model;

public class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }
}
