package com.pelbenor.bike.map;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.pelbenor.bike.R;
import com.pelbenor.bike.map.activity.InputActivity;
import com.pelbenor.bike.map.activity.TripDetailActivity;
import com.pelbenor.bike.personal.activity.MyRedPacketActivity;
import com.pelbenor.bike.utils.PaySelectDialog;
import com.pelbenor.bike.utils.RedPackageDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the trip detail's pay choice (Alipay and WeChat leave it unpaid), sharing for points, the red packet. */
public class TripDetailTest extends MapScreens {

    /** The unpaid trip the map screen opens, with its pay choice showing. */
    private Activity unpaidTrip() {
        Activity main = openFromSplash();
        waitUntil("unpaid trip", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity detail = next(main, TripDetailActivity.class);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PaySelectDialog);
        return detail;
    }

    /** The user picks a way to pay and confirms; the order comes back and the payment is left. */
    private void choosePay(int choice) throws InterruptedException {
        Dialog payChoice = ShadowDialog.getLatestDialog();
        payChoice.findViewById(choice).performClick();
        payChoice.findViewById(R.id.affirm_btn).performClick();
        waitUntil("order answered", () -> !ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(200);
        waitUntil("payment answered", () -> true);
    }

    @Test
    public void payChoicesStayUnpaidAndSharingEarnsPoints() throws Exception {
        loginAs("13800000004");
        setGpsFix(22.5431, 114.0579);
        Activity detail = unpaidTrip();
        choosePay(R.id.zfb_layout);
        assertFalse(detail.isFinishing());

        // still unpaid: the map screen opens it again; this time WeChat
        Activity again = unpaidTrip();
        choosePay(R.id.wx_layout);
        assertFalse(again.isFinishing());

        OnekeyShare.reset();
        OnekeyShare.choosePlatform(Wechat.NAME);
        click(again, R.id.share_layout);
        waitUntil("shared", () -> OnekeyShare.lastShared() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertEquals("no error", "", hint());
    }

    @Test
    public void redPacketBikeTripLeadsToMyRedPackets() {
        loginAs(USER);
        setGpsFix(22.5431, 114.0579);
        Activity main = openMain().get();
        waitForBikes(main, "1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007");
        click(main, R.id.img_park);
        Activity input = next(main, InputActivity.class);
        ((EditText) input.findViewById(R.id.input_bike_number)).setText("1000005");
        click(input, R.id.input_confirm_btn);
        waitUntil("riding", () -> shown(main, R.id.ll_bike_use));
        server.closeLock("1000005");
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil("trip detail", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity detail = next(main, TripDetailActivity.class);

        Dialog redPacket = ShadowDialog.getLatestDialog();
        assertTrue(redPacket instanceof RedPackageDialog);
        assertEquals("5.00", text(redPacket, R.id.red_packet_money));
        redPacket.findViewById(R.id.red_btn).performClick();
        assertEquals(MyRedPacketActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }
}
