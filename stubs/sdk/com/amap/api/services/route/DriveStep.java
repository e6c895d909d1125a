// Stand-in for AMap's DriveStep: one step of a drive path, with its traffic sections (TMCs).
package com.amap.api.services.route;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class DriveStep extends Step {

    List<TMC> tmcs = new ArrayList<TMC>();

    public DriveStep() {
    }

    DriveStep(Parcel in) {
        super(in);
        tmcs = in.createTypedArrayList(TMC.CREATOR);
    }

    public List<TMC> getTMCs() {
        return tmcs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(tmcs);
    }

    public static final Creator<DriveStep> CREATOR = new Creator<DriveStep>() {
        public DriveStep createFromParcel(Parcel in) {
            return new DriveStep(in);
        }

        public DriveStep[] newArray(int size) {
            return new DriveStep[size];
        }
    };
}
