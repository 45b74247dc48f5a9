package com.pelbenor.bike.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: without a network the splash offers the network settings instead of the map. */
public class SplashTest extends MapScreens {

    @Test
    public void noNetworkGivesTheNetworkDialog() {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(welcome.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(string(R.string.network_unavailable), hint());

        ((AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(welcome.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
        assertNull("no map", shadowOf(welcome).getNextStartedActivity());
        assertTrue(welcome.isFinishing());
    }
}
