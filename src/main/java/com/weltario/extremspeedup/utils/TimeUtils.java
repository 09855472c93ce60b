/*
 * Formats Unix timestamps given in seconds.
 */
package com.weltario.extremspeedup.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtils {

    /**
     * Unix时间戳(秒)按 pattern 格式化
     */
    public static String unixTimeStampFormat(long unixTimeStamp, String pattern) {
        // Seconds times 1000 give the milliseconds Date expects; the result uses the default time
        // zone and locale, with a new formatter on each call.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(unixTimeStamp * 1000L));
    }
}
