// Stand-in for AMap's RouteSearch (com.amap.api.services.route): AMap's route service can't be reached, so a walk
// is planned here as the straight path between the two points - haversine distance, duration at a constant
// walking speed, one step whose polyline is the two ends - and reported with code 1000 on the main thread.
// Not the vendor's code.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.Arrays;
import java.util.Collections;

public class RouteSearch {
    public static final int WalkDefault = 0;
    /** Metres per second. */
    public static final double WALK_SPEED = 1.2;
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_INVALID_PARAMS = 1901;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int code);

        void onDriveRouteSearched(DriveRouteResult result, int code);

        void onWalkRouteSearched(WalkRouteResult result, int code);

        void onRideRouteSearched(RideRouteResult result, int code);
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

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }

        public int getMode() {
            return mode;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        final OnRouteSearchListener to = listener;
        if (to == null) {
            return;
        }
        LatLonPoint from = query == null || query.getFromAndTo() == null ? null : query.getFromAndTo().getFrom();
        LatLonPoint end = from == null ? null : query.getFromAndTo().getTo();
        if (end == null) {
            main.post(() -> to.onWalkRouteSearched(null, CODE_INVALID_PARAMS));
            return;
        }
        float distance = (float) Places.distance(from, end);
        long duration = Math.round(distance / WALK_SPEED);
        WalkStep step = new WalkStep(Arrays.asList(from, end), distance, duration);
        WalkPath path = new WalkPath(distance, duration, Collections.singletonList(step));
        final WalkRouteResult result = new WalkRouteResult(from, end, Collections.singletonList(path));
        main.post(() -> to.onWalkRouteSearched(result, CODE_SUCCESS));
    }
}
