/*
 * Follows a new phone from SMS sign-up through the registration form, with its ID-card check and a
 * region picked from a list, to the deposit screen and the invitation code. Other tests cover an
 * expired token, a user who already paid, a failing server, and a WeChat pay result that reaches
 * the deposit screen. filledIn is the shared step that opens the region picker, hands its result
 * back by hand and fills in the name, password and ID card. WeiXinBean is a singleton that holds
 * the WeChat trade number across tests, so tests set or clear it before they rely on it.
 */
package com.pelbenor.bike.login;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.AuthenticationActivity;
import com.pelbenor.bike.login.activity.LoginActivity;
import com.pelbenor.bike.login.activity.MembershipActivity;
import com.pelbenor.bike.login.activity.RegionActivity;
import com.pelbenor.bike.login.activity.RegisterSuccessActivity;
import com.pelbenor.bike.login.activity.RegistrationInfoActivity;
import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.wxapi.WXPayEntryActivity;
import com.pelbenor.bike.wxapi.WeiXinBean;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS sign-up of a new phone through registration and deposit; the WeChat pay result. */
public class RegisterTest extends LoginScreens {
    /**
     * The test server does not know this phone yet, so verifying its SMS code creates the user.
     */
    static final String NEW_PHONE = "13900000009";

    @Test
    public void newPhoneSignsUpRegistersPaysNothingAndEntersAnInvitationCode() {
        AuthenticationActivity auth = withCountdown(AuthenticationActivity.class, null);
        type(auth, R.id.et_phone, NEW_PHONE);
        click(auth, R.id.btn_code);
        waitUntil("SMS code", () -> server.smsCode(NEW_PHONE) != null);
        type(auth, R.id.et_code, server.smsCode(NEW_PHONE));
        click(auth, R.id.btn_ride);
        // 10002 created the user: registration info
        Intent infoIntent = started(auth, RegistrationInfoActivity.class);
        // The new user is signed in at once: a 32-character token is stored before the form opens.
        assertEquals(32, prefs().getString("token", "").length());

        RegistrationInfoActivity info = filledIn(Robolectric.buildActivity(RegistrationInfoActivity.class, infoIntent).setup().get());
        // a wrong check digit is refused before anything is sent
        type(info, R.id.et_id_card, "110105194912310021");
        click(info, R.id.btn_register);
        hintShown(info.getString(R.string.id_card_is_not_correct));
        assertNull(shadowOf(info).getNextStartedActivity());
        // The valid number ends in an upper-case X, which the validator accepts like the
        // lower-case x in CoreRulesTest.
        type(info, R.id.et_id_card, "11010519491231002X");
        click(info, R.id.btn_register);
        // 20005 certified the user, the deposit is due; the password is not kept on the phone
        Intent depositIntent = started(info, MembershipActivity.class);
        assertFalse(prefs().contains("password"));
        // The deposit travels as a double extra; the fallback of 0 would fail the check if the
        // extra were missing.
        assertEquals(99.0, depositIntent.getDoubleExtra("money", 0), 0);

        MembershipActivity deposit = Robolectric.buildActivity(MembershipActivity.class, depositIntent).setup().get();
        TextView money = deposit.findViewById(R.id.membership_money);
        // The screen shows the amount with two decimals and the 元 suffix, so 99.0 reads 99.00元.
        waitUntil("deposit (40007)", () -> money.getText().toString().equals("99.00元"));
        // Alipay: order 40001 requested, the payment is left unpaid and the screen stays
        click(deposit, R.id.paypal_select_image);
        click(deposit, R.id.btn_confirm);
        // answered waits until the request dialog closes, then 300 ms more, so an activity that
        // the answer starts late is still caught by the next check.
        answered();
        assertNull(shadowOf(deposit).getNextStartedActivity());
        // The completion flag stays unset while the deposit is unpaid; a settled WeChat payment
        // sets it to 1.
        assertNull(prefs().getString("sp_is_complete_info", null));

        // the invitation code screen (the app opens it once the deposit is paid): 20007 with a friend's code
        RegisterSuccessActivity invite = Robolectric.buildActivity(RegisterSuccessActivity.class).setup().get();
        type(invite, R.id.invitation_code_edit, "INV99999");
        click(invite, R.id.register_submit_bt);
        // The server answers an unknown code with 202, which is shown through the
        // request_fail_code text with that number.
        hintShown(invite.getString(R.string.request_fail_code, 202));
        type(invite, R.id.invitation_code_edit, "INV10001");
        click(invite, R.id.register_submit_bt);
        started(invite, MainActivity.class);
    }

