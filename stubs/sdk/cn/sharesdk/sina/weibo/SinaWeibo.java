// Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo); not the vendor's code.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo() {
        super(NAME, 5);
    }
}
