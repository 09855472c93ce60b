/*
 * Scans input text for characters outside a fixed set of allowed code units.
 */
package com.weltario.extremspeedup.utils;

/**
 * 输入内容工具类
 */
public class ToolUtils {

    /**
     * 是否包含Emoji表情
     */
    public static boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            if (isEmojiCharacter(source.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmojiCharacter(char codePoint) {
        // Allowed are NUL, tab, LF, CR, 0x20–0xD7FF and 0xE000–0xFFFD, and anything else counts.
        // So each surrogate half (0xD800–0xDFFF) matches, and any character above U+FFFF makes
        // containsEmoji true.
        return !((codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD)
                || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)));
    }
}
