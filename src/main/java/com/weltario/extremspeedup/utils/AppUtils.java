/*
 * Reads the package name, version name and debuggable flag from the Context's package manager and
 * application info, without changing any state.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * App 信息工具类
 */
public class AppUtils {

    /**
     * 获取包名
     */
    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 获取版本名称，取不到时返回""
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package details. A missing versionName is returned as an
            // empty string, just like a failed lookup.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e.getMessage());
            return "";
        }
    }

    /**
     * 是否为debug包
     */
    public static boolean isAppDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
