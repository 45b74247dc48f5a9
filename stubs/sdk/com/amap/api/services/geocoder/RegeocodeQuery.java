// Stand-in for AMap's RegeocodeQuery (com.amap.api.services.geocoder); not the vendor's code.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;

    /** The nearest place is always answered, so radius and latLonType change nothing here. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