    /** The registration form filled in, its region picked from the 50005 list. */
    RegistrationInfoActivity filledIn(RegistrationInfoActivity info) {
        // The region screen is started for a result, and the test hands the code and intent that
        // the picker set when it finished to the form through receiveResult, since nothing else
        // delivers that result here.
        click(info, R.id.register_region_add_image);
        Intent regionIntent = started(info, RegionActivity.class);
        RegionActivity region = Robolectric.buildActivity(RegionActivity.class, regionIntent).setup().get();
        ListView regions = region.findViewById(R.id.region_list);
        // The 50005 answer lists five regions; the first one is clicked and is expected to be 深圳市.
        waitUntil("regions (50005)", () -> regions.getAdapter() != null && regions.getAdapter().getCount() == 5);
        shadowOf(regions).performItemClick(0);
        assertTrue(region.isFinishing());
        shadowOf(info).receiveResult(regionIntent, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        assertEquals("深圳市", ((TextView) info.findViewById(R.id.et_region)).getText().toString());
        type(info, R.id.et_surname, "陈新");
        type(info, R.id.et_password, "123456");
        type(info, R.id.et_id_card, "11010519491231002X");
        return info;
    }

    @Test
    public void registrationWithAnExpiredTokenSignsInAndWithTheDepositPaidAsksTheInvitationCode() {
        // With an invalid token the register request sends the user to login instead of
        // registering.
        prefs().edit().putString("token", "expired").apply();
        RegistrationInfoActivity info = filledIn(Robolectric.buildActivity(RegistrationInfoActivity.class).setup().get());
        click(info, R.id.btn_register);
        started(info, LoginActivity.class);
        // 13800000001 has paid the deposit: 20005 asks for none, the invitation code is next
        loginAs(LoginTest.USER);
        click(info, R.id.btn_register);
        started(info, RegisterSuccessActivity.class);
        assertTrue(info.isFinishing());
    }

    @Test
    public void aFailingServerIsToldOnTheSignUpScreens() throws Exception {
        // This phone is MapScreens' UNCERTIFIED user, signed in but not yet registered.
        loginAs("13800000002");
        RegistrationInfoActivity info = filledIn(Robolectric.buildActivity(RegistrationInfoActivity.class).setup().get());
        RegisterSuccessActivity invite = Robolectric.buildActivity(RegisterSuccessActivity.class).setup().get();
        // Everything is built before the server turns to 500. The region and WeChat pay screens
        // fail on requests they send when set up, which is why they are set up inside
        // serverErrorShownAfter.
        backendAnswers(500);
        serverErrorShownAfter(() -> click(info, R.id.btn_register));
        serverErrorShownAfter(() -> Robolectric.buildActivity(RegionActivity.class).setup());
        type(invite, R.id.invitation_code_edit, "INV10001");
        serverErrorShownAfter(() -> click(invite, R.id.register_submit_bt));
        // A trade number gives the pay result an order to settle; the extras stand for a WeChat
        // response with error code 0.
        WeiXinBean.getInstance().setTradeNo("wx-trade-1");
        Intent fromWechat = new Intent().putExtra(BaseResp.EXTRA_TYPE, 5).putExtra(BaseResp.EXTRA_ERR_CODE, 0);
        serverErrorShownAfter(() -> Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat).setup());
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void wechatPayResultReachesTheDepositScreen() {
        loginAs("13800000002");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Clearing the shared trade number lets the wait below prove that this test's order filled
        // it, not an earlier test.
        WeiXinBean.getInstance().setTradeNo(null);
        MembershipActivity deposit = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        // WeChat is the default way: order 40001 payType 2, the prepay XML fills WeiXinBean
        click(deposit, R.id.btn_confirm);
        waitUntil("WeChat order", () -> WeiXinBean.getInstance().getTradeNo() != null);
        answered();
        // Placing the order alone opens nothing; the deposit screen waits for the payment result.
        assertNull(shadowOf(deposit).getNextStartedActivity());

        Intent fromWechat = new Intent().putExtra(BaseResp.EXTRA_TYPE, 5).putExtra(BaseResp.EXTRA_ERR_CODE, 0);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat).setup().get();
        // The WeChat entry screen finishes as soon as it has handled the response.
        assertTrue(entry.isFinishing());
        // 40006 settles that order, the broadcast tells the deposit screen, which goes on to the invitation code
        started(deposit, RegisterSuccessActivity.class);
        // The settled deposit marks the profile complete with the string 1.
        assertEquals("1", prefs().getString("sp_is_complete_info", null));
    }
}
