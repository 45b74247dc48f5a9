// Stand-in for ShareSDK's ShareSDK (cn.sharesdk.framework): hands out the platforms, and holds the accounts
// signed in on them - set by the host or a test through signIn (the platforms' own apps don't exist here).
// Not the vendor's code.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();
    private static final Map<String, String[]> accounts = new HashMap<>();

    private ShareSDK() {
    }

    /**
     * Empty in this stub. ShareSDK's initSDK sets up the SDK before platforms are used.
     */
    public static void initSDK(Context context) {
    }

    /** The platform of that NAME (one instance per name), or null for an unknown name. */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else if (QZone.NAME.equals(name)) {
                platform = new QZone();
            } else if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (WechatMoments.NAME.equals(name)) {
                platform = new WechatMoments();
            } else if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo();
            } else {
                return null;
            }
            platforms.put(name, platform);
        }
        return platform;
    }

    /** Stand-in's hook: the user is signed in on that platform with this user id and avatar URL. */
    public static synchronized void signIn(String platformName, String userId, String userIcon) {
        accounts.put(platformName, new String[]{userId, userIcon});
    }

    /** Stand-in's hook: no account is signed in anywhere and the app holds none. */
    public static synchronized void signOutAll() {
        accounts.clear();
        for (Platform platform : platforms.values()) {
            platform.removeAccount(true);
        }
    }

    static synchronized String[] account(String platformName) {
        return accounts.get(platformName);
    }
}
