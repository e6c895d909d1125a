// Stand-in for AMap's AMapLocationClient: answers with the newest last-known location of Android's
// LocationManager (GPS/network per mode) and the Geocoder's city, on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            AMapLocationListener l = listener;
            if (l != null) {
                l.onLocationChanged(locate());
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /**
     * Each call posts a single answer, built from the providers' cached last-known fixes. AMap's
     * client keeps reporting at an interval until stopLocation unless once-location is set; here
     * nothing follows that one answer.
     */
    public void startLocation() {
        handler.removeCallbacks(answer);
        handler.post(answer);
    }

    public void stopLocation() {
        handler.removeCallbacks(answer);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        int error = AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES;
        for (String provider : option.providers()) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                error = AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION;
            } catch (IllegalArgumentException e) {
                // provider unknown on this device
            }
        }
        if (best == null) {
            AMapLocation failed = new AMapLocation("");
            failed.setErrorCode(error);
            return failed;
        }
        AMapLocation result = new AMapLocation(best);
        // The city comes from Android's Geocoder, not from AMap's service, so it is "" whenever
        // the Geocoder gives no address.
        result.setCity(cityOf(best.getLatitude(), best.getLongitude()));
        return result;
    }

    private static Geocoder geocoder;

    /** The device's one Geocoder, which the start and the tests can answer for. */
    public static synchronized Geocoder geocoder(Context context) {
        if (geocoder == null || context.getApplicationContext() != geocoderApp) {
            geocoder = new Geocoder(context.getApplicationContext(), Locale.CHINA);
            geocoderApp = context.getApplicationContext();
        }
        return geocoder;
    }

    private static Context geocoderApp;

    @SuppressWarnings("deprecation")
    private String cityOf(double latitude, double longitude) {
        try {
            List<Address> list = geocoder(context).getFromLocation(latitude, longitude, 1);
            if (list != null && !list.isEmpty()) {
                Address a = list.get(0);
                String city = a.getLocality() != null ? a.getLocality()
                        : a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getAdminArea();
                return city != null ? city : "";
            }
        } catch (Exception e) {
            // no geocoder answer: the city stays unknown
        }
        return "";
    }
}
