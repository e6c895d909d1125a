// Stand-in for AMap's WalkStep: one step of a walk path (action, instruction, polyline).
package com.amap.api.services.route;

import android.os.Parcel;

public class WalkStep extends Step {

    public WalkStep() {
    }

    WalkStep(Parcel in) {
        super(in);
    }

    public static final Creator<WalkStep> CREATOR = new Creator<WalkStep>() {
        public WalkStep createFromParcel(Parcel in) {
            return new WalkStep(in);
        }

        public WalkStep[] newArray(int size) {
            return new WalkStep[size];
        }
    };
}
