/*
 * Finds the platform's status_bar_height dimension by name and returns it in pixels, or 0 when the
 * resource id lookup fails.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;

/**
 * 状态栏工具类
 */
public class BarUtils {

    /**
     * 获取状态栏高度(px)
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
