package com.pelbenor.bike.personal;

import android.Manifest;
import android.app.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.pelbenor.bike.AppTest;
import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.personal.activity.AccountActivity;

import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the personal-centre tests do on the phone: reach the screens, tap, type, pull lists, read them. */
abstract class PersonalScreens extends AppTest {
    /**
     * Phone numbers of the test backend's accounts.
     */
    static final String USER = "13800000001", UNCERTIFIED = "13800000002";
    MainActivity main;

    /** Signed in (null: already), from the launcher to the map. */
    MainActivity openMain(String phone) {
        // null keeps whoever is signed in.
        if (phone != null) {
            loginAs(phone);
        }
        setGpsFix(22.5431, 114.0579);
        // Storage is mounted and the permissions granted before the welcome screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Three seconds of looper time pass so the welcome screen can move on to the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Also kept in main for tests that go back to the map.
        return main = next(welcome, MainActivity.class);
    }

    /** Then the map's menu: the personal centre, its 20008 loaded. */
    AccountActivity openAccount(String phone) {
        click(openMain(phone), R.id.imb_menu);
        AccountActivity account = next(main, AccountActivity.class);
        // The money text stays empty until 20008 is answered.
        waitUntil("personal centre data", () -> !text(account, R.id.account_money_text).isEmpty());
        return account;
    }

    /** Taps a list's row (a pull-to-refresh list counts its header). */
    static void tap(Activity activity, int listId, int position) {
        ((AbsListView) activity.findViewById(listId)).performItemClick(null, position, position);
    }

    /** Taps the row and starts the screen it asks for. */
    static <T extends Activity> T tapRow(Activity activity, int listId, int position, Class<T> type) {
        tap(activity, listId, position);
        return next(activity, type);
    }

    /** The screen a row of the personal centre opens. */
    static <T extends Activity> T open(AccountActivity account, int position, Class<T> type) {
        return tapRow(account, R.id.lv_account, position, type);
    }

    /** The shown texts of a list's row. */
    static String row(Activity activity, int listId, int position) {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        // Builds a fresh row view (null convertView) and joins its shown texts. trim drops the
        // last space.
        return texts(list.getAdapter().getView(position, null, list)).trim();
    }

    /**
     * Depth-first, each visible TextView's text followed by a space. A hidden view hides all of
     * its children.
     */
    static String texts(View view) {
        boolean shown = view.getVisibility() == View.VISIBLE;
        String all = shown && view instanceof TextView ? ((TextView) view).getText() + " " : "";
        for (int i = 0; shown && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }

    /** The rows the list shows (its adapter's count as last told). */
    static int rows(Activity activity, int listId) {
        // getCount includes header rows, which is why the tests expect 1 + 10.
        return ((AbsListView) activity.findViewById(listId)).getCount();
    }

    /** The user drags the list down from its top, or up from its bottom, and lets go. */
    static void pull(Activity activity, int listId, boolean down) {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        // The list is scrolled to the edge the drag starts from.
        list.setSelection(down ? 0 : list.getCount() - 1);
        // Idling lays the selection out before the touch.
        shadowOf(Looper.getMainLooper()).idle();
        // The drag starts 20 px inside the edge and moves 300 px. For a height of 800 pulled up,
        // it runs 780 → 630 → 480.
        float from = down ? 20 : list.getHeight() - 20, to = down ? from + 300 : from - 300;
        long t = SystemClock.uptimeMillis();
        // Down, a move to the midpoint at 50 ms, and up at 100 ms, all at x = 50.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (from + to) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, to, 0));
    }

    /** Confirms the open CustomDialog. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm).performClick();
    }

    /** The message of the last hint dialog, or "". */
    /** The app logged a message holding the part under the tag. */
    static boolean logged(String tag, String part) {
        // True when any message under the tag contains the part.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(part));
    }

    /** Starts the screen the activity just asked for, of the given class. */
}
