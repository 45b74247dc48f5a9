// Stand-in for ShareSDK's Platform (cn.sharesdk.framework): one sign-in/share platform. showUser completes (on the
// main thread) with the account the host or a test signed in through ShareSDK.signIn, and errors when there is
// none. Not the vendor's code.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final int id;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /** 1 QQ, 2 QZone, 3 Wechat, 4 WechatMoments, 5 SinaWeibo. */
    public int getId() {
        return id;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** Whether the app holds an account for this platform (from an earlier showUser). */
    public boolean isAuthValid() {
        return db.getUserId() != null;
    }

    public void removeAccount(boolean removeCookie) {
        db.set(null, null);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** account null: the user signed in on the platform. */
    public void showUser(String account) {
        // Ignores the argument and opens nothing. ShareSDK authorizes through the platform; this
        // stub answers with the account from ShareSDK.signIn.
        final PlatformActionListener to = listener;
        if (to == null) {
            return;
        }
        final String[] signedIn = ShareSDK.account(name);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null) {
                    to.onError(Platform.this, ACTION_USER_INFOR, new IllegalStateException("no account signed in on " + name));
                    return;
                }
                db.set(signedIn[0], signedIn[1]);
                HashMap<String, Object> user = new HashMap<>();
                user.put("userId", signedIn[0]);
                user.put("icon", signedIn[1]);
                to.onComplete(Platform.this, ACTION_USER_INFOR, user);
            }
        });
    }
}
