/*
 * Checks that reserving and unlocking are each refused with the expected hint in four cases, by
 * switching the signed-in account on one map screen whose bikes were loaded for USER. The steps
 * depend on their order: bike 1000002 is first reserved, then ridden, by USER before the other
 * account tries it.
 */
package com.pelbenor.bike.map;

import android.app.Activity;

import com.pelbenor.bike.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;

/** Reserving and unlocking are refused, with the reason, for a bike in use or reserved by another, without funds or
 * without certification. */
public class RefusalsTest extends MapScreens {
    private static final String NO_MONEY = "13800000005";

    /**
     * Waits until the hint dialog shows the reason string, then dismisses the latest alert dialog
     * so the next attempt's dialog is the one that is read.
     */
    private void refused(String what, int reason) {
        waitUntil(what + " refused: " + string(reason), () -> hint().equals(string(reason)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private void reserve(Activity main, String number) {
        tapBike(main, number);
        click(main, R.id.btn_reservation_confirm);
    }

    /**
     * Tries the reservation first, then unlock by typed number, with the same reason expected both
     * times. The number-entry screen must stay open after the refusal.
     */
    private void bothRefused(Activity main, String number, int reason) {
        reserve(main, number);
        refused("reserve", reason);
        Activity input = typeNumber(main, number);
        refused("unlock", reason);
        assertFalse(input.isFinishing());
    }

    @Test
    public void reserveAndUnlockRefusals() {
        Activity main = mainWithBikes(USER);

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
        typeNumber(main, "1000002");
        waitUntil("riding", () -> shown(main, R.id.ll_bike_use));
        loginAs(NO_MONEY);
        typeNumber(main, "1000002");
        refused("unlock", R.string.bicycle_is_in_use);
    }
}
