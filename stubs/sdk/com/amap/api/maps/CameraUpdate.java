// Stand-in for AMap's CameraUpdate: a target and/or zoom applied to the kept camera position.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition old) {
        return new CameraPosition(target != null ? target : old.target, Float.isNaN(zoom) ? old.zoom : zoom);
    }
}
