/*
 * Thin wrappers over android.util.Log. The one-argument methods log under the fixed TAG.
 */
package com.weltario.extremspeedup.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    private static final String TAG = "extremspeedup";

    public static void i(String msg) {
        // String.valueOf turns a null message, such as a null getMessage() from a caught
        // exception, into the text "null".
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
