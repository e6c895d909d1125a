// Stand-in for AMap's RideStep: one step of a ride path (action, instruction, polyline).
package com.amap.api.services.route;

import android.os.Parcel;

public class RideStep extends Step {

    public RideStep() {
    }

    RideStep(Parcel in) {
        super(in);
    }

    public static final Creator<RideStep> CREATOR = new Creator<RideStep>() {
        public RideStep createFromParcel(Parcel in) {
            return new RideStep(in);
        }

        public RideStep[] newArray(int size) {
            return new RideStep[size];
        }
    };
}
