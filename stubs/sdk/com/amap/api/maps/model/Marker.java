// Stand-in for AMap's Marker (com.amap.api.maps.model): a marker the map shows until remove(); not the vendor's code.
package com.amap.api.maps.model;

import java.util.function.Consumer;

public class Marker {
    private final MarkerOptions options;
    private final Consumer<Marker> onRemove;
    private final LatLng position;
    private Object object;

    /** Made by AMap.addMarker; onRemove takes it off that map. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
