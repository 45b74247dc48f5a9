package com.pelbenor.bike.map;

import android.app.Activity;

import com.pelbenor.bike.R;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a tapped bike shows the walk there, its address and price; reserve with a countdown, cancel; red-packet bikes. */
public class BikePanelTest extends MapScreens {

    @Test
    public void tapReserveCancelAndRedPacketBike() {
        loginAs(USER);
        setGpsFix(22.5431, 114.0579);
        Activity main = openMain().get();
        waitForBikes(main, "1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007");

        tapBike(main, "1000001");
        waitUntil("route and address", () -> !text(main, R.id.tx_route_distance).isEmpty()
                && !text(main, R.id.tx_route_address).isEmpty());
        assertTrue(shown(main, R.id.ll_route_info));
        assertFalse(shown(main, R.id.map_center_image));
        assertEquals(string(R.string.bike_number) + "1000001", text(main, R.id.tx_route_id));
        assertEquals("1", text(main, R.id.price_text));
        assertEquals("每30分钟", text(main, R.id.tx_reservation_info));
        assertEquals(string(R.string.meter), text(main, R.id.tx_distance_unit));
        assertTrue(text(main, R.id.tx_route_address).contains("深圳市民中心"));
        assertFalse("the walk is drawn", map(main).getPolylines().isEmpty());

        click(main, R.id.btn_reservation_confirm);
        waitUntil("reserved", () -> shown(main, R.id.ll_reservation_info));
        assertEquals(text(main, R.id.tx_route_id), text(main, R.id.tx_bike_id));
        assertEquals(text(main, R.id.tx_route_address), text(main, R.id.bike_subscribe_address));
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String left = text(main, R.id.tx_reservation_down_time);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the countdown runs", left.equals(text(main, R.id.tx_reservation_down_time)));

        click(main, R.id.btn_cancel_reservation);
        waitUntil("cancelled", () -> !shown(main, R.id.ll_reservation_info) && shown(main, R.id.main_scan_click_layout));

        tapBike(main, "1000005");
        waitUntil("red packet panel", () -> shown(main, R.id.readpackage_info) && !text(main, R.id.readpackage_address).isEmpty());
        assertFalse(shown(main, R.id.ll_route_info));
        assertTrue(text(main, R.id.btn_readpackage).contains("1000005"));
        assertTrue(text(main, R.id.readpackage_description).contains("30"));
        assertTrue(text(main, R.id.readpackage_description).contains("5.00"));
    }
}
