package com.pelbenor.bike.map;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.help.Tip;
import com.pelbenor.bike.R;
import com.pelbenor.bike.map.activity.SearchActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 7: the address search lists the common addresses, then input tips; a tip moves the map and loads bikes there. */
public class SearchAddressTest extends MapScreens {

    @Test
    public void searchMovesTheMapAndLoadsTheBikesThere() {
        prefs().edit().putString("one_address_name", "公司").putString("one_address_district", "南山区")
                .putString("one_address_address", "科技园").putString("one_address_lat", "22.5400")
                .putString("one_address_lon", "113.9500").apply();
        setGpsFix(22.6000, 114.1200);
        Activity main = openMain().get();
        waitUntil("located far from the bikes", () -> map(main).getMyLocation() != null);
        waitForBikes(main);

        click(main, R.id.search_btn_layout);
        Activity search = next(main, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.search_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("公司", ((Tip) list.getAdapter().getItem(0)).getName());

        ((EditText) search.findViewById(R.id.search_edit)).setText("图书馆");
        waitUntil("tips", () -> list.getAdapter().getCount() == 1
                && "深圳图书馆".equals(((Tip) list.getAdapter().getItem(0)).getName()));
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil("search closed", search::isFinishing);

        waitForBikes(main, "1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007");
        LatLng centre = map(main).getCameraPosition().target;
        assertEquals(22.5487, centre.latitude, 1e-6);
        assertEquals(114.0583, centre.longitude, 1e-6);
    }
}
