// Stand-in for AMap's WalkPath: a walk path and its steps.
package com.amap.api.services.route;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class WalkPath extends Path {

    List<WalkStep> steps = new ArrayList<WalkStep>();

    WalkPath() {
    }

    WalkPath(Parcel in) {
        super(in);
        steps = in.createTypedArrayList(WalkStep.CREATOR);
    }

    public List<WalkStep> getSteps() {
        return steps;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(steps);
    }

    public static final Creator<WalkPath> CREATOR = new Creator<WalkPath>() {
        public WalkPath createFromParcel(Parcel in) {
            return new WalkPath(in);
        }

        public WalkPath[] newArray(int size) {
            return new WalkPath[size];
        }
    };
}
