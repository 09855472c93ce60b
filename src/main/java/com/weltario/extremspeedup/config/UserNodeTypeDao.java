/*
 * Stores the user's node type validity (name, level, status, expiry, use count, node type id) in
 * server_vaild_period. Writes go through save, which replaces any existing row it conflicts with
 * on a unique key. save runs either alone or batched by insertAll inside one transaction.
 * updateExpiredAt later patches only the expiry of rows for a given node type id. Reads rebuild
 * beans through readBean, either all rows sorted by level or the first row of one level.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltario.extremspeedup.http.model.SigninResponseV2;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户服务器类型到期时间表(server_vaild_period)，每个等级(level)一行
 */
public class UserNodeTypeDao extends BaseDao<SigninResponseV2.UserNodeTypesBean> {

    private static final String[] COLUMNS = new String[]{"_id", "name", "level", "status", "expired_at", "used_count", "node_type_id"};

    public UserNodeTypeDao(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 保存：同一等级的旧记录被替换
     */
    public synchronized long save(SigninResponseV2.UserNodeTypesBean bean) {
        ContentValues values = new ContentValues();
        values.put("_id", bean.getId());
        values.put("name", bean.getName());
        values.put("level", bean.getLevel());
        values.put("status", bean.getStatus());
        values.put("expired_at", bean.getExpired_at());
        values.put("used_count", bean.getUsed_count());
        values.put("node_type_id", bean.getNode_type_id());
        // With CONFLICT_REPLACE, if _id or another unique column clashes with an existing row,
        // that row is deleted and the new one inserted; the return is the row id, or -1 on
        // failure.
        return database.insertWithOnConflict("server_vaild_period", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 批量保存
     */
    public synchronized void insertAll(List<? extends SigninResponseV2.UserNodeTypesBean> list) {
        // save synchronizes on the same object, so calling it here simply re-enters the lock held
        // by insertAll. The transaction makes the batch commit as a whole, or roll back if an
        // exception escapes.
        database.beginTransaction();
        try {
            for (SigninResponseV2.UserNodeTypesBean bean : list) {
                save(bean);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 按服务器类型id更新到期时间
     */
    public synchronized int updateExpiredAt(long expired_at, String node_type_id) {
        // Matches node_type_id, not _id or level, so every row with that type id gets the new
        // expiry; returns the count changed, 0 if none match.
        ContentValues values = new ContentValues();
        values.put("expired_at", expired_at);
        return database.update("server_vaild_period", values, "node_type_id=?", new String[]{node_type_id});
    }

    /**
     * 查询所有记录，按等级排序（第一个为普通线路，第二个为高级线路）
     */
    public List<SigninResponseV2.UserNodeTypesBean> queryAll() {
        List<SigninResponseV2.UserNodeTypesBean> list = new ArrayList<>();
        // Sorted by level ascending, so the lowest level is at index 0.
        Cursor cursor = database.query("server_vaild_period", COLUMNS, null, null, null, null, "level");
        while (cursor.moveToNext()) {
            list.add(readBean(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * 按等级查询，没有时返回null
     */
    public SigninResponseV2.UserNodeTypesBean queryByLevel(String level) {
        SigninResponseV2.UserNodeTypesBean bean = null;
        Cursor cursor = database.query("server_vaild_period", COLUMNS, "level=?", new String[]{level}, null, null, null);
        if (cursor.moveToFirst()) {
            bean = readBean(cursor);
        }
        cursor.close();
        return bean;
    }

    private SigninResponseV2.UserNodeTypesBean readBean(Cursor cursor) {
        // Columns are looked up by name, so this does not depend on the order of COLUMNS, unlike
        // LoginRecordDao's positional reads.
        return new SigninResponseV2.UserNodeTypesBean(cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getInt(cursor.getColumnIndex("level")),
                cursor.getString(cursor.getColumnIndex("status")),
                cursor.getLong(cursor.getColumnIndex("expired_at")),
                cursor.getInt(cursor.getColumnIndex("used_count")),
                cursor.getInt(cursor.getColumnIndex("node_type_id")));
    }
}
