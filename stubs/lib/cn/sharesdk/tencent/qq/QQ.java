// Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq), not the original: a plain stand-in written
// from this app's callers. Shares through the app com.tencent.mobileqq.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    public QQ() {
        super("com.tencent.mobileqq");
    }
}
