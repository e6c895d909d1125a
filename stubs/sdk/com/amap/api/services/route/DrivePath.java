// Stand-in for AMap's DrivePath: a drive path and its steps.
package com.amap.api.services.route;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class DrivePath extends Path {

    List<DriveStep> steps = new ArrayList<DriveStep>();

    DrivePath() {
    }

    DrivePath(Parcel in) {
        super(in);
        steps = in.createTypedArrayList(DriveStep.CREATOR);
    }

    public List<DriveStep> getSteps() {
        return steps;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(steps);
    }

    public static final Creator<DrivePath> CREATOR = new Creator<DrivePath>() {
        public DrivePath createFromParcel(Parcel in) {
            return new DrivePath(in);
        }

        public DrivePath[] newArray(int size) {
            return new DrivePath[size];
        }
    };
}
