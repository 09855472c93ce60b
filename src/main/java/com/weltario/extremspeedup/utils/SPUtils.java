/*
 * Each instance opens one named private SharedPreferences file through the application context.
 * The typed put methods commit with apply, and the typed getters fall back to defaults. Instances
 * created with the same name read and write the same store.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltario.extremspeedup.App;

/**
 * SharedPreferences 工具类，一个实例对应一个文件
 */
public class SPUtils {

    private SharedPreferences sp;

    public SPUtils(String spName) {
        sp = App.getContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    /**
     * 写入String
     */
    public void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call sees the new value.
        sp.edit().putString(key, value).apply();
    }

    /**
     * 写入int
     */
    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * 写入long
     */
    public void put(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    /**
     * 写入boolean
     */
    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * 读取String，默认""
     */
    public String getString(String key) {
        // A key must be read with the type it was written with; otherwise SharedPreferences throws
        // ClassCastException.
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    /**
     * 读取int，默认-1
     */
    public int getInt(String key) {
        // The one-argument form defaults to -1. Callers that need another fallback use the
        // two-argument form.
        return getInt(key, -1);
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    /**
     * 读取boolean，默认false
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    /**
     * 清空文件内所有数据
     */
    public void clear() {
        // Removes every key in this named file only.
        sp.edit().clear().apply();
    }
}
