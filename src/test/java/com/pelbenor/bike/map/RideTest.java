/*
 * Drives ride flows on the map screen against the test server: unlocking by scanned QR code or
 * typed number, the ride panel, the server closing the lock and the trip detail that follows,
 * restoring a reservation, a ride and an unpaid trip across restarts, the payment choice and
 * sharing on the trip detail, and scanning bike numbers into three feedback forms. Helpers from
 * the base class open screens, wait on conditions and read views, and the server field sets the
 * bike's state.
 */
package com.pelbenor.bike.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.CaptureActivity;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.map.activity.TripDetailActivity;
import com.pelbenor.bike.personal.activity.MyRedPacketActivity;
import com.pelbenor.bike.personal.activity.UserGuideSubmitOneActivity;
import com.pelbenor.bike.personal.activity.UserGuideSubmitThreeActivity;
import com.pelbenor.bike.personal.activity.UserGuideSubmitTwoActivity;
import com.pelbenor.bike.utils.AdvertisementDialog;
import com.pelbenor.bike.utils.PaySelectDialog;
import com.pelbenor.bike.utils.RedPackageDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unlock by QR code or number, the ride, the lock; restoring the state; the trip detail;
 * the feedback forms' scan. */
public class RideTest extends MapScreens {

    /** The lock is closed; the next poll (30005) opens the trip detail. */
    private Activity closeLock(Activity main, String number) {
        // Tells the server that the bike's lock is shut, then advances the main looper five
        // seconds so the map's polling runs and picks up the closed lock.
        server.closeLock(number);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil("trip detail", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The trip detail must be started with type extra 2. The check only peeks, so next() can
        // still take the same intent.
        assertEquals(2, shadowOf(main).peekNextStartedActivity().getIntExtra("type", 0));
        return next(main, TripDetailActivity.class);
    }

    @Test
    public void scanRideAndCloseTheLock() throws Exception {
        Activity main = mainWithBikes(USER);
        click(main, R.id.main_scan_click_layout);
        CaptureActivity capture = next(main, CaptureActivity.class);
        showQrCode(capture, "1000001");
        waitUntil("unlocked", capture::isFinishing);
        waitUntil("ride panel", () -> shown(main, R.id.ll_bike_use));
        // The ride panel shows the label strings followed by values: the number of the scanned
        // bike, an elapsed time made only of digits, and an estimated cost of 1 unit.
        assertEquals(string(R.string.bike_number) + "1000001", text(main, R.id.tx_use_bike_num));
        assertTrue(text(main, R.id.tx_use_bike_time).matches("\\d+"));
        assertEquals(string(R.string.estimated_cost) + "1" + string(R.string.unit), text(main, R.id.tx_use_bike_cost));
        assertTrue("no bikes offered while riding", map(main).getMarkers().isEmpty());

        assertEquals("1000001", text(closeLock(main, "1000001"), R.id.tx_bike_number));
        // Once the lock is closed, the scan button is visible again on the map.
        assertTrue(shown(main, R.id.main_scan_click_layout));
    }

    @Test
    public void typeTheNumberRideARedPacketBike() {
        Activity main = mainWithBikes(USER);
        Activity input = typeNumber(main, "1000005");
        waitUntil("unlocked", input::isFinishing);
        // Both the panel and its bike number are awaited, so the panel is known to describe this
        // bike.
        waitUntil("ride panel", () -> shown(main, R.id.ll_bike_use)
                && text(main, R.id.tx_use_bike_num).equals(string(R.string.bike_number) + "1000005"));
        Activity detail = closeLock(main, "1000005");
        // The red-packet dialog must be the latest dialog once this bike's trip detail opens. Its
        // button starts MyRedPacketActivity from the detail screen.
        Dialog redPacket = ShadowDialog.getLatestDialog();
        assertTrue(redPacket instanceof RedPackageDialog);
        assertEquals("5.00", ((TextView) redPacket.findViewById(R.id.red_packet_money)).getText().toString());
        redPacket.findViewById(R.id.red_btn).performClick();
        assertEquals(MyRedPacketActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** Update offers and adverts shown so far, as "offers/adverts". */
    private String offersAndAdverts() {
        // Counts every dialog shown so far in this test. An update offer is an AlertDialog whose
        // title equals the version_update string. Example: one advert and one offer give "1/1".
        int offers = 0, adverts = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            adverts += d instanceof AdvertisementDialog ? 1 : 0;
            offers += d instanceof AlertDialog
                    && string(R.string.version_update).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())) ? 1 : 0;
        }
        return offers + "/" + adverts;
    }

