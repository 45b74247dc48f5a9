/*
 * Drives the personal-centre screens under Robolectric through helpers inherited from
 * PersonalScreens, and checks what reaches the screen, the preferences, OnekeyShare's record of
 * the last share and the log. Each test starts from the account screen opened for USER. It reaches
 * other screens by the row index passed to open or tapRow, so those indexes must follow the order
 * of the app's lists. Server answers arrive asynchronously, so results are awaited with waitUntil.
 * After backendAnswers(500), each server-facing action is wrapped in serverErrorShownAfter.
 */
package com.pelbenor.bike.personal;

import android.app.AlertDialog;
import android.content.*;
import android.os.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.*;
import com.pelbenor.bike.map.service.UpdateApkService;
import com.pelbenor.bike.personal.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Screens of the personal centre: invite friends, personal information, settings. */
public class PersonalSettingsTest extends PersonalScreens {

    /**
     * Changes the seeded code INV10001 to RIDE2024 and checks that the account screen passes the
     * new code to the next invite screen it starts. It then checks that a WeChat share earns a
     * credit record.
     */
    @Test
    public void inviteCodeChangedAndAShareEarnsPoints() {
        AccountActivity account = openAccount(USER);
        InviteFriendsActivity invite = open(account, 4, InviteFriendsActivity.class);
        assertEquals("INV10001", text(invite, R.id.invite_code_edit));
        type(invite, R.id.invite_code_edit, "RIDE2024");
        click(invite, R.id.update_invite_code_btn);
        // The invite screen closing is the only sign taken here that the code was saved.
        waitUntil("changed", invite::isFinishing);
        // back in the personal centre, the new code is passed on
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(account);
        // The tap sits inside the wait because the profile reloads asynchronously.
        // getNextStartedActivity consumes each recorded intent, so every attempt reads a fresh
        // inviteCode extra until one carries RIDE2024.
        waitUntil("new code", () -> {
            tap(account, R.id.lv_account, 4);
            return "RIDE2024".equals(shadowOf(account).getNextStartedActivity().getStringExtra("inviteCode"));
        });

        // shared on WeChat: points earned, shown in the credit records
        InviteFriendsActivity share = open(account, 4, InviteFriendsActivity.class);
        // Clears the last share and any pick, so lastShared below can only be this share.
        OnekeyShare.reset();
        click(share, R.id.invite_friends_share_we_chat);
        // The check waits for InviteFriendsActivity's success log of the points request before it
        // reads the toast and the share.
        waitUntil("points", () -> logged("InviteFriendsActivity", "请求成功"));
        assertEquals(string(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Wechat.NAME, OnekeyShare.lastShared().getPlatform());
        // The shared image must exist on disk and hold bytes, not just be named by a path.
        assertTrue(new File(OnekeyShare.lastShared().getImagePath()).length() > 0);
        CreditScoreActivity credit = open(account, 2, CreditScoreActivity.class);
        // At least two rows are needed because the assertion reads the row at index 1.
        waitUntil("records", () -> rows(credit, R.id.credit_score_list) > 1);
        assertTrue(row(credit, R.id.credit_score_list, 1).startsWith("分享行程 信用积分 + 1 "));
    }

    /**
     * Loads the profile (the wait labelled 20008), swaps the region through RegionActivity, has
     * one ID number refused, then saves.
     */
    @Test
    public void personalInformationWithANewRegion() {
        AccountActivity account = openAccount(USER);
        PersonalInformationActivity info = open(account, 5, PersonalInformationActivity.class);
        waitUntil("20008", () -> text(info, R.id.name_edit).equals("张骑行"));
        assertEquals("440304199001011233 深圳市", text(info, R.id.id_card_edit) + " " + text(info, R.id.region_edit));

        click(info, R.id.region_add_image);
        // The request intent is peeked before next(), so the region's answer can be delivered
        // against that same request.
        Intent ask = shadowOf(info).peekNextStartedActivityForResult().intent;
        RegionActivity region = next(info, RegionActivity.class);
        waitUntil("regions", () -> rows(region, R.id.region_list) == 5);
        tap(region, R.id.region_list, 1);
        // Robolectric does not send a finished activity's result back to its caller, so the result
        // code and intent are handed to info by hand.
        shadowOf(info).receiveResult(ask, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        assertEquals("广州市", text(info, R.id.region_edit));

        type(info, R.id.password_edit, "654321");
        // Differs from the loaded number only in its last character, and submit must refuse it
        // with the id_card_is_not_correct hint.
        type(info, R.id.id_card_edit, "440304199001011234");
        click(info, R.id.submit_btn);
        assertEquals(string(R.string.id_card_is_not_correct), hint());
        type(info, R.id.id_card_edit, "440304199001011233");
        click(info, R.id.submit_btn);
        waitUntil("saved", info::isFinishing);
        assertEquals("广州市", prefs().getString("city_name", null));
        assertFalse("the password is not kept on the phone", prefs().contains("password"));
        // the server keeps it: loaded anew from 20008
        prefs().edit().remove("firstName").apply();
        PersonalInformationActivity again = open(account, 5, PersonalInformationActivity.class);
        waitUntil("20008 again", () -> text(again, R.id.region_edit).equals("广州市"));
    }

    /**
     * With the backend failing, each server call on the invite, information and settings screens
     * must show the server error. Screens that close on success must stay open.
     */
    @Test
    public void aFailingServerIsToldOnInviteInformationAndSettings() throws Exception {
        AccountActivity account = openAccount(USER);
        InviteFriendsActivity invite = open(account, 4, InviteFriendsActivity.class);
        SettingActivity settings = open(account, 6, SettingActivity.class);
        // Removed before the failure, so that opening the information screen has to ask the
        // server.
        prefs().edit().remove("firstName").apply();
        backendAnswers(500);
        type(invite, R.id.invite_code_edit, "RIDE2024");
        serverErrorShownAfter(() -> click(invite, R.id.update_invite_code_btn));
        OnekeyShare.reset();
        // OnekeyShare as shown completes any share on a known platform, so the error here must
        // come from the app's own request after the share.
        serverErrorShownAfter(() -> click(invite, R.id.invite_friends_share_we_chat));
        assertFalse(invite.isFinishing());

        // A one-element array lets the lambda hand back the opened screen, because a lambda can
        // only capture effectively final locals.
        PersonalInformationActivity[] info = new PersonalInformationActivity[1];
        serverErrorShownAfter(() -> info[0] = open(account, 5, PersonalInformationActivity.class));
        // Every field is filled by hand because the failed load gave no profile to submit.
        type(info[0], R.id.name_edit, "张骑行");
        type(info[0], R.id.id_card_edit, "440304199001011233");
        type(info[0], R.id.password_edit, "654321");
        type(info[0], R.id.region_edit, "深圳市");
        serverErrorShownAfter(() -> click(info[0], R.id.submit_btn));
        assertFalse(info[0].isFinishing());
        // Row 4 of the settings list is the update check (see settingsScreens), which must also
        // report the failure.
        serverErrorShownAfter(() -> tap(settings, R.id.lv_settings, 4));
    }

    /** Searches the address screen for the keyword and takes the first tip. */
    void pickAddress(AddAddressActivity add, String keyword) {
        type(add, R.id.add_search_edit, keyword);
        // The first tip must contain the keyword, because tips from an earlier search can still be
        // listed when the wait starts.
        waitUntil("tips", () -> rows(add, R.id.add_list) > 0 && row(add, R.id.add_list, 0).contains(keyword));
        tap(add, R.id.add_list, 0);
        waitUntil("address taken", add::isFinishing);
    }

    @Test
    public void settingsScreens() {
        SettingActivity settings = open(openAccount(USER), 6, SettingActivity.class);
        // Indexes 0, 1, 3 and 4 are opened below, and index 2 is not used.
        assertEquals(5, rows(settings, R.id.lv_settings));

        // a common address added through the input tips, then changed
        CommonAddressActivity addresses = tapRow(settings, R.id.lv_settings, 0, CommonAddressActivity.class);
        click(addresses, R.id.add_click_layout);
        AddAddressActivity add = next(addresses, AddAddressActivity.class);
        // a district has no point: no address to keep, the search stays open
        type(add, R.id.add_search_edit, "福田区");
        waitUntil("tips", () -> rows(add, R.id.add_list) > 0 && row(add, R.id.add_list, 0).startsWith("福田区"));
        tap(add, R.id.add_list, 0);
        assertFalse(add.isFinishing());
        pickAddress(add, "会展");
        waitUntil("added", () -> rows(addresses, R.id.lv_address) == 1);
        assertEquals("深圳会展中心 福田区福华三路111号", row(addresses, R.id.lv_address, 0));
        // Tapping the kept address reopens the search for it. Picking a new tip replaces the
        // entry, so the list keeps one row.
        pickAddress(tapRow(addresses, R.id.lv_address, 0, AddAddressActivity.class), "图书馆");
        waitUntil("changed", () -> row(addresses, R.id.lv_address, 0).startsWith("深圳图书馆"));
        assertEquals(1, rows(addresses, R.id.lv_address));
        assertEquals("深圳图书馆", prefs().getString("one_address_name", null));

        // the agreements and about us
        UserGuideWebActivity agreement = tapRow(settings, R.id.lv_settings, 1, UserGuideWebActivity.class);
        assertEquals(string(R.string.user_agreement), text(agreement, R.id.webview_title_text));
        assertEquals("版本 1.0", text(tapRow(settings, R.id.lv_settings, 3, AboutUsActivity.class), R.id.about_us_version_text));

        // a new version offered; its APK downloaded whole, then refused: not signed like this app
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(settings, R.id.lv_settings, 4);
        waitUntil("update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("修复已知问题"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's work, so the service start gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(settings).getNextStartedService();
        assertEquals(UpdateApkService.class.getName(), download.getComponent().getClassName());
        // Robolectric does not run started services, so the service is built from the recorded
        // intent and its start command is run by hand.
        UpdateApkService service = Robolectric.buildService(UpdateApkService.class, download).create().startCommand(0, 1).get();
        waitUntil("download ended", () -> shadowOf(service).isStoppedBySelf());
        // The backreference \1 makes the logged current size equal the total size.
        // 当前大小：2048总大小：2048 matches, but 当前大小：1024总大小：2048 does not, so a match shows the download
        // reached its end.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.matches(".*当前大小：(\\d+)总大小：\\1")));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "apk/bike.apk").exists());
        assertNull(shadowOf(service).getNextStartedActivity());

        // logout: back to the login screen, the phone kept for it
        click(settings, R.id.btn_exit);
        confirm();
        next(settings, LoginActivity.class);
        assertTrue(settings.isFinishing());
        // Logout must drop the token from prefs() but keep the phone number in save_phone.
        assertNull(prefs().getString("token", null));
        assertEquals(USER, context().getSharedPreferences("save_phone", Context.MODE_PRIVATE).getString("phone_number", null));
    }
}
