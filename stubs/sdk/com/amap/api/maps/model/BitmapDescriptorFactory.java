// Stand-in for AMap's BitmapDescriptorFactory: icons by resource id or default-marker hue.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, -1f);
    }
}
