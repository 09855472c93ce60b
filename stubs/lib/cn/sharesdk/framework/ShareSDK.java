// Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK), not the original: a plain stand-in for the share
// service, written from this app's callers. initSDK keeps the application context; getPlatform gives the
// platform of that name (Wechat, WechatMoments, QQ, SinaWeibo), which shares through its own app.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static Context context;

    /** 初始化，保存应用的Context */
    public static void initSDK(Context context) {
        ShareSDK.context = context.getApplicationContext();
    }

    static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("ShareSDK.initSDK(Context) has not been called");
        }
        return context;
    }

    /** 按名称取得分享平台 */
    public static Platform getPlatform(String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat();
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments();
        } else if (QQ.NAME.equals(name)) {
            return new QQ();
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo();
        }
        return null;
    }
}
