/*
 * Exercises the personal centre, reached from the map's menu, and the screens its rows open,
 * against the test backend: the user's details, the wallet with recharge, transactions and deposit
 * refund, paged trips, credit records, rewards, the red packet, and failing or expired-session
 * answers. Each asserted value is what the backend gives the seeded account. The PersonalScreens
 * helpers open the screens, tap and pull lists, and read a row as its visible texts joined by
 * spaces; a row count includes the pull-to-refresh header.
 */
package com.pelbenor.bike.personal;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alipay.sdk.app.PayTask;
import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.LoginActivity;
import com.pelbenor.bike.map.activity.TripDetailActivity;
import com.pelbenor.bike.personal.activity.*;
import com.pelbenor.bike.personal.bean.DealDetailsBean;
import com.pelbenor.bike.wxapi.WeiXinBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The personal centre itself, the wallet, my trips, credit records, rewards, red packet. */
public class PersonalCentreTest extends PersonalScreens {

    @Test
    public void showsTheUserAndOpensEachRow() {
        // The nickname and avatar link are stored in prefs before the centre opens, so the screen
        // is expected to show them from there.
        loginAs(USER);
        prefs().edit().putString("nickName", "骑行者")
                .putString("image_url", "http://djbike-app-image.oss-cn-beijing.aliyuncs.com/avatar-wx.png").apply();
        AccountActivity account = openAccount(null);
        assertEquals("骑行者 " + USER, text(account, R.id.account_nick_name) + " " + text(account, R.id.account_phone));
        assertEquals("余额：50.00元 信用积分：650", text(account, R.id.account_money_text) + " " + text(account, R.id.account_credit_text));
        // The avatar loads after the screen opens. The wait passes only once the image holds a
        // bitmap 96 pixels wide.
        ImageView head = (ImageView) account.findViewById(R.id.account_head_image);
        waitUntil("the seeded 96 x 96 avatar", () -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 96);
        // 20008 tells the registration is complete: kept for the wallet's recharge
        assertEquals("1", prefs().getString("sp_is_complete_info", null));

        // Row order matters: position i must start screens[i], and the list's row count must equal
        // the length of the array.
        Class<?>[] screens = {MyWalletActivity.class, TripListActivity.class, CreditScoreActivity.class,
                MyRewardsActivity.class, InviteFriendsActivity.class, PersonalInformationActivity.class, SettingActivity.class};
        assertEquals(screens.length, rows(account, R.id.lv_account));
        for (int i = 0; i < screens.length; i++) {
            tap(account, R.id.lv_account, i);
            Intent intent = shadowOf(account).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Only the wallet row (0) passes the balance, and only the invite row (4) passes the
            // invite code. Every other row leaves both extras null.
            assertEquals(i == 0 ? "50.00" : null, intent.getStringExtra("money"));
            assertEquals(i == 4 ? "INV10001" : null, intent.getStringExtra("inviteCode"));
        }
    }

    @Test
    public void unfinishedRegistrationCanNeitherRechargeNorRefund() {
        // For UNCERTIFIED the completion flag stays unset, so recharge shows a hint and starts no
        // screen.
        MyWalletActivity wallet = open(openAccount(UNCERTIFIED), 0, MyWalletActivity.class);
        assertNull(prefs().getString("sp_is_complete_info", null));
        click(wallet, R.id.recharge_btn);
        assertEquals(string(R.string.complete_personal_information), hint());
        assertNull(shadowOf(wallet).getNextStartedActivity());
        // The refund still asks for confirmation, and after that it is refused for having no
        // deposit.
        click(wallet, R.id.the_deposit_refund_layout);
        confirm();
        waitUntil("refusal", () -> hint().equals(string(R.string.not_pay_the_deposit)));
    }

