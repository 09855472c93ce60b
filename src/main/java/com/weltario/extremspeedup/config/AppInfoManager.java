/*
 * Stores and reads the per-app VPN list in the vpn_allowed table, using the database inherited
 * from BaseDao. saveAll adds one row per bean inside a single transaction. queryAll returns only
 * rows flagged isallowed=1, ordered by primaryid. deleteAll empties the table and returns the
 * count removed. saveAll never clears old rows itself, so rows accumulate until deleteAll runs.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.http.model.AppInfoPassVPNResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 穿透VPN的应用白名单表(vpn_allowed)
 */
public class AppInfoManager extends BaseDao<AppInfoPassVPNResponse.BaseBean> {

    public AppInfoManager(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 保存应用列表（含是否允许通过的标记），全部保存成功返回true
     */
    public synchronized boolean saveAll(List<AppInfoPassVPNResponse.BaseBean> list) {
        // Stays true only if every insert returned a row id; an insert returning -1 flips it but
        // the loop goes on.
        boolean success = true;
        database.beginTransaction();
        try {
            for (AppInfoPassVPNResponse.BaseBean bean : list) {
                ContentValues values = new ContentValues();
                values.put("name", bean.getName());
                values.put("packagename", bean.getPackageName());
                values.put("packagepath", bean.getPackagePath());
                values.put("versionname", bean.getVersionName());
                values.put("versioncode", bean.getVersionCode());
                values.put("issystem", bean.getIsSystem());
                values.put("isallowed", bean.getIsAllowed());
                if (database.insert("vpn_allowed", null, values) == -1) {
                    success = false;
                }
            }
            // Marked successful even when some inserts returned -1, so the rows that did insert
            // commit together.
            database.setTransactionSuccessful();
        } finally {
            // In finally, endTransaction commits if the transaction was marked successful and
            // rolls everything back if an exception skipped that mark.
            database.endTransaction();
        }
        return success;
    }

    /**
     * 查询允许通过VPN的应用
     */
    public List<AppInfoPassVPNResponse.BaseBean> queryAll() {
        List<AppInfoPassVPNResponse.BaseBean> list = new ArrayList<>();
        Cursor cursor = database.query("vpn_allowed", new String[]{"name", "packagename", "packagepath", "versionname", "versioncode", "issystem", "isallowed"},
                "isallowed=?", new String[]{"1"}, null, null, "primaryid");
        while (cursor.moveToNext()) {
            // Every row becomes a FirstBean, the subclass for VPN apps, because the selection
            // admits only allowed rows.
            AppInfoPassVPNResponse.FirstBean bean = new AppInfoPassVPNResponse.FirstBean();
            bean.setName(cursor.getString(0));
            bean.setPackageName(cursor.getString(1));
            bean.setPackagePath(cursor.getString(2));
            bean.setVersionName(cursor.getString(3));
            bean.setVersionCode(cursor.getString(4));
            bean.setIsSystem(cursor.getInt(5));
            bean.setIsAllowed(cursor.getInt(6));
            list.add(bean);
        }
        cursor.close();
        return list;
    }

    /**
     * 删除所有应用
     */
    public int deleteAll() {
        return database.delete("vpn_allowed", null, null);
    }
}
