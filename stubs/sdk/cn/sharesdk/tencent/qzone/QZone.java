// Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone); not the vendor's code.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";

    public QZone() {
        super(NAME, 2);
    }
}
