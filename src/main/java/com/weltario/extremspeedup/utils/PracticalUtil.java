/*
 * isFastClick throttles clicks with its own timer, separate from NoDoubleClickUtils. deepCopy
 * copies a list through a Java serialization round trip.
 */
package com.weltario.extremspeedup.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * 常用工具
 */
public class PracticalUtil {

    private static final int MIN_CLICK_DELAY_TIME = 1000;
    private static long lastClickTime;

    /**
     * 快速点击判断：距上次有效点击不足1秒时返回true
     */
    public static synchronized boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();
        // Rejected calls leave lastClickTime unchanged, so only an accepted click restarts the
        // one-second window.
        if (curClickTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = curClickTime;
        return false;
    }

    /**
     * 序列化后深度复制List，元素须实现Serializable
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> deepCopy(List<T> src) throws Exception {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        // Writing throws NotSerializableException if the list or any element is not Serializable.
        // The copy shares no objects with src.
        out.writeObject(src);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
        // The object read back is the list that was written at 652, so this cast matches it.
        List<T> dest = (List<T>) in.readObject();
        in.close();
        return dest;
    }
}
