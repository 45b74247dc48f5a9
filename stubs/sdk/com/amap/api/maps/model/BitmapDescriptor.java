// Stand-in for AMap's BitmapDescriptor (com.amap.api.maps.model): a marker icon, as a resource id; not the vendor's code.
package com.amap.api.maps.model;

public class BitmapDescriptor {
    private final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    /** The drawable resource of the icon. */
    public int getResId() {
        return resId;
    }
}
