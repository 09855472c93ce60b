/*
 * Null-and-empty checks plus small int and byte conversions, all static and with no shared state.
 */
package com.weltario.extremspeedup.utils;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

/**
 * 字符串与空值判断工具类
 */
public class StringUtils {

    /**
     * 判断对象是否为空：null、空白字符串、空集合、空Map、空数组
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // trim drops every char at or below U+0020, so a string of spaces and tabs counts as
            // blank while a lone ideographic space (U+3000) does not.
            return obj.toString().trim().length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object, such as an Integer 0, counts as not blank.
        return false;
    }

    /**
     * 判断字符串是否为null或长度为0
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * int 转字符串
     */
    public static String toStringFromStringBuffer(int value) {
        return new StringBuffer().append(value).toString();
    }

    /**
     * byte数组按UTF-8转字符串
     */
    public static String byte2String(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Null gives an empty string rather than failing, and invalid UTF-8 sequences become
        // replacement characters instead of throwing.
        return new String(bytes, Charset.forName("UTF-8"));
    }
}
