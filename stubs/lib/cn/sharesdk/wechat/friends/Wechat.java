// Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends), not the original: a plain stand-in written
// from this app's callers. Shares through the app com.tencent.mm.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
        super("com.tencent.mm");
    }
}
