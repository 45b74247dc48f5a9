// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): the share menu. show() shares on the set
// platform, or on the one the user picks (set beforehand by the host or a test through choosePlatform; none
// picked: the menu is closed, a cancel), and completes on the main thread; the last share stays readable.
// Not the vendor's code.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
    private static String picked;
    private static OnekeyShare lastShared;

    private String platform;
    private PlatformActionListener callback;
    private String title, titleUrl, text, imagePath, url;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /**
     * Empty here. In ShareSDK this makes authorization use its web page, not the platform app.
     */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * No menu is shown here, unlike ShareSDK, which opens a share menu. The result is posted at
     * once.
     */
    public void show(Context context) {
        final String name;
        synchronized (OnekeyShare.class) {
            name = platform != null ? platform : picked;
            picked = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Platform target = name == null ? null : ShareSDK.getPlatform(name);
                if (target == null) {
                    if (callback != null) {
                        callback.onCancel(null, Platform.ACTION_SHARE);
                    }
                    return;
                }
                synchronized (OnekeyShare.class) {
                    platform = name;
                    lastShared = OnekeyShare.this;
                }
                if (callback != null) {
                    callback.onComplete(target, Platform.ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    /** Stand-in's hook: the platform (its NAME) the user picks in the next share menu that has none set. */
    public static synchronized void choosePlatform(String name) {
        picked = name;
    }

    /** Stand-in's hook: the last completed share, or null. */
    public static synchronized OnekeyShare lastShared() {
        return lastShared;
    }

    /** Stand-in's hook: forgets the last share and the pick. */
    public static synchronized void reset() {
        picked = null;
        lastShared = null;
    }

    /** The platform NAME it was shared on (once completed). */
    public String getPlatform() {
        return platform;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImagePath() {
        return imagePath;
    }
}
