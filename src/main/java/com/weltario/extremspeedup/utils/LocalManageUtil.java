/*
 * Builds a Context whose resources use the JVM default locale and keeps every other configuration
 * value unchanged. The caller must use the returned Context; the one passed in is not altered.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 应用语言：按系统语言设置界面语言
 */
public class LocalManageUtil {

    public LocalManageUtil(Context context) {
    }

    /**
     * 返回使用系统语言配置的Context
     */
    public Context setLocal(Context context) {
        Locale locale = Locale.getDefault();
        // Works on a copy, so only the locale differs and the original Configuration object is not
        // modified.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
