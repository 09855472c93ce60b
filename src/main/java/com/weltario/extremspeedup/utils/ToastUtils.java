/*
 * Every public show method ends in show, which cancels the Toast kept in sToast and makes a new
 * one, so only the latest text is visible. The plain variants run on the calling thread, which
 * needs a Looper for Toast.makeText. The Safe variants post to the main thread and pass their text
 * through without formatting. Resource ids resolve through App.getContext().
 */
package com.weltario.extremspeedup.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.weltario.extremspeedup.App;

/**
 * Toast 工具类：同一时间只显示一个Toast，Safe 方法可在任意线程调用
 */
public class ToastUtils {

    private static Toast sToast;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * 显示长Toast，args 不为空时按格式化字符串处理
     */
    public static void showLongToast(String text, Object... args) {
        show(format(text, args), Toast.LENGTH_LONG, false);
    }

    public static void showLongToast(int resId, Object... args) {
        show(format(App.getContext().getString(resId), args), Toast.LENGTH_LONG, false);
    }

    /**
     * 显示短Toast
     */
    public static void showShortToast(String text, Object... args) {
        show(format(text, args), Toast.LENGTH_SHORT, false);
    }

    public static void showShortToast(int resId, Object... args) {
        show(format(App.getContext().getString(resId), args), Toast.LENGTH_SHORT, false);
    }

    /**
     * 在主线程显示长Toast
     */
    public static void showLongToastSafe(final String text) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                show(text, Toast.LENGTH_LONG, false);
            }
        });
    }

    public static void showLongToastSafe(int resId) {
        showLongToastSafe(App.getContext().getString(resId));
    }

    /**
     * 在主线程居中显示长Toast
     */
    public static void showCenterLongToastSafe(final String text) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                show(text, Toast.LENGTH_LONG, true);
            }
        });
    }

    /**
     * 取消当前显示的Toast
     */
    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
            // Clearing the field keeps a later cancelToast from cancelling the same Toast again.
            sToast = null;
        }
    }

    private static String format(String text, Object... args) {
        // Formatting only when args are given means a lone text with a percent sign, such as
        // "50%", is not parsed as a pattern and cannot throw.
        if (text != null && args != null && args.length > 0) {
            return String.format(text, args);
        }
        return text;
    }

    private static void show(String text, int duration, boolean center) {
        cancelToast();
        sToast = Toast.makeText(App.getContext(), text, duration);
        if (center) {
            sToast.setGravity(Gravity.CENTER, 0, 0);
        }
        sToast.show();
    }
}
