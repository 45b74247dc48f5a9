/*
 * Shows one AMap marker per bike and passes marker taps to a listener. Callers fill the item list
 * with clearItems and addItems, then call cluster(). cluster() removes every marker it drew before
 * and adds a fresh one for each item, with no grouping. Each marker carries its MyItem as its
 * object, so onMarkerClick can hand the tapped bike back.
 */
package com.pelbenor.bike.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.pelbenor.bike.R;
import com.pelbenor.bike.model.MyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 地图上单车标记的管理：每辆车一个标记，点击标记回调onClusterItemClick
 */
public class ClusterManager implements AMap.OnMarkerClickListener {

    public interface OnClusterItemClickListener {
        boolean onClusterItemClick(MyItem myItem);
    }

    private AMap aMap;
    private OnClusterItemClickListener listener;
    private List<MyItem> items = new ArrayList<>();
    /**
     * Holds only the markers added by cluster(), so other markers on the map are never removed
     * here.
     */
    private List<Marker> markers = new ArrayList<>();

    public ClusterManager(AMap aMap, OnClusterItemClickListener listener) {
        this.aMap = aMap;
        this.listener = listener;
        // The map keeps one marker click listener, so this replaces any set earlier.
        aMap.setOnMarkerClickListener(this);
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(List<MyItem> list) {
        items.addAll(list);
    }

    /**
     * 按当前的单车列表重画标记
     */
    public void cluster() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (MyItem item : items) {
            //红包车用红色图标
            int icon = item.getReadpack() == 1 ? R.drawable.map_red_bike_icon : R.drawable.map_bike_icon;
            Marker marker = aMap.addMarker(new MarkerOptions().position(item.getPosition())
                    .icon(BitmapDescriptorFactory.fromResource(icon)).title(item.getNumber()));
            // Attaching the item lets onMarkerClick get it back from the marker.
            marker.setObject(item);
            markers.add(marker);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers without a MyItem, or the case with no listener, fall through to false.
        if (marker.getObject() instanceof MyItem && listener != null) {
            return listener.onClusterItemClick((MyItem) marker.getObject());
        }
        // Returning false leaves the tap to the map's default handling.
        return false;
    }
}
