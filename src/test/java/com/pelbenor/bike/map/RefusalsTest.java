package com.pelbenor.bike.map;

import android.app.Activity;
import android.widget.EditText;

import com.pelbenor.bike.R;
import com.pelbenor.bike.map.activity.InputActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;

/** Reserving and unlocking are refused, with the reason, for a bike in use or reserved by another, without funds or
 * without certification. */
public class RefusalsTest extends MapScreens {
    private static final String NO_MONEY = "13800000005";

    private void refused(String what, int reason) {
        waitUntil(what + " refused: " + string(reason), () -> hint().equals(string(reason)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private void reserve(Activity main, String number) {
        tapBike(main, number);
        click(main, R.id.btn_reservation_confirm);
    }

    private Activity unlock(Activity main, String number) {
        click(main, R.id.img_park);
        Activity input = next(main, InputActivity.class);
        ((EditText) input.findViewById(R.id.input_bike_number)).setText(number);
        click(input, R.id.input_confirm_btn);
        return input;
    }

    private void bothRefused(Activity main, String number, int reason) {
        reserve(main, number);
        refused("reserve", reason);
        Activity input = unlock(main, number);
        refused("unlock", reason);
        assertFalse(input.isFinishing());
    }

    @Test
    public void reserveAndUnlockRefusals() {
        loginAs(USER);
        setGpsFix(22.5431, 114.0579);
        Activity main = openMain().get();
        waitForBikes(main, "1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007");

        loginAs(UNCERTIFIED);
        bothRefused(main, "1000001", R.string.not_through_the_certification);
        loginAs(NO_MONEY);
        bothRefused(main, "1000001", R.string.not_sufficient_funds);

        loginAs(USER);
        reserve(main, "1000002");
        waitUntil("reserved", () -> shown(main, R.id.ll_reservation_info));
        loginAs(NO_MONEY);
        bothRefused(main, "1000002", R.string.bicycle_has_been_reservation);

        loginAs(USER);
        unlock(main, "1000002");
        waitUntil("riding", () -> shown(main, R.id.ll_bike_use));
        loginAs(NO_MONEY);
        unlock(main, "1000002");
        refused("unlock", R.string.bicycle_is_in_use);
    }
}
