/*
 * Checks that the splash screen sets one content view, starts nothing at once, and hands over to
 * the map after the main looper is advanced by three seconds of simulated time.
 */
package com.pelbenor.bike.login;

import android.content.Intent;

import com.pelbenor.bike.AppTest;
import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.map.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeTest extends AppTest {

    @Test
    public void splashOpensWithItsLayoutThenHandsOverToTheMap() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        android.view.ViewGroup content = welcome.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // Idling the looper for 3 s runs the delayed hand-over without waiting in real time; the
        // null check before it shows that nothing started earlier.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