    @Test
    public void walletRechargeTransactionsAndRefund() {
        AccountActivity account = openAccount(USER);
        MyWalletActivity wallet = open(account, 0, MyWalletActivity.class);
        // The deposit is awaited because it loads after the screen opens. The balance is checked
        // without waiting because it comes in the money extra.
        waitUntil("deposit", () -> text(wallet, R.id.my_wallet_deposit_text).equals("99.00元"));
        assertEquals("50.00", text(wallet, R.id.my_wallet_text));

        // the amounts with their gifts; 20 yuan ordered with each payment way, left unpaid
        click(wallet, R.id.recharge_btn);
        RechargeActivity recharge = next(wallet, RechargeActivity.class);
        // The four amounts are awaited. Row 1 is the 20 yuan amount with a 2 yuan gift, and it is
        // the one tapped.
        waitUntil("amounts", () -> rows(recharge, R.id.money_select_grid) == 4);
        assertEquals("10元 | 满20元 送2元", row(recharge, R.id.money_select_grid, 0) + " | " + row(recharge, R.id.money_select_grid, 1));
        tap(recharge, R.id.money_select_grid, 1);
        click(recharge, R.id.paypal_select_image);
        click(recharge, R.id.confirm_prepaid_phone_btn);
        // With no approved payment, the result is seen only in the activity's log line holding
        // that result status.
        waitUntil("Alipay unpaid", () -> logged("==RechargeActivity==", "resultStatus=6001"));
        click(recharge, R.id.wechat_select_image);
        click(recharge, R.id.confirm_prepaid_phone_btn);
        // The WeChat order counts as placed when the prepay id equals "wx" followed by the trade
        // number.
        waitUntil("WeChat order", () -> WeiXinBean.getInstance().getTradeNo() != null
                && ("wx" + WeiXinBean.getInstance().getTradeNo()).equals(WeiXinBean.getInstance().getPrepayid()));
        assertFalse(recharge.isFinishing());
        // Neither unpaid order changes the balance shown.
        assertEquals("50.00", text(wallet, R.id.my_wallet_text));

        // transactions, ten a page; a ride's deal opens its trip
        click(wallet, R.id.transaction_detail_layout);
        TransactionDetailActivity deals = next(wallet, TransactionDetailActivity.class);
        // With the header, 11 rows mean the first ten deals. Pulling up from the bottom loads five
        // more, making 16 rows, and row 15 is the last deal.
        waitUntil("first page", () -> rows(deals, R.id.transaction_detail_list) == 1 + 10);
        assertEquals("骑行消费 -1.00元 2024-05-13 20:28:00", row(deals, R.id.transaction_detail_list, 1));
        pull(deals, R.id.transaction_detail_list, false);
        waitUntil("second page", () -> rows(deals, R.id.transaction_detail_list) == 1 + 15);
        assertEquals("押金 -99.00元 2024-04-30 12:00:00", row(deals, R.id.transaction_detail_list, 15));
        DealDetailsActivity deal = tapRow(deals, R.id.transaction_detail_list, 1, DealDetailsActivity.class);
        assertEquals("1.00元", text(deal, R.id.deal_details_money_text));
        // The one-slot array lets the lambda keep the intent. The click is repeated until the
        // deal's details have loaded and the started intent carries them.
        Intent[] trip = new Intent[1];
        waitUntil("the ride's details", () -> {
            click(deal, R.id.deal_details_run_details);
            trip[0] = shadowOf(deal).getNextStartedActivity();
            return trip[0].getSerializableExtra("dealDetailsBean") != null;
        });
        // The class name and the type extra are joined so that one assertion checks both: the trip
        // detail with type 4.
        assertEquals(TripDetailActivity.class.getName() + 4, trip[0].getComponent().getClassName() + trip[0].getIntExtra("type", 0));

        // the deposit refunded: the day it comes back; asked again, it is already applied for
        click(wallet, R.id.the_deposit_refund_layout);
        confirm();
        waitUntil("refund", wallet::isFinishing);
        // The expected day is seven days of milliseconds after now, formatted yyyy-MM-dd. The
        // success screen must show refund_success_hint filled in with it.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * 86400000L));
        assertEquals(string(R.string.refund_success_hint, day), text(next(wallet, RefundSuccessActivity.class), R.id.refund_success_text));
        // A fresh wallet opened from the centre shows no deposit, and a second refund request is
        // refused as already in progress.
        MyWalletActivity again = open(account, 0, MyWalletActivity.class);
        waitUntil("no deposit", () -> text(again, R.id.my_wallet_deposit_text).equals("0.00元"));
        click(again, R.id.the_deposit_refund_layout);
        confirm();
        waitUntil("refusal", () -> hint().equals(string(R.string.in_the_application)));
    }

