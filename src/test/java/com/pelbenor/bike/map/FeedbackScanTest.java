package com.pelbenor.bike.map;

import android.app.Activity;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.CaptureActivity;
import com.pelbenor.bike.personal.activity.UserGuideSubmitOneActivity;
import com.pelbenor.bike.personal.activity.UserGuideSubmitThreeActivity;
import com.pelbenor.bike.personal.activity.UserGuideSubmitTwoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 8: a scan from each feedback form fills that form's bike number. */
public class FeedbackScanTest extends MapScreens {

    private void scanInto(Class<? extends Activity> form, int scanButton, int numberField, String number) throws Exception {
        Activity screen = Robolectric.buildActivity(form).setup().get();
        click(screen, scanButton);
        CaptureActivity capture = next(screen, CaptureActivity.class);
        showQrCode(capture, number);
        waitUntil("scanned", () -> capture.isFinishing() && text(screen, numberField).equals(number));
    }

    @Test
    public void scanFillsTheFormsBikeNumber() throws Exception {
        loginAs(USER);
        scanInto(UserGuideSubmitOneActivity.class, R.id.submit_one_image, R.id.bike_number_edit, "1000001");
        scanInto(UserGuideSubmitTwoActivity.class, R.id.submit_two_image, R.id.bike_number_text, "1000002");
        scanInto(UserGuideSubmitThreeActivity.class, R.id.submit_three_image, R.id.bike_number_text, "1000003");
    }
}
