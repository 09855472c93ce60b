/*
 * Stores and reads rows of the dynamic_server_failed table as DynamicServerFailedResponse objects.
 * insert maps a response's username, url and createtime into a new row, getAll reads every row
 * back ordered by createtime, and deleteAll empties the table. All three use the database field
 * opened by BaseDao, so they need it opened successfully and not yet closed.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.http.model.DynamicServerFailedResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态服务器失败表
 */
public class DynamicServerFailedDao extends BaseDao<DynamicServerFailedResponse> {

    public DynamicServerFailedDao(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 插入数据
     */
    private synchronized long insertRecord(String username, String url, long createtime) {
        // userid is not written, so rows inserted here leave that column NULL.
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("url", url);
        values.put("createtime", createtime);

        // Returns the new row id, or -1 if SQLite rejects the insert.
        return database.insert("dynamic_server_failed", null, values);
    }

    /**
     * 插入数据
     */
    public long insert(DynamicServerFailedResponse response) {
        return insertRecord(response.getUsername(), response.getUrl(), response.getCreatetime());
    }

    /**
     * 获取所有动态服务器失败记录
     */
    public List<DynamicServerFailedResponse> getAll() {
        List<DynamicServerFailedResponse> list = new ArrayList<>();
        // No selection and ascending createtime order, so all rows come back oldest first.
        Cursor cursor = database.query("dynamic_server_failed", new String[]{"username", "url", "createtime", "userid"}, null, null, null, null, "createtime");

        while(cursor.moveToNext()){
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            long createtime = cursor.getLong(cursor.getColumnIndex("createtime"));
            // userid is in the projection, so getColumnIndex finds it.
            int userid = cursor.getInt(cursor.getColumnIndex("userid"));
            list.add(new DynamicServerFailedResponse(username, url, createtime, userid));
        }

        cursor.close();
        return list;
    }

    /**
     * 删除数据
     */
    public void deleteAll() {
        // A null where clause deletes every row in the table.
        this.database.delete("dynamic_server_failed", null, null);
    }
}
