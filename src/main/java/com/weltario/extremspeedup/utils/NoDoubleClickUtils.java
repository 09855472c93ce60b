/*
 * Keeps one process-wide timer that rejects calls arriving within 1000 ms of the last accepted
 * call, shared by every caller.
 */
package com.weltario.extremspeedup.utils;

/**
 * 防止重复点击
 */
public class NoDoubleClickUtils {

    private static final int SPACE_TIME = 1000;
    private static long lastClickTime;

    /**
     * 距上次点击不足1秒时返回true
     */
    public static synchronized boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        boolean isDoubleClick = currentTime - lastClickTime < SPACE_TIME;
        // Only an accepted call moves the timer, so taps at 0, 600 and 1200 ms give false, true,
        // false.
        if (!isDoubleClick) {
            lastClickTime = currentTime;
        }
        return isDoubleClick;
    }
}
