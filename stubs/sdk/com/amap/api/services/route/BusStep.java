// Stand-in for AMap's BusStep: one ride on the bus lines it lists.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BusStep implements Parcelable {

    List<RouteBusLineItem> busLines = new ArrayList<RouteBusLineItem>();

    BusStep() {
    }

    public List<RouteBusLineItem> getBusLines() {
        return busLines;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(busLines);
    }

    public static final Creator<BusStep> CREATOR = new Creator<BusStep>() {
        public BusStep createFromParcel(Parcel in) {
            BusStep step = new BusStep();
            step.busLines = in.createTypedArrayList(RouteBusLineItem.CREATOR);
            return step;
        }

        public BusStep[] newArray(int size) {
            return new BusStep[size];
        }
    };
}
