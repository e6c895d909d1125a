// Stand-in for AMap's RidePath: a ride path and its steps.
package com.amap.api.services.route;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class RidePath extends Path {

    List<RideStep> steps = new ArrayList<RideStep>();

    RidePath() {
    }

    RidePath(Parcel in) {
        super(in);
        steps = in.createTypedArrayList(RideStep.CREATOR);
    }

    public List<RideStep> getSteps() {
        return steps;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(steps);
    }

    public static final Creator<RidePath> CREATOR = new Creator<RidePath>() {
        public RidePath createFromParcel(Parcel in) {
            return new RidePath(in);
        }

        public RidePath[] newArray(int size) {
            return new RidePath[size];
        }
    };
}
