// Stand-in for AMap's TMC: a traffic section of a drive step (status text, distance, polyline).
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class TMC implements Parcelable {

    private final String status;
    private final int distance;
    private final List<LatLonPoint> polyline;

    TMC(String status, int distance, List<LatLonPoint> polyline) {
        this.status = status;
        this.distance = distance;
        this.polyline = polyline;
    }

    public String getStatus() {
        return status;
    }

    public int getDistance() {
        return distance;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeInt(distance);
        dest.writeTypedList(polyline);
    }

    public static final Creator<TMC> CREATOR = new Creator<TMC>() {
        public TMC createFromParcel(Parcel in) {
            return new TMC(in.readString(), in.readInt(), in.createTypedArrayList(LatLonPoint.CREATOR));
        }

        public TMC[] newArray(int size) {
            return new TMC[size];
        }
    };
}
