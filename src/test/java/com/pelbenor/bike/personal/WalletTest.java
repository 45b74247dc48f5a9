package com.pelbenor.bike.personal;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.map.activity.TripDetailActivity;
import com.pelbenor.bike.personal.activity.AccountActivity;
import com.pelbenor.bike.personal.activity.DealDetailsActivity;
import com.pelbenor.bike.personal.activity.MyWalletActivity;
import com.pelbenor.bike.personal.activity.RechargeActivity;
import com.pelbenor.bike.personal.activity.RefundSuccessActivity;
import com.pelbenor.bike.personal.activity.TransactionDetailActivity;
import com.pelbenor.bike.wxapi.WeiXinBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the wallet - balance and deposit, recharge orders that stay unpaid, transactions, deposit refund. */
public class WalletTest extends PersonalScreens {

    @Test
    public void walletRechargeTransactionsAndRefund() {
        AccountActivity account = openAccount(USER);
        MyWalletActivity wallet = tapRow(account, R.id.lv_account, 0, MyWalletActivity.class);
        waitUntil("deposit", () -> text(wallet, R.id.my_wallet_deposit_text).equals("99.00元"));
        assertEquals("50.00", text(wallet, R.id.my_wallet_text));

        // recharge: the amounts with their gifts, 20 yuan chosen, each payment way orders and stays unpaid
        click(wallet, R.id.recharge_btn);
        RechargeActivity recharge = next(wallet, RechargeActivity.class);
        waitUntil("amounts", () -> rows(recharge, R.id.money_select_grid) == 4);
        assertEquals("10元", row(recharge, R.id.money_select_grid, 0));
        assertEquals("满20元 送2元", row(recharge, R.id.money_select_grid, 1));
        ((GridView) recharge.findViewById(R.id.money_select_grid)).performItemClick(null, 1, 1);
        click(recharge, R.id.paypal_select_image);
        click(recharge, R.id.confirm_prepaid_phone_btn);
        waitUntil("Alipay's answer", () -> ShadowLog.getLogsForTag("==RechargeActivity==").stream()
                .anyMatch(log -> log.msg.contains("resultStatus=6001")));
        assertTrue(ShadowLog.getLogsForTag("==RechargeActivity==").stream()
                .anyMatch(log -> log.msg.contains("total_amount") && log.msg.contains("20.00")));
        click(recharge, R.id.wechat_select_image);
        click(recharge, R.id.confirm_prepaid_phone_btn);
        waitUntil("WeChat order", () -> WeiXinBean.getInstance().getTradeNo() != null
                && ("wx" + WeiXinBean.getInstance().getTradeNo()).equals(WeiXinBean.getInstance().getPrepayid()));
        assertFalse(recharge.isFinishing());
        assertEquals("50.00", text(wallet, R.id.my_wallet_text));

        // transactions, newest first, ten a page; a ride's deal opens its trip
        click(wallet, R.id.transaction_detail_layout);
        TransactionDetailActivity deals = next(wallet, TransactionDetailActivity.class);
        waitUntil("first page", () -> rows(deals, R.id.transaction_detail_list) == 1 + 10);
        assertEquals("骑行消费 -1.00元 2024-05-13 20:28:00", row(deals, R.id.transaction_detail_list, 1));
        pull(deals, R.id.transaction_detail_list, false);
        waitUntil("second page", () -> rows(deals, R.id.transaction_detail_list) == 1 + 15);
        assertEquals("押金 -99.00元 2024-04-30 12:00:00", row(deals, R.id.transaction_detail_list, 15));
        DealDetailsActivity deal = tapRow(deals, R.id.transaction_detail_list, 1, DealDetailsActivity.class);
        assertEquals(View.VISIBLE, deal.findViewById(R.id.deal_details_run_details).getVisibility());
        assertEquals("1.00元", text(deal, R.id.deal_details_money_text));
        Intent[] trip = new Intent[1];
        waitUntil("the ride's details", () -> {
            click(deal, R.id.deal_details_run_details);
            trip[0] = shadowOf(deal).getNextStartedActivity();
            return trip[0].getSerializableExtra("dealDetailsBean") != null;
        });
        assertEquals(TripDetailActivity.class.getName(), trip[0].getComponent().getClassName());
        assertEquals(4, trip[0].getIntExtra("type", 0));

        // deposit refund: confirmed, the success screen names the day; asked again, it is already applied for
        click(wallet, R.id.the_deposit_refund_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm).performClick();
        waitUntil("refund", () -> wallet.isFinishing());
        RefundSuccessActivity refund = next(wallet, RefundSuccessActivity.class);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * 86400000L));
        assertEquals(string(R.string.refund_success_hint, day), text(refund, R.id.refund_success_text));
        MyWalletActivity again = tapRow(account, R.id.lv_account, 0, MyWalletActivity.class);
        waitUntil("no deposit", () -> text(again, R.id.my_wallet_deposit_text).equals("0.00元"));
        click(again, R.id.the_deposit_refund_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_confirm).performClick();
        waitUntil("refusal", () -> hint().equals(string(R.string.in_the_application)));
    }
}
