package com.pelbenor.bike.map;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.CaptureActivity;
import com.pelbenor.bike.map.activity.InputActivity;
import com.pelbenor.bike.map.activity.TripDetailActivity;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: unlock by scanning the bike's QR code or typing its number; the ride panel; the lock ends the ride. */
public class UnlockAndRideTest extends MapScreens {

    private Activity mainWithBikes() {
        loginAs(USER);
        setGpsFix(22.5431, 114.0579);
        Activity main = openMain().get();
        waitForBikes(main, "1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007");
        return main;
    }

    @Test
    public void scanRideAndCloseTheLock() throws Exception {
        Activity main = mainWithBikes();
        click(main, R.id.main_scan_click_layout);
        CaptureActivity capture = next(main, CaptureActivity.class);
        showQrCode(capture, "1000001");
        waitUntil("unlocked", capture::isFinishing);

        waitUntil("ride panel", () -> shown(main, R.id.ll_bike_use));
        assertEquals(string(R.string.bike_number) + "1000001", text(main, R.id.tx_use_bike_num));
        assertTrue(text(main, R.id.tx_use_bike_time).matches("\\d+"));
        assertEquals(string(R.string.meter), text(main, R.id.tx_use_bike_distance_unit));
        assertEquals(string(R.string.estimated_cost) + "1" + string(R.string.unit), text(main, R.id.tx_use_bike_cost));
        assertTrue("no bikes offered while riding", bikes(main).isEmpty());

        server.closeLock("1000001");
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil("trip detail", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent trip = shadowOf(main).peekNextStartedActivity();
        assertEquals(2, trip.getIntExtra("type", 0));
        Activity detail = next(main, TripDetailActivity.class);
        assertEquals("1000001", text(detail, R.id.tx_bike_number));
        assertTrue(shown(main, R.id.main_scan_click_layout));
    }

    @Test
    public void typeTheNumber() {
        Activity main = mainWithBikes();
        click(main, R.id.img_park);
        Activity input = next(main, InputActivity.class);
        ((EditText) input.findViewById(R.id.input_bike_number)).setText("1000002");
        click(input, R.id.input_confirm_btn);
        waitUntil("unlocked", input::isFinishing);
        waitUntil("ride panel", () -> shown(main, R.id.ll_bike_use)
                && text(main, R.id.tx_use_bike_num).equals(string(R.string.bike_number) + "1000002"));
    }
}
