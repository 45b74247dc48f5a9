// Stand-in for AMap's BitmapDescriptor (com.amap.api.maps.model): a marker icon, as a resource id or a bitmap; not the vendor's code.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final int resId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resId, Bitmap bitmap) {
        this.resId = resId;
        this.bitmap = bitmap;
    }

    /** The drawable resource of the icon, 0 when it was given as a bitmap. */
    public int getResId() {
        return resId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
