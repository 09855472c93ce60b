/*
 * Converts screen and pixel sizes to density-independent pixels using the display density.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具类
 */
public class ScreenUtils {

    /**
     * 屏幕宽度(dp)
     */
    public static int getScreenWidthDP(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Truncates the result: 1080 px at density 2.75 is 392.7, returned as 392.
        return (int) (dm.widthPixels / dm.density);
    }

    /**
     * 屏幕高度(dp)
     */
    public static int getScreenHeightDP(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }

    /**
     * px 转 dp
     */
    public static int px2dip(Context context, int pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds the result: 50 px at density 3 is 16.67, returned as
        // 17.
        return (int) (pxValue / scale + 0.5f);
    }
}
