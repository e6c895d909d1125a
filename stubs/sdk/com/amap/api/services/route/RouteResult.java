// Stand-in for AMap's RouteResult: the start and target every route result carries.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

public abstract class RouteResult implements Parcelable {

    LatLonPoint startPos;
    LatLonPoint targetPos;

    RouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
        this.startPos = startPos;
        this.targetPos = targetPos;
    }

    RouteResult(Parcel in) {
        startPos = LatLonPoint.CREATOR.createFromParcel(in);
        targetPos = LatLonPoint.CREATOR.createFromParcel(in);
    }

    public LatLonPoint getStartPos() {
        return startPos;
    }

    public LatLonPoint getTargetPos() {
        return targetPos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        startPos.writeToParcel(dest, flags);
        targetPos.writeToParcel(dest, flags);
    }
}
