/*
 * Checks the user guide list and its three feedback forms under Robolectric, with the
 * PersonalScreens helpers. The first test walks the forms from the help button of MainActivity. It
 * checks their local refusals, a refusal from the server and a photo upload, whose stored bytes
 * are compared with the file the app saved. The second test builds each form directly, makes the
 * backend fail, and requires every submit to show the server error.
 */
package com.pelbenor.bike.personal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import com.alibaba.sdk.android.oss.common.OSSLog;
import com.pelbenor.bike.R;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.personal.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.regex.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The user guide and its three feedback forms, one with a photo uploaded through OSS. */
public class UserGuideTest extends PersonalScreens {

    @Test
    public void guideAndFeedbackForms() throws Exception {
        MainActivity main = openMain(USER);
        click(main, R.id.img_help);
        UserGuideActivity guide = next(main, UserGuideActivity.class);
        assertEquals(6, rows(guide, R.id.user_guide_list));
        // A default of 0 in getIntExtra makes a missing extra fail the comparison with 5.
        assertEquals(5, tapRow(guide, R.id.user_guide_list, 3, UserGuideWebActivity.class).getIntent().getIntExtra("type", 0));

        // can't unlock: a bike number is needed; sent once, the same report again is refused
        UserGuideSubmitOneActivity one = tapRow(guide, R.id.user_guide_list, 0, UserGuideSubmitOneActivity.class);
        click(one, R.id.user_guide_submit_one_bt);
        assertEquals(string(R.string.Scan_the_qr_code_or_manually_enter_code), hint());
        type(one, R.id.bike_number_edit, "1000001");
        type(one, R.id.user_guide_one_edit, "扫码后没有开锁");
        click(one, R.id.user_guide_submit_one_bt);
        waitUntil("sent", one::isFinishing);
        // Reopened with the same bike number, the report must now be refused with the audit_system
        // hint, and the form stays open.
        UserGuideSubmitOneActivity again = tapRow(guide, R.id.user_guide_list, 0, UserGuideSubmitOneActivity.class);
        type(again, R.id.bike_number_edit, "1000001");
        click(again, R.id.user_guide_submit_one_bt);
        waitUntil("refused", () -> hint().equals(string(R.string.audit_system)));
        assertFalse(again.isFinishing());

        // a damaged bike: a damaged part must be ticked
        UserGuideSubmitTwoActivity two = tapRow(guide, R.id.user_guide_list, 1, UserGuideSubmitTwoActivity.class);
        type(two, R.id.bike_number_text, "1000006");
        // No part is ticked yet, so submit has to stop at the please_check hint.
        click(two, R.id.user_guide_submit_two_bt);
        assertEquals(string(R.string.please_check), hint());
        ((CheckBox) two.findViewById(R.id.checkbox_two)).setChecked(true);
        click(two, R.id.user_guide_submit_two_bt);
        waitUntil("sent", two::isFinishing);

        // bad parking, with a photo from the album: uploaded to the image store, then reported
        UserGuideSubmitThreeActivity three = tapRow(guide, R.id.user_guide_list, 2, UserGuideSubmitThreeActivity.class);
        click(three, R.id.add_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.image_select_album).performClick();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 64×48 PNG is encoded so that the picked photo has decodable bytes behind its
        // content URI.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(three.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
        // The album request started by the dialog is answered by hand, with RESULT_OK and the
        // registered photo URI.
        shadowOf(three).receiveResult(shadowOf(three).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new android.content.Intent().setData(photo));
        type(three, R.id.bike_number_text, "1000002");
        // Turns on OSS logging so that the upload URL reaches ShadowLog, where the object key is
        // read.
        OSSLog.enableLog();
        click(three, R.id.user_guide_submit_three_bt);
        waitUntil("sent", three::isFinishing);
        Matcher put = Pattern.compile("for url: http://[^/]+/(\\S+\\.jpg)").matcher(String.join("\n",
                ShadowLog.getLogs().stream().map(log -> log.msg).toArray(String[]::new)));
        assertTrue(put.find());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "bicycle").listFiles();
        assertEquals(1, saved.length);
        // The one file saved under bicycle must match, byte for byte, what the backend stored
        // under that key.
        assertArrayEquals(Files.readAllBytes(saved[0].toPath()), server.storedObject(put.group(1)));
    }

    @Test
    public void aFailingServerIsToldOnEachFeedbackForm() throws Exception {
        // Each form is built with setup() after loginAs, without going through the guide list.
        loginAs(USER);
        UserGuideSubmitOneActivity one = Robolectric.buildActivity(UserGuideSubmitOneActivity.class).setup().get();
        UserGuideSubmitTwoActivity two = Robolectric.buildActivity(UserGuideSubmitTwoActivity.class).setup().get();
        UserGuideSubmitThreeActivity three = Robolectric.buildActivity(UserGuideSubmitThreeActivity.class).setup().get();
        backendAnswers(500);
        type(one, R.id.bike_number_edit, "1000001");
        serverErrorShownAfter(() -> click(one, R.id.user_guide_submit_one_bt));
        type(two, R.id.bike_number_text, "1000006");
        ((CheckBox) two.findViewById(R.id.checkbox_two)).setChecked(true);
        serverErrorShownAfter(() -> click(two, R.id.user_guide_submit_two_bt));
        type(three, R.id.bike_number_text, "1000002");
        serverErrorShownAfter(() -> click(three, R.id.user_guide_submit_three_bt));
        assertFalse(one.isFinishing() || two.isFinishing() || three.isFinishing());
    }
}
