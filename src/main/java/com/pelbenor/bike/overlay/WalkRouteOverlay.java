/*
 * Draws a walking route on a Google map as one green polyline and frames the camera on the route's
 * own corner coordinates. A Route must be set before addToMap or getLatLngBounds, since both read
 * it directly; removeFromMap removes the last polyline added.
 */
package com.pelbenor.bike.overlay;

import android.graphics.Color;

import com.pelbenor.bike.net.model.route.Route;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * WalkRouteOverlay覆写类
 */
public class WalkRouteOverlay {
    private GoogleMap aMap;
    private Route route;
    private PolylineOptions mPolylineOptions;
    private Polyline mPolyline;

    /**
     * 构造函数
     * @param amap
     */
    public WalkRouteOverlay(GoogleMap amap) {
        this.aMap = amap;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * 移除路线图
     */
    public void removeFromMap() {
        //删除线
        if (mPolyline != null)
            mPolyline.remove();
    }

    /**
     * 添加到地图
     */
    public void addToMap() {
        initPolylineOptions();

        // Each call builds new options, so calling addToMap twice draws a second line while
        // mPolyline keeps only the newest.
        mPolylineOptions.addAll(route.getPointsLatLng());
        mPolyline = aMap.addPolyline(mPolylineOptions);
    }

    /**
     * 将地图移动到规划的视角
     */
    public void zoomToSpan() {
        if (aMap != null) {
            LatLngBounds bounds = getLatLngBounds();
            // The 100 is the padding in pixels kept between the bounds and the map edge.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        }
    }

    /**
     * 调整到最佳视角
     */
    public LatLngBounds getLatLngBounds() {
        // Bounds come from the route's northeast and southwest corners, not from its points, so
        // the frame is only as accurate as those two values.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(route.getNortheast());
        builder.include(route.getSouthwest());
        return builder.build();
    }

    /**
     * 初始化line的后的属性
     */
    private void initPolylineOptions() {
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
     * 轨迹线的显示颜色，默认绿色
     */
    public int getRouteColor() {
        return Color.parseColor("#6db74d");
    }
}
