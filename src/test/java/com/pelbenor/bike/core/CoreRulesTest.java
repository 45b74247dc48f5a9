/*
 * Checks app-wide rules with Robolectric: the ID-card validator on 18- and 15-digit numbers, and
 * how CommonUtils.onFailure routes error codes (login for token codes, a hint dialog for others).
 * It also checks that opening the login screen finishes a screen already open, and that the trip
 * list pages through pull gestures above a header row. Where a network answer is involved, each
 * test polls with waitUntil until the screen shows it.
 */
package com.pelbenor.bike.core;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.pelbenor.bike.AppTest;
import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.LoginActivity;
import com.pelbenor.bike.map.activity.TripDetailActivity;
import com.pelbenor.bike.personal.activity.MyWalletActivity;
import com.pelbenor.bike.personal.activity.TripListActivity;
import com.pelbenor.bike.personal.activity.UserGuideActivity;
import com.pelbenor.bike.personal.bean.DealDetailsBean;
import com.pelbenor.bike.personal.bean.MyTripBean;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.VerificationIdCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the login, registration and personal-centre jobs rest on. */
public class CoreRulesTest extends AppTest {

    @Test
    public void idCardRules() {
        // Each refused 18-digit case differs from the first accepted number in one spot: the last
        // character (the check digit), the month-day part 0230, or a dropped final digit that
        // leaves 17 characters; a lower-case x as the check character is accepted.
        VerificationIdCard v = new VerificationIdCard();
        assertTrue(v.isValidatedAllIdcard("440304199001011233"));
        assertTrue(v.isValidatedAllIdcard("11010519491231002x"));
        assertFalse("check digit", v.isValidatedAllIdcard("440304199001011234"));
        assertFalse("30 Feb", v.isValidatedAllIdcard("440304199002301232"));
        assertFalse("length", v.isValidatedAllIdcard("44030419900101123"));
        // A 15-digit number carries a two-digit year, so 900101 passes as a date, while 900230 is
        // refused as 30 February.
        assertTrue("15 digits", v.isValidatedAllIdcard("440304900101123"));
        assertFalse("15 digits, 30 Feb", v.isValidatedAllIdcard("440304900230123"));
    }

    @Test
    public void badTokenGoesBackToLoginOtherCodesShowAHint() {
        // With an invalid token stored before the wallet opens, its first request is answered 101,
        // and the screen must start login without any further call.
        prefs().edit().putString("token", "expired").apply();
        Activity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        waitUntil("101 sends the user to login", () -> isLogin(shadowOf(wallet).getNextStartedActivity()));

        // Code 102 is handed straight to onFailure and must route to login as 101 does.
        CommonUtils.onFailure(wallet, 102, "test");
        assertTrue(isLogin(shadowOf(wallet).getNextStartedActivity()));

        // Any other code, here 30010, starts no activity and shows an alert whose message contains
        // the code.
        CommonUtils.onFailure(wallet, 30010, "test");
        assertNull(shadowOf(wallet).getNextStartedActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("30010"));
    }

    @Test
    public void loginClosesTheOtherScreensButNotItself() {
        // The guide is set up first; setting up login afterwards must finish the guide, while
        // login itself stays open.
        Activity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(guide.isFinishing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void tripListPagesByPullingAndSkipsTheHeaderRow() {
        loginAs("13800000001"); // 12 trips: a full page of 10, then 2
        TripListActivity trips = Robolectric.buildActivity(TripListActivity.class).setup().get();
        ListView list = trips.findViewById(R.id.lv_trip);
        // The count includes the header row, so a first page of 10 trips gives 1 + 10 = 11 rows.
        waitUntil("first page", () -> list.getCount() == 1 + 10);

        // With the last row selected, a negative drag (finger moving up) is a pull-up that loads
        // the next page; the 2 remaining trips give 1 + 12 = 13 rows.
        list.setSelection(list.getCount() - 1);
        pull(list, -300);
        waitUntil("second page", () -> list.getCount() == 1 + 12);

        // a short page leaves only pull-down: pulling up again at the bottom loads nothing
        list.setSelection(list.getCount() - 1);
        pull(list, -300);
        // The request dialog not showing right after the gesture means no request was sent.
        assertFalse("no request", ShadowDialog.getLatestDialog().isShowing());

        // At the top a positive drag pulls down, which reloads from the first page and drops back
        // to 1 + 10 rows.
        list.setSelection(0);
        pull(list, 300);
        waitUntil("first page again", () -> list.getCount() == 1 + 10);

        // row 1 is the first trip: the header takes row 0
        MyTripBean first = (MyTripBean) list.getItemAtPosition(1);
        assertNull(list.getItemAtPosition(0));
        // The one-element array lets the lambda hand out the intent it reads, so it is consumed
        // only once it is non-null.
        shadowOf(list).performItemClick(1);
        Intent[] detail = new Intent[1];
        waitUntil("trip detail", () -> (detail[0] = shadowOf(trips).getNextStartedActivity()) != null);
        assertEquals(TripDetailActivity.class.getName(), detail[0].getComponent().getClassName());
        DealDetailsBean deal = (DealDetailsBean) detail[0].getSerializableExtra("dealDetailsBean");
        assertEquals(first.getBikeUseVo().getId(), deal.getTradeVo().getBikeUseVo().getId());
    }

    /**
     * Returns false when no activity was started.
     */
    private static boolean isLogin(Intent intent) {
        return intent != null && LoginActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Drags a finger dy pixels over the list (positive: downwards) and lets go. */
    private void pull(ListView list, int dy) {
        // Posted main-looper work, such as the selection just made, runs before the touch events
        // arrive.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // A downward drag starts at y = 20 and an upward one at 20 - dy, so dy = -300 runs from
        // 320 to 20, and the finger stays on non-negative coordinates either way.
        float x = 50, y = dy > 0 ? 20 : 20 - dy;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A half-way move, a full move and the up event at the end point, each 50 ms apart, form a
        // drag the list can take as a pull.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
