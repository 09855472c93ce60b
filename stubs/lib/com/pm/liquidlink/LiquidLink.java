// Stand-in for the LiquidLink attribution SDK (com.pm.liquidlink), not the original: a plain stand-in with
// readable names, written from this app's callers. Wake-up data is the data (URI) of the Intent that opened
// the app; install data is the data of the first launch after install (kept in SharedPreferences once
// init(Context) was called, otherwise the current launch's); the URI's "channel" query parameter is the
// channel. reportRegister logs the registration with the install data.
package com.pm.liquidlink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.pm.liquidlink.model.AppData;

public class LiquidLink {

    private static final String TAG = "LiquidLink";
    private static final String KEY_INSTALL_DATA = "install_data";

    private static SharedPreferences prefs;
    private static Uri launchData;

    /** 安装来源数据的回调 */
    public interface InstallListener {
        void onInstall(AppData appData);
    }

    /** 唤醒数据的回调 */
    public interface WakeUpListener {
        void onWakeUp(AppData appData);
    }

    /** 初始化，安装数据保存在本地 */
    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("liquidlink", Context.MODE_PRIVATE);
    }

    /** 取得打开应用的Intent所带的唤醒数据，没有数据则不回调 */
    public static void getWakeUp(Intent intent, WakeUpListener listener) {
        launchData = intent == null ? null : intent.getData();
        if (launchData != null) {
            listener.onWakeUp(new AppData(launchData));
        }
    }

    /** 取得安装后首次打开时的数据，没有则回调null */
    public static void getInstall(InstallListener listener) {
        listener.onInstall(installData());
    }

    /** 上报注册 */
    public static void reportRegister() {
        Log.d(TAG, "reportRegister : installData = " + installData());
    }

    private static AppData installData() {
        String data = launchData == null ? "" : launchData.toString();
        if (prefs != null) {
            if (!prefs.contains(KEY_INSTALL_DATA)) {
                prefs.edit().putString(KEY_INSTALL_DATA, data).apply();
            }
            data = prefs.getString(KEY_INSTALL_DATA, "");
        }
        return data.isEmpty() ? null : new AppData(Uri.parse(data));
    }
}
