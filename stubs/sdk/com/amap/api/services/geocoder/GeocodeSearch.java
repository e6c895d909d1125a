// Stand-in for AMap's GeocodeSearch: looks the address up through Android's Geocoder and answers
// on the main thread; with no connection, an IO error.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Geocodes with the Android platform geocoder, taking at most 10 matches, and never reads the
     * query's city; AMap instead sends the address and city to its own geocoding service.
     */
    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    answer(query, new ArrayList<Address>(), AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
                    return;
                }
                if (query == null || query.getLocationName() == null) {
                    answer(query, new ArrayList<Address>(), AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
                    return;
                }
                // the listener form: the blocking form waits on a geocoding service that does not answer here
                com.amap.api.location.AMapLocationClient.geocoder(context).getFromLocationName(query.getLocationName(), 10,
                        new Geocoder.GeocodeListener() {
                            @Override
                            public void onGeocode(final List<Address> list) {
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        answer(query, list, AMapException.CODE_AMAP_SUCCESS);
                                    }
                                });
                            }

                            @Override
                            public void onError(String message) {
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        answer(query, new ArrayList<Address>(), AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
                                    }
                                });
                            }
                        });
            }
        });
    }

    private void answer(GeocodeQuery query, List<Address> list, int code) {
        List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
        for (Address a : list) {
            if (a.hasLatitude() && a.hasLongitude()) {
                String text = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : query.getLocationName();
                found.add(new GeocodeAddress(text, new LatLonPoint(a.getLatitude(), a.getLongitude())));
            }
        }
        if (listener != null) {
            listener.onGeocodeSearched(new GeocodeResult(query, found), code);
        }
    }
}
