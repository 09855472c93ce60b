/*
 * Persists proxy connection logs in the proxy_log table. saveLogs inserts each ProxyLogInfo and
 * writes the new row id back into it. queryLogs returns every row in _id order, and clearLogs
 * deletes all rows.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.entity.ProxyLogInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 代理记录表(proxy_log)
 */
public class LogRepository extends BaseDao<ProxyLogInfo> {

    public LogRepository(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 保存代理记录，返回保存的条数
     */
    public synchronized int saveLogs(ProxyLogInfo... logs) {
        // Counts only inserts that returned a row id; called with no arguments, it returns 0.
        int count = 0;
        for (ProxyLogInfo log : logs) {
            ContentValues values = new ContentValues();
            values.put("host", log.host);
            values.put("ip", log.ip);
            values.put("port", log.port);
            values.put("is_proxy", log.proxy);
            values.put("time", log.timestamp);
            // The id is stored on the caller's object, so afterwards each log carries its _id, or
            // -1 if its insert failed.
            log.rowId = database.insert("proxy_log", null, values);
            if (log.rowId != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * 查询全部代理记录，host不作筛选
     */
    public List<ProxyLogInfo> queryLogs(String host) {
        List<ProxyLogInfo> list = new ArrayList<>();
        Cursor cursor = database.query("proxy_log", new String[]{"_id", "host", "ip", "port", "is_proxy", "time"},
                null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            list.add(new ProxyLogInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)));
        }
        cursor.close();
        return list;
    }

    /**
     * 清空代理记录
     */
    public int clearLogs() {
        return database.delete("proxy_log", null, null);
    }
}
