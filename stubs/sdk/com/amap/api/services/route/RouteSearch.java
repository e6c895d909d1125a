// Stand-in for AMap's RouteSearch: computes a one-segment route from start to end (distance on the
// sphere, duration from a speed per mode) and answers the listener on the main thread; with no connection, an IO error.
package com.amap.api.services.route;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteSearch {

    public static final int BusDefault = 0;
    public static final int DrivingDefault = 0;

    /** Speeds in metres per second: 30, 20, 15 and 5 km/h. */
    private static final float DRIVE_SPEED = 8.33f, BUS_SPEED = 5.56f, RIDE_SPEED = 4.17f, WALK_SPEED = 1.39f;
    /** Metres between bus stations. */
    private static final int STATION_SPACING = 800;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class BusRouteQuery {
        final FromAndTo fromAndTo;
        final String city;

        /**
         * mode and nightFlag are ignored in this stub, while AMap sends them with the query.
         */
        public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
            this.fromAndTo = fromAndTo;
            this.city = city;
        }
    }

    public static class DriveRouteQuery {
        final FromAndTo fromAndTo;

        /**
         * mode, passedByPoints, avoidPolygons and avoidRoad are ignored in this stub, while AMap
         * sends them with the query.
         */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
        }
    }

    public static class WalkRouteQuery {
        final FromAndTo fromAndTo;

        /**
         * mode is ignored in this stub, while AMap sends it with the query.
         */
        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    public static class RideRouteQuery {
        final FromAndTo fromAndTo;

        /**
         * mode is ignored in this stub, while AMap sends it with the query.
         */
        public RideRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;
    private final Context context;

    public RouteSearch(Context context) {
        this.context = context;
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Answers with one straight step at a fixed 30 km/h, one traffic section of unknown status and
     * a fare from a fixed formula, while AMap requests road routes, traffic and fares from its
     * service.
     */
    public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
        handler.post(new Runnable() {
            public void run() {
                FromAndTo ft = query.fromAndTo;
                int error = error(ft);
                if (error != 0) {
                    listener.onDriveRouteSearched(null, error);
                    return;
                }
                DriveRouteResult result = new DriveRouteResult(ft.from, ft.to);
                DrivePath path = new DrivePath();
                DriveStep step = fill(new DriveStep(), path, ft, DRIVE_SPEED, "行驶");
                step.tmcs.add(new TMC("未知", (int) step.distance, step.polyline));
                path.steps.add(step);
                result.paths.add(path);
                result.taxiCost = taxiFare(path.distance);
                listener.onDriveRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    /**
     * Answers with one straight step at a fixed 5 km/h, while AMap returns walking routes from its
     * service.
     */
    public void calculateWalkRouteAsyn(final WalkRouteQuery query) {
        handler.post(new Runnable() {
            public void run() {
                FromAndTo ft = query.fromAndTo;
                int error = error(ft);
                if (error != 0) {
                    listener.onWalkRouteSearched(null, error);
                    return;
                }
                WalkRouteResult result = new WalkRouteResult(ft.from, ft.to);
                WalkPath path = new WalkPath();
                path.steps.add(fill(new WalkStep(), path, ft, WALK_SPEED, "步行"));
                result.paths.add(path);
                listener.onWalkRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    /**
     * Answers with one straight step at a fixed 15 km/h, while AMap returns riding routes from its
     * service.
     */
    public void calculateRideRouteAsyn(final RideRouteQuery query) {
        handler.post(new Runnable() {
            public void run() {
                FromAndTo ft = query.fromAndTo;
                int error = error(ft);
                if (error != 0) {
                    listener.onRideRouteSearched(null, error);
                    return;
                }
                RideRouteResult result = new RideRouteResult(ft.from, ft.to);
                RidePath path = new RidePath();
                path.steps.add(fill(new RideStep(), path, ft, RIDE_SPEED, "骑行"));
                result.paths.add(path);
                listener.onRideRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    /**
     * Answers with one direct line named after the city, with stops counted as one per 800 m less
     * one, while AMap returns real bus lines, stations and transfers.
     */
    public void calculateBusRouteAsyn(final BusRouteQuery query) {
        handler.post(new Runnable() {
            public void run() {
                FromAndTo ft = query.fromAndTo;
                int error = error(ft);
                if (error != 0) {
                    listener.onBusRouteSearched(null, error);
                    return;
                }
                BusRouteResult result = new BusRouteResult(ft.from, ft.to);
                BusPath path = new BusPath();
                path.distance = distance(ft);
                path.duration = (long) (path.distance / BUS_SPEED);
                RouteBusLineItem line = new RouteBusLineItem();
                line.busLineName = (query.city != null ? query.city : "") + "直达公交";
                line.departure = new BusStationItem("起点站", ft.from);
                line.arrival = new BusStationItem("终点站", ft.to);
                line.passStationNum = Math.max(0, Math.round(path.distance / STATION_SPACING) - 1);
                line.distance = path.distance;
                line.duration = path.duration;
                BusStep step = new BusStep();
                step.busLines.add(line);
                path.steps.add(step);
                result.paths.add(path);
                result.taxiCost = taxiFare(path.distance);
                listener.onBusRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    /** 0, or the error code: no connection, or a route without both ends. */
    private int error(FromAndTo ft) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network == null || !network.isConnected() ? AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION
                : ft != null && ft.from != null && ft.to != null ? 0 : AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER;
    }

    private static float distance(FromAndTo ft) {
        return AMapUtils.calculateLineDistance(new LatLng(ft.from.getLatitude(), ft.from.getLongitude()),
                new LatLng(ft.to.getLatitude(), ft.to.getLongitude()));
    }

    /** One straight step from start to end, e.g. action "直行", instruction "向东北行驶1.2公里到达终点". */
    private static <S extends Step> S fill(S step, Path path, FromAndTo ft, float speed, String verb) {
        path.distance = distance(ft);
        path.duration = (long) (path.distance / speed);
        step.action = "直行";
        step.instruction = "向" + heading(ft.from, ft.to) + verb + distanceText(path.distance) + "到达终点";
        step.distance = path.distance;
        step.duration = path.duration;
        step.polyline = new ArrayList<LatLonPoint>(Arrays.asList(ft.from, ft.to));
        return step;
    }

    /** Compass direction (8 points) of the initial great-circle bearing. */
    private static String heading(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double deg = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        String[] names = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        return names[(int) Math.round(deg / 45) % 8];
    }

    private static String distanceText(float metres) {
        if (metres >= 1000) {
            return String.format(java.util.Locale.US, "%.1f公里", metres / 1000);
        }
        return (int) metres + "米";
    }

    /** 10 yuan for the first 3 km, then 2.6 yuan a km. */
    private static float taxiFare(float metres) {
        return 10f + Math.max(0f, metres / 1000f - 3f) * 2.6f;
    }
}
