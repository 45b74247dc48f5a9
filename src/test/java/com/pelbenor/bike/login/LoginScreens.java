package com.pelbenor.bike.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.pelbenor.bike.AppTest;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the login tests do on the phone: type, tap, wait for the next screen or a hint. */
abstract class LoginScreens extends AppTest {
    /**
     * The controllers opened by withCountdown; endCountdowns takes each of them down after the
     * test.
     */
    private final List<ActivityController<?>> counting = new ArrayList<>();

    /** Opens a screen whose SMS countdown must not tick on into the next test: it is destroyed after this one. */
    <T extends Activity> T withCountdown(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        counting.add(controller);
        return controller.get();
    }

    @After
    public void endCountdowns() {
        for (ActivityController<?> controller : counting) {
            // The steps run in lifecycle order: pause, then stop, then destroy.
            controller.pause().stop().destroy();
        }
    }

    /** The screen the activity starts next (waits for the network answer that starts it). */
    Intent started(Activity activity, Class<?> expected) {
        // Peek leaves the intent in place while waiting; the get below removes it, so a later call
        // sees the next screen.
        waitUntil(expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits until the hint dialog with that message shows. */
    void hintShown(String message) {
        waitUntil("hint " + message, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns the CharSequence message into text that equals can compare with
            // the expected string.
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    /** Waits until the request dialog is gone (the answer arrived), then a little more. */
    void answered() {
        waitUntil("answer", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !dialog.isShowing();
        });
        // A further 300 ms gives the callbacks that run after the dialog closes time to finish.
        long until = System.currentTimeMillis() + 300;
        waitUntil("settle", () -> System.currentTimeMillis() > until);
    }

    /** The phone edited during the countdown and the code asked for again: one countdown goes on, a step a second. */
    void countsDownOnce(Activity activity, int phoneId, int buttonId) {
        // The first request starts a countdown. Typing the phone again and asking again must not
        // start a second one.
        type(activity, phoneId, LoginTest.USER);
        click(activity, buttonId);
        type(activity, phoneId, LoginTest.USER);
        long start = System.currentTimeMillis();
        click(activity, buttonId);
        waitUntil("two and a half seconds", () -> System.currentTimeMillis() - start > 2500);
        // Whole seconds elapsed, rounded down: 2600 ms gives 2.
        long seconds = (System.currentTimeMillis() - start) / 1000;
        // The button shows the seconds left followed by "s", e.g. "58s".
        int shown = Integer.parseInt(text(activity, buttonId).replace("s", ""));
        // Counting from 60, the button shows at least 58 after 2 s. Two countdowns at once would
        // take off more than a step a second.
        assertTrue(shown + "s after " + seconds + " s", shown >= 60 - seconds);
    }
}
