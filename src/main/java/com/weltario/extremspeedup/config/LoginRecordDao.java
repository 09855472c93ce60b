/*
 * Keeps saved login accounts in the login_record table, one row per user id. toValues writes the
 * five fields by column name, and readRecord reads them back by position in COLUMNS order. update
 * and queryById match on the user id. queryAll returns rows sorted by logintime descending.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.http.model.LoginRecordResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录记录表(login_record)，每个用户id一行
 */
public class LoginRecordDao extends BaseDao<LoginRecordResponse> {

    /**
     * Order matters: readRecord reads index 0 as id, 1 as createdtime, 2 as username, 3 as
     * password and 4 as logintime, so reordering this array would misassign fields.
     */
    private static final String[] COLUMNS = new String[]{"id", "createdtime", "username", "password", "logintime"};

    public LoginRecordDao(DatabaseHelper helper) {
        super(helper);
    }

    private ContentValues toValues(LoginRecordResponse record) {
        ContentValues values = new ContentValues();
        values.put("id", record.getId());
        values.put("createdtime", record.getCreated_at());
        values.put("username", record.getUsername());
        values.put("password", record.getPassword());
        values.put("logintime", record.getLogin_time());
        return values;
    }

    private LoginRecordResponse readRecord(Cursor cursor) {
        return new LoginRecordResponse(cursor.getInt(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
    }

    /**
     * 插入登录记录
     */
    @Override
    public synchronized long insert(LoginRecordResponse record) {
        return database.insert("login_record", null, toValues(record));
    }

    /**
     * 按用户id更新登录记录
     */
    public synchronized int update(LoginRecordResponse record) {
        // Returns the number of rows whose id matched; 0 means no row has that id yet.
        return database.update("login_record", toValues(record), "id=?", new String[]{String.valueOf(record.getId())});
    }

    /**
     * 按用户id查询，没有时返回null
     */
    public LoginRecordResponse queryById(String id) {
        LoginRecordResponse record = null;
        Cursor cursor = database.query("login_record", COLUMNS, "id=?", new String[]{id}, null, null, null);
        // Only the first matching row is read; with no match, record stays null.
        if (cursor.moveToFirst()) {
            record = readRecord(cursor);
        }
        cursor.close();
        return record;
    }

    /**
     * 查询所有登录记录，最近登录的在前
     */
    public List<LoginRecordResponse> queryAll() {
        List<LoginRecordResponse> list = new ArrayList<>();
        Cursor cursor = database.query("login_record", COLUMNS, null, null, null, null, "logintime desc");
        while (cursor.moveToNext()) {
            list.add(readRecord(cursor));
        }
        cursor.close();
        return list;
    }
}
