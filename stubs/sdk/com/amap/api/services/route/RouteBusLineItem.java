// Stand-in for AMap's RouteBusLineItem: a bus line ridden from one station to another.
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteBusLineItem implements Parcelable {

    String busLineName;
    BusStationItem departure;
    BusStationItem arrival;
    int passStationNum;
    float distance;
    float duration;

    RouteBusLineItem() {
    }

    public String getBusLineName() {
        return busLineName;
    }

    public BusStationItem getDepartureBusStation() {
        return departure;
    }

    public BusStationItem getArrivalBusStation() {
        return arrival;
    }

    public int getPassStationNum() {
        return passStationNum;
    }

    public float getDistance() {
        return distance;
    }

    public float getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(busLineName);
        departure.writeToParcel(dest, flags);
        arrival.writeToParcel(dest, flags);
        dest.writeInt(passStationNum);
        dest.writeFloat(distance);
        dest.writeFloat(duration);
    }

    public static final Creator<RouteBusLineItem> CREATOR = new Creator<RouteBusLineItem>() {
        public RouteBusLineItem createFromParcel(Parcel in) {
            RouteBusLineItem item = new RouteBusLineItem();
            item.busLineName = in.readString();
            item.departure = BusStationItem.CREATOR.createFromParcel(in);
            item.arrival = BusStationItem.CREATOR.createFromParcel(in);
            item.passStationNum = in.readInt();
            item.distance = in.readFloat();
            item.duration = in.readFloat();
            return item;
        }

        public RouteBusLineItem[] newArray(int size) {
            return new RouteBusLineItem[size];
        }
    };
}
