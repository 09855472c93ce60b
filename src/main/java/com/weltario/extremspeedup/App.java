/*
 * Application entry that keeps a static reference to itself, initializes the sharing and
 * LiquidLink SDKs, turns on Stetho only in debuggable builds, and reads the domestic-mode flag
 * from stored config.
 */
package com.weltario.extremspeedup;

import android.app.Application;

import com.facebook.stetho.Stetho;
import com.pm.liquidlink.LiquidLink;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.SPUtils;

import cn.sharesdk.framework.ShareSDK;

/**
 * 应用入口
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ShareSDK.initSDK(this);
        LiquidLink.init(this);
        if (AppUtils.isAppDebug(this)) {
            Stetho.initializeWithDefaults(this);
        }
    }

    /**
     * 获取全局Application(Context)
     */
    public static App getContext() {
        return instance;
    }

    /**
     * 是否国内模式(d2o)，取自路由接口保存的 config is_domestic
     */
    public static boolean isDomesticMode() {
        // A new SPUtils is built on each call; with no saved is_domestic value, the default true
        // applies and domestic mode is assumed.
        return new SPUtils("config").getBoolean("is_domestic", true);
    }
}
