/*
 * Drives the login-side screens against the test server: password login with an empty, a wrong and
 * a right password, WeChat login that stores the avatar in a bucket, forgot-password with an SMS
 * code and a reset that refills the login form, the SMS countdown, and a server answering 500 on
 * every screen. Screens with an SMS countdown are opened through withCountdown so they are torn
 * down after the test, and started waits for the network answer before it reads the next activity.
 * The ShareSDK sign-in is cleared after each test.
 */
package com.pelbenor.bike.login;

import android.content.Intent;
import android.widget.EditText;

import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.AuthenticationActivity;
import com.pelbenor.bike.login.activity.FindPasswordActivity;
import com.pelbenor.bike.login.activity.LoginActivity;
import com.pelbenor.bike.login.activity.ResetPasswordActivity;
import com.pelbenor.bike.map.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screens: password login, WeChat login with the avatar to OSS, forgot and reset. */
public class LoginTest extends LoginScreens {
    /**
     * Logs in with password 123456 in these tests; LoginScreens.countsDownOnce also types it.
     */
    static final String USER = "13800000001";

    @After
    public void signOutOfWechat() {
        // Clears any WeChat sign-in so the next test starts without one.
        ShareSDK.signOutAll();
    }

    @Test
    public void passwordLoginOpensTheMapWithTheTokenSaved() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // an empty field: the toast, nothing sent
        click(login, R.id.btn_login);
        // An empty field is caught on the phone, so only the not_null toast appears.
        assertEquals(login.getString(R.string.not_null), ShadowToast.getTextOfLatestToast());
        // a wrong password: 202, the hint dialog and no next screen
        type(login, R.id.et_phone, USER);
        type(login, R.id.et_password, "654321");
        click(login, R.id.btn_login);
        hintShown(login.getString(R.string.phone_number_and_password_error));
        assertNull(shadowOf(login).getNextStartedActivity());
        // The failed attempt stores no token at all.
        assertNull(prefs().getString("token", null));
        // the right one: 10001, the map, the user's token kept
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        started(login, MainActivity.class);
        // Only the length is checked, because the 32-character token's value is issued by the
        // server.
        assertEquals(32, prefs().getString("token", "").length());
        assertEquals(USER, prefs().getString("phone", null));
        // Login finishes once the map has been started.
        assertTrue(login.isFinishing());
    }

    @Test
    public void wechatLoginUploadsTheAvatarToOssThenOpensTheMap() {
        // Anything left from another test is cleared first, then a WeChat user with an avatar URL
        // is signed in for the login screen to use.
        ShareSDK.signOutAll();
        ShareSDK.signIn(Wechat.NAME, "wx-user-0001", "http://thirdwx.qlogo.example/avatar-wx.png");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.wx_login_layout);
        // avatar downloaded, put into the bucket, 10003 (bound to 13800000001), 20002 with the new head URL
        started(login, MainActivity.class);
        String imageUrl = prefs().getString("image_url", "");
        // The saved head URL must point into the bucket; its last path segment is the object name,
        // which the test server looks up to prove the avatar bytes arrived.
        assertTrue(imageUrl, imageUrl.startsWith("http://djbike-app-image.oss-cn-beijing.aliyuncs.com/"));
        byte[] stored = server.storedObject(imageUrl.substring(imageUrl.lastIndexOf('/') + 1));
        assertNotNull(stored);
        assertTrue(stored.length > 0);
        assertEquals(32, prefs().getString("token", "").length());
    }

    @Test
    public void forgotPasswordResetFillsTheLoginFieldsAndTheNewPasswordWorks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.find_password_text);
        Intent findIntent = started(login, FindPasswordActivity.class);
        FindPasswordActivity find = withCountdown(FindPasswordActivity.class, findIntent);
        type(find, R.id.find_et_phone, USER);
        click(find, R.id.find_btn_code);
        // The test server records each code it sends, so a non-null code means the request went
        // out.
        waitUntil("SMS code", () -> server.smsCode(USER) != null);
        // a wrong code first: 204 and its hint
        type(find, R.id.find_et_code, "000000".equals(server.smsCode(USER)) ? "111111" : "000000");
        click(find, R.id.find_btn_next);
        hintShown(find.getString(R.string.invalid_code));
        type(find, R.id.find_et_code, server.smsCode(USER));
        click(find, R.id.find_btn_next);
        Intent resetIntent = started(find, ResetPasswordActivity.class);
        // The reset screen receives the phone number as the extra named phone.
        assertEquals(USER, resetIntent.getStringExtra("phone"));

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, resetIntent).setup().get();
        type(reset, R.id.reset_password_et, "654321");
        type(reset, R.id.reset_password_et_two, "654321");
        click(reset, R.id.reset_password_btn);
        EditText password = login.findViewById(R.id.et_password);
        // The login screen is still open and receives the reset broadcast, so the wait polls until
        // its password field reads 654321.
        waitUntil("the broadcast fills the login fields", () -> "654321".equals(password.getText().toString()));
        assertEquals(USER, ((EditText) login.findViewById(R.id.et_phone)).getText().toString());
        assertTrue(reset.isFinishing());

        // Logging in with the fields as filled proves the server took the new password.
        click(login, R.id.btn_login);
        started(login, MainActivity.class);
    }

    @Test
    public void aCodeAskedForAgainCountsDownOnce() {
        // Each SMS screen has the phone typed, the code requested, the phone typed again and the
        // code requested again; after more than 2.5 s, seconds is 2, so the button must show at
        // least 60 - 2 = 58, the value a single countdown would show.
        countsDownOnce(withCountdown(FindPasswordActivity.class, null), R.id.find_et_phone, R.id.find_btn_code);
        countsDownOnce(withCountdown(AuthenticationActivity.class, null), R.id.et_phone, R.id.btn_code);
    }

    @Test
    public void aFailingServerIsToldOnEachLoginScreen() throws Exception {
        // All screens are opened before the server switches to 500, so each click below sends the
        // request that fails.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FindPasswordActivity find = withCountdown(FindPasswordActivity.class, null);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra("phone", USER)).setup().get();
        AuthenticationActivity auth = withCountdown(AuthenticationActivity.class, null);
        backendAnswers(500);
        type(login, R.id.et_phone, USER);
        type(login, R.id.et_password, "123456");
        serverErrorShownAfter(() -> click(login, R.id.btn_login));
        type(find, R.id.find_et_phone, USER);
        serverErrorShownAfter(() -> click(find, R.id.find_btn_code));
        type(find, R.id.find_et_code, "123456");
        serverErrorShownAfter(() -> click(find, R.id.find_btn_next));
        type(reset, R.id.reset_password_et, "654321");
        type(reset, R.id.reset_password_et_two, "654321");
        serverErrorShownAfter(() -> click(reset, R.id.reset_password_btn));
        type(auth, R.id.et_phone, USER);
        serverErrorShownAfter(() -> click(auth, R.id.btn_code));
        type(auth, R.id.et_code, "123456");
        serverErrorShownAfter(() -> click(auth, R.id.btn_ride));
        // After the failed ride request the authentication screen has not moved on.
        assertNull(shadowOf(auth).getNextStartedActivity());
    }
}
