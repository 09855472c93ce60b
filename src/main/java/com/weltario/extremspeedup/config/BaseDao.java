package com.weltario.extremspeedup.config;

import android.database.sqlite.SQLiteDatabase;

import com.weltario.extremspeedup.utils.LogUtils;

public abstract class BaseDao<T> {
    protected SQLiteDatabase database;

    public BaseDao(DatabaseHelper helper) {
        try {
            // On failure database stays null; only the message is logged.
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            LogUtils.i(e.getMessage());
        }
    }

    /**
     * 关闭资源
     */
    public void close() {
        if (database != null) {
            database.close();
            // A second close() is then a no-op.
            database = null;
        }
    }
}
