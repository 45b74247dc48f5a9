// Stand-in for AMap's UiSettings (com.amap.api.maps): the map's own controls (this stand-in draws none); not the vendor's code.
package com.amap.api.maps;

public class UiSettings {

    UiSettings() {
    }

    /** The stand-in draws no zoom controls, so this changes nothing. */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
