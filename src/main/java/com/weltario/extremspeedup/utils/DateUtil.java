/*
 * Formats the current time or a millisecond timestamp with fixed patterns. Each call creates a
 * fresh SimpleDateFormat in the default locale and time zone, so nothing is shared between
 * threads.
 */
package com.weltario.extremspeedup.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类，时间参数均为毫秒
 */
public class DateUtil {

    /**
     * 当前日期，yyyyMMdd(可按数字比较天数)
     */
    public static String getCurrentDate() {
        // Zero-padded year, month and day digits make numeric order match calendar order.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    /**
     * 当前时间，yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * 毫秒转日期字符串，type：2 = yyyy-MM-dd，10 = yyyy-MM-dd HH:mm，其余(0、3) = yyyy-MM-dd HH:mm:ss
     */
    public static String getDateToString(long milliseconds, int type) {
        String pattern;
        // Any type other than 2 or 10, including negative values, falls through to the full
        // pattern with seconds.
        switch (type) {
            case 2:
                pattern = "yyyy-MM-dd";
                break;
            case 10:
                pattern = "yyyy-MM-dd HH:mm";
                break;
            default:
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
        }
        // An input of 0 formats as the epoch as seen in the device's time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * 毫秒转 yyyy-MM-dd HH:mm
     */
    public static String format(long milliseconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(milliseconds));
    }
}
