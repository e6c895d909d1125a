// Stand-in for AMap's RideRouteResult: the ride paths found between start and target.
package com.amap.api.services.route;

import android.os.Parcel;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RideRouteResult extends RouteResult {

    List<RidePath> paths = new ArrayList<RidePath>();

    RideRouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
        super(startPos, targetPos);
    }

    RideRouteResult(Parcel in) {
        super(in);
        paths = in.createTypedArrayList(RidePath.CREATOR);
    }

    public List<RidePath> getPaths() {
        return paths;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(paths);
    }

    public static final Creator<RideRouteResult> CREATOR = new Creator<RideRouteResult>() {
        public RideRouteResult createFromParcel(Parcel in) {
            return new RideRouteResult(in);
        }

        public RideRouteResult[] newArray(int size) {
            return new RideRouteResult[size];
        }
    };
}
