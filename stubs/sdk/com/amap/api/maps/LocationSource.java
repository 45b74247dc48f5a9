// Stand-in for AMap's LocationSource (com.amap.api.maps): what feeds the map its own position; not the vendor's code.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    /** The map asks the source to start and hands it the listener to report to. */
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