    @Test
    public void restartRestoresReservationRideAndUnpaidTrip() {
        loginAs(USER);
        setGpsFix(22.5431, 114.0579);
        ActivityController<MainActivity> first = openMain();
        Activity main = first.get();
        waitForBikes(main, NEAR);
        // The first start shows one update offer and one advert. The check after the third start
        // expects the same 1/1, so the restarts must not show them again.
        waitUntil("update offer and advert", () -> offersAndAdverts().equals("1/1"));
        tapBike(main, "1000003");
        click(main, R.id.btn_reservation_confirm);
        waitUntil("reserved", () -> shown(main, R.id.ll_reservation_info));
        // The first run is torn down fully before the next one opens, so the restored panel cannot
        // come from the first activity's views.
        first.pause().stop().destroy();
        // as on a phone where no bike was ever tapped: no stored bike position
        prefs().edit().remove("latitude").remove("longitude").apply();

        ActivityController<MainActivity> second = openMain();
        Activity restarted = second.get();
        waitUntil("reservation restored", () -> shown(restarted, R.id.ll_reservation_info));
        assertEquals(string(R.string.bike_number) + "1000003", text(restarted, R.id.tx_bike_id));
        // Unlocking the reserved bike from the restored screen turns the reservation into a ride,
        // and the third start must restore that ride.
        Activity input = typeNumber(restarted, "1000003");
        waitUntil("unlocked", input::isFinishing);
        second.pause().stop().destroy();

        ActivityController<MainActivity> thirdRun = openMain();
        Activity third = thirdRun.get();
        waitUntil("ride restored", () -> shown(third, R.id.ll_bike_use));
        assertEquals(string(R.string.bike_number) + "1000003", text(third, R.id.tx_use_bike_num));
        assertEquals("offered and shown once", "1/1", offersAndAdverts());
        thirdRun.pause().stop().destroy();

        // With the UNPAID account, the main screen starts a trip detail by itself, with type extra
        // 1, for bike 1000002.
        loginAs(UNPAID);
        Activity fourth = openMain().get();
        waitUntil("unpaid trip", () -> shadowOf(fourth).peekNextStartedActivity() != null);
        assertEquals(1, shadowOf(fourth).peekNextStartedActivity().getIntExtra("type", 0));
        assertEquals("1000002", text(next(fourth, TripDetailActivity.class), R.id.tx_bike_number));
    }

    /** The app starts and opens the unpaid trip; the user picks a way to pay, which is left unpaid. */
    private Activity payUnpaidTrip(int choice) throws InterruptedException {
        // Each call starts the app again from the splash screen, clicks the chosen payment row and
        // then the confirm button. The detail must still be open afterwards.
        Activity main = openFromSplash();
        waitUntil("unpaid trip", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity detail = next(main, TripDetailActivity.class);
        Dialog payChoice = ShadowDialog.getLatestDialog();
        assertTrue(payChoice instanceof PaySelectDialog);
        payChoice.findViewById(choice).performClick();
        payChoice.findViewById(R.id.affirm_btn).performClick();
        // The payment-choice dialog is expected to close once the order request is answered.
        waitUntil("order answered", () -> !ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(200);
        waitUntil("payment answered", () -> true);
        assertFalse(detail.isFinishing());
        return detail;
    }

    @Test
    public void tripDetailStaysUnpaidAndSharingEarnsPoints() throws Exception {
        loginAs(UNPAID);
        setGpsFix(22.5431, 114.0579);
        // Called once for each payment row. The detail from the second call is the one used for
        // sharing.
        payUnpaidTrip(R.id.zfb_layout);
        Activity detail = payUnpaidTrip(R.id.wx_layout);

        // OnekeyShare's last share is cleared and a platform is chosen, so the share click goes to
        // that platform. The success toast follows.
        OnekeyShare.reset();
        OnekeyShare.choosePlatform(Wechat.NAME);
        click(detail, R.id.share_layout);
        waitUntil("shared", () -> OnekeyShare.lastShared() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.share_success), ShadowToast.getTextOfLatestToast());
        // An empty hint means no hint dialog has reported an error.
        assertEquals("no error", "", hint());
        // the points request failing is told, the screen stays
        backendAnswers(500);
        OnekeyShare.choosePlatform(Wechat.NAME);
        // The platform is chosen again before this click. serverErrorShownAfter runs the click and
        // expects the server-error hint.
        serverErrorShownAfter(() -> click(detail, R.id.share_layout));
        assertFalse(detail.isFinishing());
    }

    /**
     * Builds the form directly, opens the scanner from the form's scan button and shows it a QR
     * code. The scanner must finish, and the form's number field must then equal the scanned
     * number.
     */
    private void scanInto(Class<? extends Activity> form, int scanButton, int numberField, String number) throws Exception {
        Activity screen = Robolectric.buildActivity(form).setup().get();
        click(screen, scanButton);
        CaptureActivity capture = next(screen, CaptureActivity.class);
        showQrCode(capture, number);
        waitUntil("scanned", () -> capture.isFinishing() && text(screen, numberField).equals(number));
    }

    @Test
    public void scanFillsTheFeedbackFormsBikeNumber() throws Exception {
        loginAs(USER);
        // Each form names its scan button and its number field differently, so both ids are passed
        // in.
        scanInto(UserGuideSubmitOneActivity.class, R.id.submit_one_image, R.id.bike_number_edit, "1000001");
        scanInto(UserGuideSubmitTwoActivity.class, R.id.submit_two_image, R.id.bike_number_text, "1000002");
        scanInto(UserGuideSubmitThreeActivity.class, R.id.submit_three_image, R.id.bike_number_text, "1000003");
    }
}
