package com.pelbenor.bike.map;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelbenor.bike.AppTest;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.CaptureActivity;
import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.map.activity.InputActivity;
import com.pelbenor.bike.map.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the map tests do on the phone: start screens, read them, tap bikes, type a number, show a QR code. */
abstract class MapScreens extends AppTest {
    static final String USER = "13800000001", UNCERTIFIED = "13800000002", UNPAID = "13800000004";
    /** The bikes offered around the usual GPS fix (the scrapped 1000008 is not). */
    static final String[] NEAR = {"1000001", "1000002", "1000003", "1000004", "1000005", "1000006", "1000007"};

    /** The map screen, location and camera allowed. */
    ActivityController<MainActivity> openMain() {
        // Permissions are granted before setup so that the screen sees them when it starts.
        allow();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void allow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** The user starts the app: the splash, then the map it hands over to. */
    MainActivity openFromSplash() {
        allow();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(welcome.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(welcome, MainActivity.class);
    }

    /** Signed in, at the usual GPS fix, the map showing the bikes around. */
    Activity mainWithBikes(String phone) {
        loginAs(phone);
        // The usual fix that NEAR is measured from.
        setGpsFix(22.5431, 114.0579);
        Activity main = openMain().get();
        waitForBikes(main, NEAR);
        return main;
    }

    static AMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.mapview)).getMap();
    }

    /** Waits until the map shows the markers of exactly these bikes, and still does once the answers in flight
     * (a fix and a camera stop both load bikes) have come. */
    void waitForBikes(Activity main, String... numbers) {
        BooleanSupplier showing = () -> {
            List<String> shown = new ArrayList<>();
            for (Marker marker : map(main).getMarkers()) {
                shown.add(marker.getTitle());
            }
            // A null comparator sorts in natural String order.
            shown.sort(null);
            return shown.equals(Arrays.asList(numbers));
        };
        waitUntil("bikes " + Arrays.toString(numbers), showing);
        long settled = System.currentTimeMillis() + 300;
        waitUntil("answers in flight", () -> System.currentTimeMillis() > settled);
        // Checked again after 300 ms, so a later answer that changes the markers fails the test.
        assertTrue("still bikes " + Arrays.toString(numbers), showing.getAsBoolean());
    }

    /** The user taps the bike's marker. */
    static void tapBike(Activity main, String number) {
        for (Marker marker : map(main).getMarkers()) {
            if (number.equals(marker.getTitle())) {
                map(main).performMarkerClick(marker);
                return;
            }
        }
        // A missing marker fails the test instead of tapping nothing.
        throw new AssertionError("no marker for " + number);
    }

    /** The user opens the number input from the map and asks to unlock that bike. */
    static Activity typeNumber(Activity main, String number) {
        click(main, R.id.img_park);
        Activity input = next(main, InputActivity.class);
        ((EditText) input.findViewById(R.id.input_bike_number)).setText(number);
        click(input, R.id.input_confirm_btn);
        return input;
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** Starts the screen the activity just asked for, which must be of the given class. */
    /** The preview surface comes up, then the camera sees a frame (NV21) holding the QR code of text. */
    static void showQrCode(CaptureActivity capture, String text) throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
        // The test iterates over a copy, because a callback may change the holder's list while it
        // runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera camera = capture.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // The code is a square the size of the shorter side, placed in the top-left corner.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h), Math.min(w, h));
        // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes: 640x480 gives 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma; the luma part is overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Video-range luma: 16 for dark modules, 235 for light ones and for the margin
                // outside the code.
                nv21[y * w + x] = (byte) (x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 16 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
