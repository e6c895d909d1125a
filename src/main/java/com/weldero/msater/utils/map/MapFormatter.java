package com.weldero.msater.utils.map;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.weldero.msater.R;

import java.util.Locale;

/**
 * Text and icon helpers for the route screens.
 */
public class MapFormatter {

    /**
     * Seconds as "1小时5分钟", "12分钟" or "40秒".
     */
    public static String formatDuration(int sec) {
        int hours = sec / 3600;
        int minutes = (sec % 3600) / 60;
        if (hours > 0) {
            return hours + "小时" + (minutes > 0 ? minutes + "分钟" : "");
        }
        if (minutes > 0) {
            return minutes + "分钟";
        }
        return sec + "秒";
    }

    /**
     * Metres as "1.2公里" (one decimal, "5公里" when whole) or "800米".
     */
    public static String formatDistance(int m) {
        if (m >= 1000) {
            String km = String.format(Locale.US, "%.1f", m / 1000f);
            if (km.endsWith(".0")) {
                km = km.substring(0, km.length() - 2);
            }
            return km + "公里";
        }
        return m + "米";
    }

    /**
     * The turn icon for a step action such as "左转", "右前方" or "直行".
     */
    public static int getActionIcon(String action) {
        if (action == null) {
            return R.drawable.route_straight;
        }
        if (action.contains("左")) {
            return R.drawable.route_left;
        }
        if (action.contains("右")) {
            return R.drawable.route_right;
        }
        return R.drawable.route_straight;
    }

    /**
     * Same as getActionIcon (the drive step list calls it by this name).
     */
    public static int getIconRes(String action) {
        return getActionIcon(action);
    }

    public static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
