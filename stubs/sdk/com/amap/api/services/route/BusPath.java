// Stand-in for AMap's BusPath: a bus path and its steps.
package com.amap.api.services.route;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class BusPath extends Path {

    List<BusStep> steps = new ArrayList<BusStep>();

    BusPath() {
    }

    BusPath(Parcel in) {
        super(in);
        steps = in.createTypedArrayList(BusStep.CREATOR);
    }

    public List<BusStep> getSteps() {
        return steps;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(steps);
    }

    public static final Creator<BusPath> CREATOR = new Creator<BusPath>() {
        public BusPath createFromParcel(Parcel in) {
            return new BusPath(in);
        }

        public BusPath[] newArray(int size) {
            return new BusPath[size];
        }
    };
}
