// Stand-in for AMap's CameraUpdate (com.amap.api.maps): one camera move, made by CameraUpdateFactory; not the vendor's code.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;        // null: keep the target
    final float zoom;           // NaN: keep the zoom
    final LatLngBounds bounds;  // non-null: fit these bounds
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
