package com.pelbenor.bike.personal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbenor.bike.AppTest;
import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.personal.activity.AccountActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the personal-centre tests do on the phone: reach the personal centre, open its screens, read them. */
abstract class PersonalScreens extends AppTest {
    static final String USER = "13800000001", UNCERTIFIED = "13800000002";

    /** Signed in as the phone, from the launcher to the map, then its menu: the personal centre, its 20008 loaded. */
    AccountActivity openAccount(String phone) {
        loginAs(phone);
        return openAccount();
    }

    /** As above, for the user already signed in. */
    AccountActivity openAccount() {
        setGpsFix(22.5431, 114.0579);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = next(welcome, MainActivity.class);
        click(main, R.id.imb_menu);
        AccountActivity account = next(main, AccountActivity.class);
        waitUntil("personal centre data", () -> !text(account, R.id.account_money_text).isEmpty());
        return account;
    }

    /** Taps the row of a list (a pull-to-refresh list counts its header row) and starts the screen it asks for. */
    static <T extends Activity> T tapRow(Activity activity, int listId, int position, Class<T> type) {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        list.performItemClick(null, position, position);
        return next(activity, type);
    }

    /** The texts of a list's row at position, joined by spaces. */
    static String row(Activity activity, int listId, int position) {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        return texts(list.getAdapter().getView(position, null, list)).trim();
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The rows the list shows (it counts its adapter's rows when told they changed). */
    static int rows(Activity activity, int listId) {
        return ((AbsListView) activity.findViewById(listId)).getCount();
    }

    /** The user drags the list down from its top (down) or up from its bottom, and lets go. */
    static void pull(Activity activity, int listId, boolean down) {
        ListView list = (ListView) activity.findViewById(listId);
        if (!down) {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        float from = down ? 20 : list.getHeight() - 20, to = down ? from + 300 : from - 300;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (from + to) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, to, 0));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The message of the last hint dialog, or "". */
    static String hint() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    String string(int id, Object... args) {
        return context().getString(id, args);
    }

    /** Starts the screen the activity just asked for, which must be of the given class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
