/*
 * Reports the state of the active network through the ConnectivityManager of the application
 * context. getNetworkType supplies the "nte" value that StaticStateUtils puts into the user
 * request headers.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weltario.extremspeedup.App;

/**
 * 网络状态工具类
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * 网络是否已连接
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 网络类型：wifi、移动网络子类型(如 LTE)、none
     */
    public static String getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        // Connection is checked before type, so a known but disconnected network still gives
        // "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // For mobile data, the radio subtype name such as "LTE" is returned, or "mobile" when
            // the subtype has no name.
            return StringUtils.isBlank(info.getSubtypeName()) ? "mobile" : info.getSubtypeName();
        }
        // Other transports return the platform's own type name.
        return info.getTypeName();
    }
}
