/*
 * Keeps the settings from the latest insert in the settings table. insert builds the row, clears
 * the table, then adds the row, so afterwards the table holds at most that one row. queryAll reads
 * all six fields back as strings, is_update included, and returns them as a list.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.http.model.SigninResponseV2;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置表(settings)，只保存最近一次登录返回的配置
 */
public class SettingsDao extends BaseDao<SigninResponseV2.SettingsBean> {

    public SettingsDao(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 保存配置，替换原有的配置
     */
    @Override
    public synchronized long insert(SigninResponseV2.SettingsBean bean) {
        ContentValues values = new ContentValues();
        values.put("notice_content", bean.getNOTICE_CONTENT());
        values.put("share_url", bean.getSHARE_URL());
        values.put("android_version", bean.getANDROID_VERSION());
        values.put("is_update", bean.getIS_UPDATE());
        values.put("update_content", bean.getUPDATE_CONTENT());
        values.put("share_img", bean.getSHARE_IMG());
        // Delete and insert run outside a transaction, so if the insert returns -1 the table is
        // left empty and -1 is returned.
        deleteAll();
        return database.insert("settings", null, values);
    }

    /**
     * 查询配置
     */
    public List<SigninResponseV2.SettingsBean> queryAll() {
        List<SigninResponseV2.SettingsBean> list = new ArrayList<>();
        Cursor cursor = database.query("settings", new String[]{"notice_content", "share_url", "android_version", "is_update", "update_content", "share_img"},
                null, null, null, null, "primaryid");
        while (cursor.moveToNext()) {
            list.add(new SigninResponseV2.SettingsBean(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5)));
        }
        cursor.close();
        return list;
    }

    /**
     * 删除所有配置
     */
    public int deleteAll() {
        return database.delete("settings", null, null);
    }
}
