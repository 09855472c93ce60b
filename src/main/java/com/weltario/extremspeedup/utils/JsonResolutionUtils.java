/*
 * Stores objects as Gson JSON text in an SPUtils file and reads them back, treating blank stored
 * text as absent. One shared Gson instance serves both directions.
 */
package com.weltario.extremspeedup.utils;

import com.google.gson.Gson;

/**
 * 对象与JSON缓存(SharedPreferences)互转
 */
public class JsonResolutionUtils {

    private static Gson gson = new Gson();

    /**
     * 对象转JSON后存入缓存
     */
    public static void objectToJsonCache(Object object, Class<?> clazz, SPUtils spUtils, String key) {
        // clazz fixes the type Gson serializes as, so fields declared only in a subclass of clazz
        // are left out.
        spUtils.put(key, gson.toJson(object, clazz));
    }

    /**
     * 从缓存读取JSON转为对象，无缓存时返回null
     */
    public static <T> T jsonCacheToObject(Class<T> clazz, SPUtils spUtils, String key) {
        String json = spUtils.getString(key);
        // A missing key reads as "" from SPUtils, so it also returns null here.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return gson.fromJson(json, clazz);
    }
}
