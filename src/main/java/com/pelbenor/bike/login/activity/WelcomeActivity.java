/*
 * Splash screen: init makes the window fullscreen, starts ShareSDK and creates and registers the
 * IWXAPI handle kept in the static api field for other classes. initView then checks the network:
 * with none it shows the network dialog and stays here; otherwise MainActivity starts after a 3000
 * ms delay and this screen finishes.
 */
package com.pelbenor.bike.login.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.WindowManager;

import cn.sharesdk.framework.ShareSDK;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.utils.CommonUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WelcomeActivity extends BaseActivity {

    private Handler handler = new Handler();
    /**
     * Static, so other classes reach the handle through WelcomeActivity.api; it is set only once
     * this screen's init runs.
     */
    public static IWXAPI api;
    private static final String TAG = "---WelcomeActivity---";


    @Override
    protected void init() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
        ShareSDK.initSDK(this);
        //注册到微信
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        api.registerApp("WECHAT_APP_ID");
    }


    @Override
    protected int getContentViewId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void initView() {

        if (!CommonUtils.isNetwork(this)) {
            CommonUtils.networkDialog(this, true);
        } else {
            // The delayed start runs on the main thread after 3 seconds; leaving earlier does not
            // cancel it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                    finish();
                }
            }, 3000);
        }

    }
}
