// Stand-in for AMap's Polyline (com.amap.api.maps.model): a line the map shows until remove(); not the vendor's code.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Polyline {
    private final PolylineOptions options;
    private final Consumer<Polyline> onRemove;

    /** Made by AMap.addPolyline; onRemove takes it off that map. */
    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public int getColor() {
        return options.getColor();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public void remove() {
        onRemove.accept(this);
    }
}
