/*
 * Base for the table classes: the constructor opens a writable database through the helper into a
 * shared field that subclasses query, and close releases it. Unless a subclass overrides them,
 * insert returns -1 and the updates return 0 without writing.
 */
package com.weltario.extremspeedup.config;

import android.database.sqlite.SQLiteDatabase;

import com.weltario.extremspeedup.utils.LogUtils;

public abstract class BaseDao<T> {
    protected SQLiteDatabase database;

    public BaseDao(DatabaseHelper helper) {
        // If opening fails, the error is only logged and database stays null.
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            LogUtils.i(e.getMessage());
        }
    }

    /**
     * 插入数据，返回新行的id；默认不存储任何内容，返回-1
     */
    public long insert(T model) {
        return -1;
    }

    /**
     * 按国家更新数据，返回更新的行数；默认不更新
     */
    public int updateCountry(T model) {
        return 0;
    }

    /**
     * 按区域更新数据，返回更新的行数；默认不更新
     */
    public int updateRegion(T model) {
        return 0;
    }

    /**
     * 关闭资源
     */
    public void close() {
        if (database != null) {
            database.close();
            // Clearing the field makes a second close call do nothing.
            database = null;
        }
    }
}
