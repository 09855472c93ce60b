// Stand-in for ShareSDK's WechatMoments platform (cn.sharesdk.wechat.moments), not the original: a plain stand-in written
// from this app's callers. Shares through the app com.tencent.mm.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    public WechatMoments() {
        super("com.tencent.mm");
    }
}
