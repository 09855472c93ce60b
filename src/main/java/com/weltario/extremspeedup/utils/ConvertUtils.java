package com.weltario.extremspeedup.utils;

/**
 * 转换工具类
 */
public class ConvertUtils {

    /**
     * 毫秒时长转为整秒数(纯数字字符串)，与 ad 配置 openad_overtime 的单位(秒)一致
     */
    public static String Mymillis2FitTimeSpan(long millis) {
        return String.valueOf(millis / 1000);
    }
}
