package com.pelbenor.bike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelbenor.bike.utils.RetrofitHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs on a free port of this machine and the JVM's
 * proxy settings send the app's own URLs to it, as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;
    private HttpServer failing;

    @Before
    public void startServer() throws Exception {
        // Retrofit picks its Android platform (callbacks on the main looper) as on a device
        System.setProperty("java.vm.name", "Dalvik");
        // Port 0 lets the system choose a free port.
        server = BackendServer.start(0);
        // OkHttp's default proxy selector reads these properties, so requests to the app's
        // hostnames reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Empty, so no host (localhost included) bypasses the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    @After
    public void stopServer() {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** From now on the backend answers every request with this HTTP status and no body. */
    protected void backendAnswers(int status) throws IOException {
        // A second server answers every request. The main server keeps running for backendWell().
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        failing.start();
        proxyTo(failing.getAddress().getPort());
    }

    /** The backend answers as usual again. */
    protected void backendWell() {
        proxyTo(server.port());
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Evicts pooled connections so the next request opens a new connection through the new
        // port instead of reusing one to the old port.
        RetrofitHttp.client.connectionPool().evictAll();
    }

    /** Runs the step, then waits for the toast that tells the user the server failed. */
    protected void serverErrorShownAfter(Runnable step) {
        int before = ShadowToast.shownToastCount();
        step.run();
        // Compared against the count from before the step, so an older toast with the same text
        // doesn't end the wait.
        waitUntil("the server error toast", () -> ShadowToast.shownToastCount() > before
                && string(R.string.service_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return context().getSharedPreferences("save_name", Context.MODE_PRIVATE);
    }

    /** Signs the seeded user in as LoginActivity does after a successful 10001. */
    protected void loginAs(String phone) {
        // Uses the token the server issued for this phone, so authenticated requests are accepted.
        prefs().edit()
                .putString("phone", phone)
                .putString("token", server.sessionToken(phone))
                .putString("nickName", phone)
                .apply();
    }

    /** The device's GPS fix, which the location stand-in reports. */
    protected void setGpsFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper until the condition holds (network answers arrive on it), or fails. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling the main looper delivers callbacks posted by network threads. The sleep gives
            // those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One more idle runs anything posted right after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String string(int id, Object... args) {
        return context().getString(id, args);
    }

    /** The message of the dialog showing last, unless it is the wait box; or "". */
    protected static String hint() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" instead of null, so tests can compare it directly.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()
                ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Starts the screen that the activity asked for, which must be of the given class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
