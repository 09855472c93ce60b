/*
 * Keeps one app-wide instance holding the application context and the last Toast, so each
 * showToast cancels the one before it.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 管理：单例，新的Toast替换正在显示的Toast
 */
public class ToastManager {

    private static ToastManager instance;
    private Context context;
    private Toast toast;

    private ToastManager(Context context) {
        // Storing the application context keeps the long-lived singleton from holding on to an
        // Activity passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized ToastManager getInstance(Context context) {
        if (instance == null) {
            instance = new ToastManager(context);
        }
        return instance;
    }

    /**
     * 显示Toast，duration 为 Toast.LENGTH_SHORT / Toast.LENGTH_LONG
     */
    public void showToast(String text, int duration) {
        // Cancelling first makes the new text show at once instead of queuing behind the old one.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
