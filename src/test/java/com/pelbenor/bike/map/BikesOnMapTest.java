package com.pelbenor.bike.map;

import android.app.Activity;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.pelbenor.bike.R;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

/** Jobs 1 and 2: from the splash to the map, where the bikes near the GPS fix appear; a map move and the refresh
 * button load the bikes around the centre. */
public class BikesOnMapTest extends MapScreens {

    @Test
    public void bikesNearTheFixThenAroundTheMovedMap() {
        setGpsFix(22.5431, 114.0579);
        Activity main = openFromSplash();
        // every usable bike within reach, the scrapped 1000008 is not offered
        waitForBikes(main, "1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007");

        // the user drags the map to another district: no bikes there
        map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(22.6000, 114.1200)));
        waitForBikes(main);

        // back to the user's place, then refresh: the markers are loaded anew
        click(main, R.id.img_location);
        waitForBikes(main, "1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007");
        List<Marker> before = map(main).getMarkers();
        click(main, R.id.img_refresh);
        waitUntil("new markers", () -> map(main).getMarkers().size() == 7 && !map(main).getMarkers().contains(before.get(0)));
    }
}