    @Test
    public void approvedAlipayPaymentSettlesTheRecharge() {
        MyWalletActivity wallet = open(openAccount(USER), 0, MyWalletActivity.class);
        // The balance is awaited first. PayTask is then set so that the next payment succeeds.
        waitUntil("balance", () -> text(wallet, R.id.my_wallet_text).equals("50.00"));
        click(wallet, R.id.recharge_btn);
        RechargeActivity recharge = next(wallet, RechargeActivity.class);
        waitUntil("amounts", () -> rows(recharge, R.id.money_select_grid) == 4);
        tap(recharge, R.id.money_select_grid, 1);
        click(recharge, R.id.paypal_select_image);
        PayTask.approveNextPayment();
        click(recharge, R.id.confirm_prepaid_phone_btn);
        // 40005 settles the order: 20 yuan and its 2 yuan gift reach the wallet
        waitUntil("paid", recharge::isFinishing);
        // 50 + 20 + 2 = 72. The open wallet updates when the recharge finishes, and a newly opened
        // wallet reads the same amount from the server.
        assertEquals("72.00", text(wallet, R.id.my_wallet_text));
        MyWalletActivity again = open(openAccount(USER), 0, MyWalletActivity.class);
        waitUntil("balance from the server", () -> text(again, R.id.my_wallet_text).equals("72.00"));
    }

    @Test
    public void tripsPagedOpeningATripsDetail() {
        TripListActivity trips = open(openAccount(USER), 1, TripListActivity.class);
        // With the header, 11 rows show the first ten trips. The next page adds two, making 13.
        waitUntil("first page", () -> rows(trips, R.id.lv_trip) == 1 + 10);
        assertEquals("2024/05/13-20:28-1元 已完成 车辆编号 1000002 18分钟 2.4公里 96.0大卡", row(trips, R.id.lv_trip, 1));
        pull(trips, R.id.lv_trip, false);
        waitUntil("second page", () -> rows(trips, R.id.lv_trip) == 1 + 12);
        assertTrue(row(trips, R.id.lv_trip, 12).startsWith("2024/05/01-08:35-1元 已完成 车辆编号 1000001 25分钟 3.2公里 "));
        // Pulling down from the top reloads only the first page, which drops the second page's
        // rows.
        pull(trips, R.id.lv_trip, true);
        waitUntil("first page again", () -> rows(trips, R.id.lv_trip) == 1 + 10);
        // Row 3's intent must carry type 3 and the trip's deal bean, whose bike number is checked.
        tap(trips, R.id.lv_trip, 3);
        waitUntil("trip detail", () -> shadowOf(trips).peekNextStartedActivity() != null);
        Intent detail = shadowOf(trips).getNextStartedActivity();
        assertEquals(TripDetailActivity.class.getName() + 3, detail.getComponent().getClassName() + detail.getIntExtra("type", 0));
        assertEquals("1000007", ((DealDetailsBean) detail.getSerializableExtra("dealDetailsBean")).getTradeVo().getBikeUseVo().getNumber());
    }

