package com.pelbenor.bike.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.pelbenor.bike.R;
import com.pelbenor.bike.map.activity.InputActivity;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.map.activity.TripDetailActivity;
import com.pelbenor.bike.utils.AdvertisementDialog;
import com.pelbenor.bike.utils.PaySelectDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the map screen restores a reservation, a ride and an unpaid trip (30006); update offer and advert once. */
public class RestoreStateTest extends MapScreens {

    private int updateOffers() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && string(R.string.version_update).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                n++;
            }
        }
        return n;
    }

    private int adverts() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            n += d instanceof AdvertisementDialog ? 1 : 0;
        }
        return n;
    }

    @Test
    public void restartRestoresReservationRideAndUnpaidTrip() {
        loginAs(USER);
        setGpsFix(22.5431, 114.0579);
        ActivityController<MainActivity> first = openMain();
        Activity main = first.get();
        waitForBikes(main, "1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007");
        waitUntil("update offer and advert", () -> updateOffers() == 1 && adverts() == 1);
        tapBike(main, "1000003");
        click(main, R.id.btn_reservation_confirm);
        waitUntil("reserved", () -> shown(main, R.id.ll_reservation_info));
        first.pause().stop().destroy();

        ActivityController<MainActivity> second = openMain();
        waitUntil("reservation restored", () -> shown(second.get(), R.id.ll_reservation_info));
        assertEquals(string(R.string.bike_number) + "1000003", text(second.get(), R.id.tx_bike_id));
        shadowOf(second.get().getMainLooper()).idleFor(Duration.ofSeconds(1));
        String left = text(second.get(), R.id.tx_reservation_down_time);
        assertTrue(left, left.matches("1[0-4]:\\d+"));
        click(second.get(), R.id.img_park);
        Activity input = next(second.get(), InputActivity.class);
        ((EditText) input.findViewById(R.id.input_bike_number)).setText("1000003");
        click(input, R.id.input_confirm_btn);
        waitUntil("unlocked", input::isFinishing);
        second.pause().stop().destroy();

        Activity third = openMain().get();
        waitUntil("ride restored", () -> shown(third, R.id.ll_bike_use));
        assertEquals(string(R.string.bike_number) + "1000003", text(third, R.id.tx_use_bike_num));
        assertEquals("offered once", 1, updateOffers());
        assertEquals("advert once", 1, adverts());

        loginAs("13800000004");
        Activity fourth = openMain().get();
        waitUntil("unpaid trip", () -> shadowOf(fourth).peekNextStartedActivity() != null);
        assertEquals(1, shadowOf(fourth).peekNextStartedActivity().getIntExtra("type", 0));
        Activity detail = next(fourth, TripDetailActivity.class);
        assertEquals("1000002", text(detail, R.id.tx_bike_number));
        assertTrue("pay choice", ShadowDialog.getLatestDialog() instanceof PaySelectDialog);
    }
}
