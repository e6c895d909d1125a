// Stand-in for AMap's GeocodeSearch: looks the address up through Android's Geocoder and answers
// on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onGeocodeSearched(GeocodeResult result, int rCode);

        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
                int code = AMapException.CODE_AMAP_SUCCESS;
                if (query == null || query.getLocationName() == null) {
                    code = AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER;
                } else {
                    try {
                        @SuppressWarnings("deprecation")
                        List<Address> list = com.amap.api.location.AMapLocationClient.geocoder(context).getFromLocationName(query.getLocationName(), 10);
                        if (list != null) {
                            for (Address a : list) {
                                if (a.hasLatitude() && a.hasLongitude()) {
                                    String text = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : query.getLocationName();
                                    found.add(new GeocodeAddress(text, new LatLonPoint(a.getLatitude(), a.getLongitude())));
                                }
                            }
                        }
                    } catch (Exception e) {
                        code = AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION;
                    }
                }
                if (listener != null) {
                    listener.onGeocodeSearched(new GeocodeResult(query, found), code);
                }
            }
        });
    }
}
