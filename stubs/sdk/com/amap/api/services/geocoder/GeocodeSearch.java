// Stand-in for AMap's GeocodeSearch (com.amap.api.services.geocoder): AMap's geocoding service can't be reached,
// so a point is answered with the nearest entry of the stand-in's place table (code 1000, on the main thread).
// Not the vendor's code.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_INVALID_PARAMS = 1901;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener to = listener;
        if (to == null) {
            return;
        }
        if (query == null || query.getPoint() == null) {
            main.post(() -> to.onRegeocodeSearched(null, CODE_INVALID_PARAMS));
            return;
        }
        Places.Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Places.Place place : Places.all()) {
            if (place.point == null) {
                continue;
            }
            double d = Places.distance(query.getPoint(), place.point);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        final RegeocodeResult result = new RegeocodeResult(
                new RegeocodeAddress(nearest.district + nearest.address + nearest.name, nearest.district));
        main.post(() -> to.onRegeocodeSearched(result, CODE_SUCCESS));
    }
}
