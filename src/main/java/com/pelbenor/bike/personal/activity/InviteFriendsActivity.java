/*
 * Lets the user edit an invite code and share an invitation to QQ, QZone, WeChat, WeChat Moments
 * or Sina Weibo through ShareSDK's OnekeyShare. Each share button records a shareType and calls
 * showShare. showShare captures the screen below the status bar and title area, saves it with
 * CommonUtils, and shows the share UI with one shared listener. When the listener reports
 * completion, addIntegral sends shareType to the server; the code button sends the edited text
 * through updateInviteCode and closes the screen when the server answers "1". Both requests read
 * the token from the "save_name" preferences.
 */
package com.pelbenor.bike.personal.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class InviteFriendsActivity extends BaseActivity {
    private static final String TAG = "InviteFriendsActivity";

    // 邀请码
    private String code;

    /**
     * Prefilled with the intent's inviteCode; its text is read only when the update button is
     * pressed.
     */
    private EditText inviteCodeEt;

    /**
     * Taken from the "inviteCode" extra; it is null when the extra is absent, and the field then
     * shows empty.
     */
    private String inviteCode;

    private SharedPreferences sp;

    // 分享后获取积分 1 微信 2 QQ/QQ空间 3 微博
    private String shareType;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_invite_friends;
    }

    @Override
    protected void init() {
        inviteCode = getIntent().getStringExtra("inviteCode");

        sp = getSharedPreferences("save_name", MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        inviteCodeEt = (EditText) findViewById(R.id.invite_code_edit);
        findViewById(R.id.update_invite_code_btn).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);

        // Runs after init, so the extra has already been read.
        inviteCodeEt.setText(inviteCode);

        findViewById(R.id.invite_friends_share_qq).setOnClickListener(this);
        findViewById(R.id.invite_friends_share_qzone).setOnClickListener(this);
        findViewById(R.id.invite_friends_share_we_chat).setOnClickListener(this);
        findViewById(R.id.invite_friends_share_we_chat_moments).setOnClickListener(this);
        findViewById(R.id.invite_friends_share_sina_microblog).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.update_invite_code_btn:
                // Stored in the field because updateInviteCode reads it from there; an empty entry
                // sends nothing.
                code = inviteCodeEt.getText().toString();
                if (!TextUtils.isEmpty(code)) {
                    updateInviteCode();
                }
                break;
            case R.id.invite_friends_share_qq:
                // shareType has to be set before showShare, because the listener's onComplete
                // later calls addIntegral, which reads this field. QQ and QZone share the value
                // "2".
                shareType = "2";
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                showShare(qq.getName());
                break;
            case R.id.invite_friends_share_qzone:
                shareType = "2";
                Platform qZone = ShareSDK.getPlatform(QZone.NAME);
                showShare(qZone.getName());
                break;
            case R.id.invite_friends_share_we_chat:
                // Both WeChat targets report "1".
                shareType = "1";
                Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
                showShare(weChat.getName());
                break;
            case R.id.invite_friends_share_we_chat_moments:
                shareType = "1";
                Platform weChatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                showShare(weChatMoments.getName());
                break;
            case R.id.invite_friends_share_sina_microblog:
                // Weibo reports "3".
                shareType = "3";
                Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                showShare(sinaWeibo.getName());
                break;
            default:
                break;
        }
    }

    /**
     * One listener serves every share button. Only onComplete contacts the server, so an error or
     * a cancel earns nothing.
     */
    private PlatformActionListener listener = new PlatformActionListener() {

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            // 分享请求成功后执行的代码
            Toast.makeText(InviteFriendsActivity.this, getResources().getString(R.string.share_success), Toast.LENGTH_SHORT).show();
            // Sends whichever shareType the most recent button press stored.
            addIntegral();
        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            // 分享请求失败后执行的代码
            Toast.makeText(InviteFriendsActivity.this, getResources().getString(R.string.share_fail), Toast.LENGTH_SHORT).show();
            Log.i(TAG, "=====share-error====" + t.getMessage());
        }

        @Override
        public void onCancel(Platform platform, int action) {
            // 请求被取消后执行的代码
            Toast.makeText(InviteFriendsActivity.this, getResources().getString(R.string.share_cancel), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * platform is the ShareSDK name of the chosen target; when a name is given, setPlatform aims
     * the share at that platform directly.
     */
    private void showShare(String platform) {
        final OnekeyShare oks = new OnekeyShare();

        if (platform != null) {
            oks.setPlatform(platform);
        }

        oks.setCallback(listener);
        oks.disableSSOWhenAuthorize();

        oks.setTitle(getResources().getString(R.string.invite_share_title));
        oks.setTitleUrl("http://www.rental.example/"); // 标题的超链接
        oks.setText(getResources().getString(R.string.invite_share_content));

        // The screenshot from myShot is saved first and the returned value is used as the image
        // path, so the shared image shows the screen as it was when the button was tapped.
        oks.setImagePath(CommonUtils.saveImageToGallery(this, myShot()));
        oks.setUrl("http://www.rental.example/");
        oks.show(this);
    }

    /**
     * 分享后增加积分
     */
    private void addIntegral() {
        RequestDialog.show(this);

        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "20017");
        map.put("token", sp.getString("token", "null"));
        // Carries the platform group set in onClick: 1 for WeChat, 2 for QQ/QZone, 3 for Weibo.
        map.put("type", shareType);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.rental.example:8088/bike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        retrofit.create(PersonalService.class).requestShareIntegral(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(InviteFriendsActivity.this);
                // A missing body is routed to onFailure so the error is reported through
                // CommonUtils.serviceError.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject object = response.body();
                try {
                    int code = object.getInt("code");
                    // On 200 only a log line is written; the screen does not change.
                    if (code == 200) {
                        Log.i(TAG, "========请求成功");
                    } else {
                        CommonUtils.onFailure(InviteFriendsActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(InviteFriendsActivity.this);
                CommonUtils.serviceError(InviteFriendsActivity.this, t);
            }
        });
    }

    /**
     * 用code修改 邀请码
     */
    private void updateInviteCode() {
        RequestDialog.show(this);

        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "20002");
        map.put("token", sp.getString("token", "null"));
        // This is the field set in onClick, which is never empty here because onClick skips the
        // call for empty text.
        map.put("inviteCode", code);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.rental.example:8088/bike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        retrofit.create(PersonalService.class).updateInviteCode(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(InviteFriendsActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + response.body().toString());
                JSONObject retJson = response.body();
                try {
                    // This local code is the server status; inside the callback it shadows the
                    // invite-code field.
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        String result = retJson.getString("data");
                        // "data" is read as a string. Only "1" closes the screen; any other value
                        // just logs and leaves the user on the page.
                        if ("1".equals(result)) {
                            InviteFriendsActivity.this.finish();
                        } else {
                            Log.i(TAG, "---->修改失败！！！！");
                        }
                    } else {
                        CommonUtils.onFailure(InviteFriendsActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(InviteFriendsActivity.this);
                CommonUtils.serviceError(InviteFriendsActivity.this, t);
            }
        });
    }

    // 截取当前屏幕，去掉状态栏和标题栏部分
    private Bitmap myShot() {
        // The decor view covers the whole window, so its drawing cache includes the status bar and
        // title area that are cropped off below.
        View view = getWindow().getDecorView();
        view.buildDrawingCache();
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        // The top of the visible display frame is taken as the status-bar height.
        int statusBarHeights = rect.top;
        Display display = getWindowManager().getDefaultDisplay();
        // 获取屏幕宽和高
        int widths = display.getWidth();
        int heights = display.getHeight();
        view.setDrawingCacheEnabled(true);

        // Crops from statusBarHeights plus 55dp downward, across the full display width. Example:
        // with a 75px status bar on a 1080x1920 screen at density 3, the crop starts at y = 75 +
        // 165 = 240 and is 1920 - 75 - 165 = 1680 pixels high.
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeights + dip2px(55), widths,
                heights - statusBarHeights - dip2px(55));
        // Releases the drawing cache once the crop has been taken.
        view.destroyDrawingCache();
        return bmp;
    }

    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 55dp at density 1.5 gives 82.5
        // + 0.5, truncated to 83 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
