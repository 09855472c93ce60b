/*
 * Reads a text file from the app's assets into one string and turns JSON text into an object with
 * a new Gson. StaticStateUtils chains the two to load country.json.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读取assets中的JSON文件并解析
 */
public class LocalJsonResolutionUtils {

    /**
     * 读取assets文件内容
     */
    public static String getJson(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // The asset is decoded as UTF-8 whatever the device locale is.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators. JSON stays valid this way, since line
                // breaks between tokens carry no meaning.
                builder.append(line);
            }
        } catch (IOException e) {
            // On a missing asset or a read error, the method returns whatever was read so far,
            // often "", rather than throwing.
            LogUtils.e(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.e(e.getMessage());
                }
            }
        }
        return builder.toString();
    }

    /**
     * JSON 转对象
     */
    public static <T> T JsonToObject(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
