/*
 * Supplies three device identifiers: a random UUID persisted in the "default" preferences, the
 * trimmed model name, and the system ANDROID_ID.
 */
package com.weltario.extremspeedup.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备信息工具类
 */
public class DeviceUtils {

    /**
     * 设备UUID：首次生成后保存在 default 配置中，之后保持不变
     */
    public static String getUUID() {
        SPUtils spUtils = new SPUtils("default");
        String uuid = spUtils.getString("device_uuid");
        // A blank stored value counts as missing, so clearing app data produces a new UUID.
        if (StringUtils.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            spUtils.put("device_uuid", uuid);
        }
        return uuid;
    }

    /**
     * 设备型号
     */
    public static String getModel() {
        String model = Build.MODEL;
        // A null model is returned as an empty string.
        return model == null ? "" : model.trim();
    }

    /**
     * 设备唯一标识(ANDROID_ID)
     */
    public static String getUniqueDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