    @Test
    public void creditRecordsRewardsAndRedPacket() {
        AccountActivity account = openAccount(USER);
        CreditScoreActivity credit = open(account, 2, CreditScoreActivity.class);
        // Credit records page as ten and then four more. Row 14, the last one, is checked after
        // the second page.
        waitUntil("first page", () -> rows(credit, R.id.credit_score_list) == 1 + 10);
        assertEquals("正常还车 信用积分 + 1 2024-05-13 20:28:00", row(credit, R.id.credit_score_list, 1));
        pull(credit, R.id.credit_score_list, false);
        waitUntil("second page", () -> rows(credit, R.id.credit_score_list) == 1 + 14);
        assertEquals("实名认证 信用积分 + 100 2024-04-30 12:00:00", row(credit, R.id.credit_score_list, 14));
        click(credit, R.id.integration_rule_text);
        // The rules link opens the guide web screen with type 7.
        assertEquals(7, next(credit, UserGuideWebActivity.class).getIntent().getIntExtra("type", 0));

        MyRewardsActivity rewards = open(account, 3, MyRewardsActivity.class);
        // Rewards come as one page of three. Row 3 is a coupon already used.
        waitUntil("rewards", () -> rows(rewards, R.id.my_rewards_list) == 1 + 3);
        assertEquals("骑行折扣券 折扣58% 有效期至 2030 12,31", row(rewards, R.id.my_rewards_list, 1));
        assertEquals("新人免费骑行券 已使用 免费 有效期至 2024 06,30", row(rewards, R.id.my_rewards_list, 3));

        // the red packet, from the map's button; withdrawn, the dialog leads to the wallet
        click(main, R.id.img_red_packet);
        MyRedPacketActivity packet = next(main, MyRedPacketActivity.class);
        waitUntil("red packet", () -> text(packet, R.id.my_money_text).equals("8.88"));
        assertEquals("红包金额满10元即可提现，每月可提现1次", text(packet, R.id.withdraw_deposit_description));
        click(packet, R.id.withdraw_deposit_btn);
        // The dialog's cancel button is what starts the wallet and finishes the red-packet screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_cancel).performClick();
        next(packet, MyWalletActivity.class);
        assertTrue(packet.isFinishing());
    }

    @Test
    public void aFailingServerOrAnExpiredSessionIsToldOnEachScreen() throws Exception {
        AccountActivity account = openAccount(USER);
        MyWalletActivity wallet = open(account, 0, MyWalletActivity.class);
        waitUntil("deposit", () -> text(wallet, R.id.my_wallet_deposit_text).equals("99.00元"));
        click(wallet, R.id.transaction_detail_layout);
        TransactionDetailActivity deals = next(wallet, TransactionDetailActivity.class);
        waitUntil("first page", () -> rows(deals, R.id.transaction_detail_list) == 1 + 10);
        // From here every backend answer is HTTP 500. Each action must show the server-error hint,
        // and the wallet must stay open after the failed refund.
        backendAnswers(500);
        serverErrorShownAfter(() -> tapRow(deals, R.id.transaction_detail_list, 1, DealDetailsActivity.class));
        serverErrorShownAfter(() -> pull(deals, R.id.transaction_detail_list, false));
        serverErrorShownAfter(() -> {
            click(wallet, R.id.the_deposit_refund_layout);
            confirm();
        });
        assertFalse(wallet.isFinishing());
        // Opening each list screen from the centre also fails its first load and shows the hint.
        serverErrorShownAfter(() -> open(account, 1, TripListActivity.class));
        serverErrorShownAfter(() -> open(account, 2, CreditScoreActivity.class));
        serverErrorShownAfter(() -> open(account, 3, MyRewardsActivity.class));

        // the wallet opened with no balance given, none loaded: a recharge loads it
        MyWalletActivity[] bare = new MyWalletActivity[1];
        // Built without the money extra while the backend fails, this wallet has no balance. The
        // one-slot array carries it out of the lambda.
        serverErrorShownAfter(() -> bare[0] = Robolectric.buildActivity(MyWalletActivity.class).setup().get());
        backendWell();
        // With the backend healthy again, the recharge-success broadcast makes the wallet load its
        // balance. The wallet then shows the server's 50.00, not the broadcast's 20.
        context().sendBroadcast(new Intent(MyWalletActivity.RECHARGE_SUCCESS).setPackage(context().getPackageName()).putExtra("money", "20"));
        waitUntil("balance", () -> text(bare[0], R.id.my_wallet_text).equals("50.00"));

        // an expired session: the trips ask the user to sign in again
        prefs().edit().putString("token", "expired").apply();
        TripListActivity trips = Robolectric.buildActivity(TripListActivity.class).setup().get();
        waitUntil("sign in", () -> shadowOf(trips).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(trips).getNextStartedActivity().getComponent().getClassName());
    }
}
