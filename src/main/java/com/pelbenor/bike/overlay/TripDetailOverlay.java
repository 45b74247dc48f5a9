/*
 * Draws a finished trip on a Google map as a polyline with a green start marker and a red end
 * marker, and can animate the camera to frame it. Callers pass points through setPoints before
 * addToMap, which builds fresh line options, adds the markers and line, and feeds every point into
 * the shared bounds builder that zoomToSpan reads. removeFromMap takes off the last line and
 * markers added.
 */
package com.pelbenor.bike.overlay;

import android.graphics.Color;

import com.pelbenor.bike.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * TripDetail覆写类
 */
public class TripDetailOverlay {
    private GoogleMap aMap;
    /**
     * Collects every drawn point for getLatLngBounds; setPoints replaces it so bounds from an
     * earlier trip do not carry over.
     */
    private LatLngBounds.Builder builder;
    private PolylineOptions mPolylineOptions;
    private Polyline mPolyline;
    private Marker startMarker;
    private Marker endMarker;
    private List<LatLng> points;

    /**
     * 构造函数
     */
    public TripDetailOverlay(GoogleMap amap) {
        this.aMap = amap;
        builder = new LatLngBounds.Builder();
    }

    /**
     * Must be called before addToMap, which reads the list directly.
     */
    public void setPoints(List<LatLng> points) {
        this.points = points;
        builder = new LatLngBounds.Builder();

    }

    /**
     * 移除路线图
     */
    public void removeFromMap() {
        //删除线
        if (mPolyline != null)
            mPolyline.remove();
        if (startMarker != null)
            startMarker.remove();


        if (endMarker != null)
            endMarker.remove();
    }

    /***
     * 起点 图标
     */
    private BitmapDescriptor getStartBitmap() {
        return BitmapDescriptorFactory.fromResource(R.drawable.img_green_icon);
    }

    /**
     * 终点 图标
     */
    private BitmapDescriptor getEndBitmap() {
        return BitmapDescriptorFactory.fromResource(R.drawable.img_red_icon);
    }

    /**
     * 添加到地图
     */
    public void addToMap() {
        initPolylineOptions();
        // An empty list adds nothing, leaving the markers, line and bounds builder untouched.
        if (points.size() != 0) {
            startMarker = aMap.addMarker(new MarkerOptions()
                    .icon(getStartBitmap())
                    .position(points.get(0)));
            for (LatLng point : points) {
                mPolylineOptions.add(point);
                builder.include(point);
            }
            // With a single point, the start and end markers sit on the same position.
            endMarker = aMap.addMarker(new MarkerOptions()
                    .icon(getEndBitmap())
                    .position(points.get(points.size() - 1)));
            addPolyLine(mPolylineOptions);
        }
    }

    /**
     * 添加到地图
     */
    public void addPolyLine(PolylineOptions options) {
        // A null options object is ignored, and the previous polyline reference stays.
        if (options == null) {
            return;
        }
        mPolyline = aMap.addPolyline(options);
    }

    /**
     * 将地图移动到规划的视角
     */
    public void zoomToSpan() {
        if (aMap != null) {
            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // as before addToMap or with an empty list; the catch keeps it from the caller and the
            // camera stays put. The 100 is padding in pixels.
            try {
                LatLngBounds bounds = getLatLngBounds();
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 调整到最佳视角
     */
    public LatLngBounds getLatLngBounds() {
        return builder.build();
    }

    /**
     * 初始化line的后的属性
     */
    private void initPolylineOptions() {
        mPolylineOptions = null;
        mPolylineOptions = new PolylineOptions();
        mPolylineOptions.color(getRouteColor()).width(getRouteWidth());
    }

    /**
     * 轨迹线的宽度，单位：像素。
     */
    public float getRouteWidth() {
        return 18;
    }

    /**
     * 轨迹线的显示颜色，默认蓝色
     */
    public int getRouteColor() {
        return Color.parseColor("#0092E4");
    }
}
