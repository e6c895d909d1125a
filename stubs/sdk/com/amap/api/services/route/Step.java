// Stand-in base for AMap's DriveStep/WalkStep/RideStep: one instruction along a straight polyline.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

abstract class Step implements Parcelable {

    String action = "";
    String instruction = "";
    float distance;
    float duration;
    List<LatLonPoint> polyline = new ArrayList<LatLonPoint>();

    Step() {
    }

    Step(Parcel in) {
        action = in.readString();
        instruction = in.readString();
        distance = in.readFloat();
        duration = in.readFloat();
        polyline = in.createTypedArrayList(LatLonPoint.CREATOR);
    }

    public String getAction() {
        return action;
    }

    public String getInstruction() {
        return instruction;
    }

    public float getDistance() {
        return distance;
    }

    public float getDuration() {
        return duration;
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
        dest.writeString(action);
        dest.writeString(instruction);
        dest.writeFloat(distance);
        dest.writeFloat(duration);
        dest.writeTypedList(polyline);
    }
}
