package com.pelbenor.bike.personal;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.personal.activity.AccountActivity;
import com.pelbenor.bike.personal.activity.CreditScoreActivity;
import com.pelbenor.bike.personal.activity.InviteFriendsActivity;
import com.pelbenor.bike.personal.activity.MyRewardsActivity;
import com.pelbenor.bike.personal.activity.MyWalletActivity;
import com.pelbenor.bike.personal.activity.PersonalInformationActivity;
import com.pelbenor.bike.personal.activity.SettingActivity;
import com.pelbenor.bike.personal.activity.TripListActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the personal centre shows the user and opens each of its rows. */
public class AccountTest extends PersonalScreens {

    @Test
    public void showsTheUserAndOpensEachRow() {
        loginAs(USER);
        prefs().edit().putString("nickName", "骑行者")
                .putString("image_url", "http://djbike-app-image.oss-cn-beijing.aliyuncs.com/avatar-wx.png").apply();
        AccountActivity account = openAccount();
        assertEquals("骑行者", text(account, R.id.account_nick_name));
        assertEquals(USER, text(account, R.id.account_phone));
        assertEquals("余额：50.00元", text(account, R.id.account_money_text));
        assertEquals("信用积分：650", text(account, R.id.account_credit_text));
        // the avatar is the seeded 96 x 96 picture
        ImageView head = (ImageView) account.findViewById(R.id.account_head_image);
        waitUntil("avatar", () -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 96);
        // registration complete in 20008: kept for the wallet's recharge
        assertEquals("1", prefs().getString("sp_is_complete_info", null));

        Class<?>[] screens = {MyWalletActivity.class, TripListActivity.class, CreditScoreActivity.class,
                MyRewardsActivity.class, InviteFriendsActivity.class, PersonalInformationActivity.class, SettingActivity.class};
        assertEquals(screens.length, rows(account, R.id.lv_account));
        for (int i = 0; i < screens.length; i++) {
            ((android.widget.ListView) account.findViewById(R.id.lv_account)).performItemClick(null, i, i);
            Intent intent = shadowOf(account).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (i == 0) {
                assertEquals("50.00", intent.getStringExtra("money"));
            } else if (i == 4) {
                assertEquals("INV10001", intent.getStringExtra("inviteCode"));
            }
        }
        assertEquals("我的钱包", row(account, R.id.lv_account, 0));
    }

    @Test
    public void anUnfinishedRegistrationCannotRecharge() {
        MyWalletActivity wallet = tapRow(openAccount(UNCERTIFIED), R.id.lv_account, 0, MyWalletActivity.class);
        assertEquals(null, prefs().getString("sp_is_complete_info", null));
        click(wallet, R.id.recharge_btn);
        assertEquals(string(R.string.complete_personal_information), hint());
        assertEquals(null, shadowOf(wallet).getNextStartedActivity());
    }
}
