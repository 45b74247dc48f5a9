/*
 * Exercises the map screen against the test server and a set GPS fix: the no-network dialog from
 * the splash, markers loaded around the fix and around a moved camera, a tapped bike's route
 * panel, reserving and cancelling, a red-packet bike, the address search that moves the map, and a
 * server failing with 500. Markers are compared through waitForBikes, which sorts their titles and
 * also waits out answers still in flight, since both a fix and a camera stop load bikes.
 */
package com.pelbenor.bike.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.help.Tip;
import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.map.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, bikes on the map, a tapped bike's panel and reservation, the address search. */
public class MapTest extends MapScreens {

    @Test
    public void noNetworkGivesTheNetworkDialog() {
        // Without an active network the splash shows the network_unavailable hint instead of the
        // map; its positive button opens wireless settings and the splash finishes.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(welcome.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(string(R.string.network_unavailable), hint());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(welcome.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
        // The settings intent was the only one started; a second read returns null, so no map was
        // opened.
        assertNull("no map", shadowOf(welcome).getNextStartedActivity());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void bikesNearTheFixThenAroundTheMovedMap() {
        setGpsFix(22.5431, 114.0579);
        Activity main = openFromSplash();
        waitForBikes(main, NEAR);
        // the user drags the map 2.5 km to the north-west: only the bikes within reach of there
        map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(22.5661, 114.0459)));
        // At the new centre, 1000004 and 1000006 drop out of the seven near bikes.
        waitForBikes(main, "1000001", "1000002", "1000003", "1000005", "1000007");
        // back to the user's place, then refresh: the markers are loaded anew
        click(main, R.id.img_location);
        waitForBikes(main, NEAR);
        // The old markers are kept so the wait can tell new Marker objects from old ones: still
        // seven, but the first old one is gone.
        List<Marker> before = map(main).getMarkers();
        click(main, R.id.img_refresh);
        waitUntil("new markers", () -> map(main).getMarkers().size() == 7 && !map(main).getMarkers().contains(before.get(0)));
    }

    @Test
    public void tapReserveCancelAndRedPacketBike() {
        Activity main = mainWithBikes(USER);
        tapBike(main, "1000001");
        // The route distance and the address fill in separately, so the wait checks both.
        waitUntil("route and address", () -> !text(main, R.id.tx_route_distance).isEmpty()
                && text(main, R.id.tx_route_address).contains("深圳市民中心"));
        assertEquals(string(R.string.bike_number) + "1000001", text(main, R.id.tx_route_id));
        assertEquals("1", text(main, R.id.price_text));
        assertEquals("每30分钟", text(main, R.id.tx_reservation_info));
        assertFalse("the walk is drawn", map(main).getPolylines().isEmpty());

        click(main, R.id.btn_reservation_confirm);
        waitUntil("reserved", () -> shown(main, R.id.ll_reservation_info));
        assertEquals(text(main, R.id.tx_route_id), text(main, R.id.tx_bike_id));
        // The simulated time runs two seconds, then one more, and the reservation countdown text
        // must change between the two reads.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String left = text(main, R.id.tx_reservation_down_time);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the countdown runs", left.equals(text(main, R.id.tx_reservation_down_time)));

        click(main, R.id.btn_cancel_reservation);
        // Cancelling hides the reservation bar and brings back the scan control.
        waitUntil("cancelled", () -> !shown(main, R.id.ll_reservation_info) && shown(main, R.id.main_scan_click_layout));

        tapBike(main, "1000005");
        // Tapping bike 1000005 opens the red-packet panel instead of the route panel; its button
        // names the bike and its description holds 5.00.
        waitUntil("red packet panel", () -> shown(main, R.id.readpackage_info) && !text(main, R.id.readpackage_address).isEmpty());
        assertTrue(text(main, R.id.btn_readpackage).contains("1000005"));
        assertTrue(text(main, R.id.readpackage_description).contains("5.00"));
    }

    @Test
    public void searchMovesTheMapAndLoadsTheBikesThere() {
        // A common address is saved, so the search list starts with it before anything is typed.
        prefs().edit().putString("one_address_name", "公司").putString("one_address_lat", "22.54")
                .putString("one_address_lon", "113.95").apply();
        // This fix is away from every bike, so waitForBikes with no numbers waits for an empty
        // marker list.
        setGpsFix(22.6000, 114.1200);
        Activity main = openMain().get();
        waitUntil("located far from the bikes", () -> map(main).getMyLocation() != null);
        waitForBikes(main);

        click(main, R.id.search_btn_layout);
        Activity search = next(main, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.search_list);
        assertEquals("the common address", "公司", ((Tip) list.getAdapter().getItem(0)).getName());
        ((EditText) search.findViewById(R.id.search_edit)).setText("图书馆");
        // Typing 图书馆 must leave a single tip, 深圳图书馆.
        waitUntil("tips", () -> list.getAdapter().getCount() == 1
                && "深圳图书馆".equals(((Tip) list.getAdapter().getItem(0)).getName()));
        // Picking the tip closes the search and moves the camera to 22.5487, 114.0583, where the
        // seven near bikes load.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil("search closed", search::isFinishing);

        waitForBikes(main, NEAR);
        assertEquals(22.5487, map(main).getCameraPosition().target.latitude, 1e-6);
        assertEquals(114.0583, map(main).getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void aFailingServerIsToldOnTheMap() throws Exception {
        Activity main = mainWithBikes(USER);
        tapBike(main, "1000003");
        // The bike is tapped while the server still works, so only the reservation request meets
        // the 500 and the reservation bar stays hidden; opening the map again then shows the error
        // as the map starts.
        backendAnswers(500);
        serverErrorShownAfter(() -> click(main, R.id.btn_reservation_confirm));
        assertFalse(shown(main, R.id.ll_reservation_info));
        serverErrorShownAfter(this::openMain);
    }
}
