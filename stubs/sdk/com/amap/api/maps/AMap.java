// Stand-in for AMap's AMap (com.amap.api.maps): the map behind a MapView. It keeps the camera, the markers and
// lines added, the location source, and fires the listeners the screens set; MapView draws it. Not the vendor's code.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;
    private static final float MIN_ZOOM = 3f, MAX_ZOOM = 19f;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        /** Called with the picture of the map; status 0. */
        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 10f;
    private boolean loaded, destroyed;
    private OnMapLoadedListener loadedListener;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled, sourceActive;
    private LatLng myLocation;
    private int myLocationType;

    private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                view.invalidate();
            }
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    /** MapView.onCreate: the map is loaded once the current main-thread work is done. */
    void created() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || loaded) {
                    return;
                }
                loaded = true;
                if (loadedListener != null) {
                    loadedListener.onMapLoaded();
                }
            }
        });
    }

    void destroyed() {
        destroyed = true;
        updateLocationSource();
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (sourceActive) {
            sourceActive = false;
            locationSource.deactivate();
        }
        locationSource = source;
        updateLocationSource();
    }

    /** With a location source set, enabling activates it (it then reports to the map), disabling deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    /**
     * The type is stored but never applied, so the camera never moves to the reported position,
     * unlike AMap.
     */
    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    private void updateLocationSource() {
        boolean want = myLocationEnabled && locationSource != null && !destroyed;
        if (want && !sourceActive) {
            sourceActive = true;
            locationSource.activate(locationListener);
        } else if (!want && sourceActive) {
            sourceActive = false;
            locationSource.deactivate();
        }
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /**
     * Moves at once, exactly as moveCamera does, unlike AMap, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    /** Moves the camera at once, then (on the main thread) tells the camera listener that it moved and stopped. */
    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
            }
        }
        view.invalidate();
        final CameraPosition position = getCameraPosition();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null && !destroyed) {
                    cameraListener.onCameraChange(position);
                    cameraListener.onCameraChangeFinish(position);
                }
            }
        });
    }

    private void fit(LatLngBounds bounds, int padding) {
        double north = y01(bounds.northeast.latitude), south = y01(bounds.southwest.latitude);
        double west = x01(bounds.southwest.longitude), east = x01(bounds.northeast.longitude);
        target = new LatLng(lat((north + south) / 2), (west + east) * 180 - 180);
        double w = view.mapWidth() - 2 * padding, h = view.mapHeight() - 2 * padding;
        w = w > 0 ? w : view.mapWidth();
        h = h > 0 ? h : view.mapHeight();
        double z = MAX_ZOOM;
        if (east > west) {
            z = Math.min(z, log2(w / (256 * (east - west))));
        }
        if (south > north) {
            z = Math.min(z, log2(h / (256 * (south - north))));
        }
        zoom = (float) Math.max(MIN_ZOOM, z);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, m -> {
            markers.remove(m);
            view.invalidate();
        });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, l -> {
            polylines.remove(l);
            view.invalidate();
        });
        polylines.add(line);
        view.invalidate();
        return line;
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    /** Answers (on the main thread) a picture of the map as the view draws it. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onMapScreenShot(view.snapshot(), 0);
            }
        });
    }

    /** Stand-in's hook (a tap on the view does the same): the user taps this marker; answers the listener's result. */
    public boolean performMarkerClick(Marker marker) {
        return markers.contains(marker) && markerListener != null && markerListener.onMarkerClick(marker);
    }

    /** Stand-in's hook: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in's hook: the lines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Stand-in's hook: the last position the location source reported, or null. */
    public LatLng getMyLocation() {
        return myLocation;
    }

    /** Where a point is on the view (Web Mercator, 256 px world at zoom 0, camera target in the middle). */
    PointF toScreen(LatLng p) {
        double world = 256 * Math.pow(2, zoom);
        return new PointF((float) (view.mapWidth() / 2.0 + (x01(p.longitude) - x01(target.longitude)) * world),
                (float) (view.mapHeight() / 2.0 + (y01(p.latitude) - y01(target.latitude)) * world));
    }

    LatLng fromScreen(float x, float y) {
        double world = 256 * Math.pow(2, zoom);
        double mx = x01(target.longitude) + (x - view.mapWidth() / 2.0) / world;
        double my = y01(target.latitude) + (y - view.mapHeight() / 2.0) / world;
        return new LatLng(lat(my), mx * 360 - 180);
    }

    private static double x01(double lng) {
        return (lng + 180) / 360;
    }

    private static double y01(double lat) {
        double r = Math.toRadians(lat);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + r / 2)) / (2 * Math.PI);
    }

    private static double lat(double y01) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y01))));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
