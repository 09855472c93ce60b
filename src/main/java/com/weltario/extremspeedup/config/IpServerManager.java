/*
 * Caches the list of dynamic API servers in the dynamic_servers table. saveServers replaces the
 * whole table in one transaction. queryServers reads the table back as ServersBean objects in
 * ascending priority, so index 0 holds the smallest priority value.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.weltario.extremspeedup.http.model.DynamicServersResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态服务器表(dynamic_servers)
 */
public class IpServerManager extends BaseDao<DynamicServersResponse.ServersBean> {

    public IpServerManager(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 查询动态服务器，按优先级排序
     */
    public List<DynamicServersResponse.ServersBean> queryServers() {
        List<DynamicServersResponse.ServersBean> list = new ArrayList<>();
        // Ascending sort: servers stored with priorities 3, 1 and 2 come back in the order 1, 2,
        // 3.
        Cursor cursor = database.query("dynamic_servers", new String[]{"id", "url", "region", "priority"},
                null, null, null, null, "priority");
        while (cursor.moveToNext()) {
            DynamicServersResponse.ServersBean bean = new DynamicServersResponse.ServersBean();
            bean.setId(cursor.getInt(0));
            bean.setUrl(cursor.getString(1));
            bean.setRegion(cursor.getString(2));
            bean.setPriority(cursor.getInt(3));
            list.add(bean);
        }
        cursor.close();
        return list;
    }

    /**
     * 保存服务器下发的动态服务器，替换原有的记录
     */
    public void saveServers(List<DynamicServersResponse.ServersBean> servers) {
        database.beginTransaction();
        try {
            // The delete shares the transaction with the inserts, so an exception during the
            // inserts also rolls back the delete and the previous list stays.
            database.delete("dynamic_servers", null, null);
            // An empty list leaves the table empty once the transaction commits.
            for (DynamicServersResponse.ServersBean bean : servers) {
                ContentValues values = new ContentValues();
                values.put("id", bean.getId());
                values.put("url", bean.getUrl());
                values.put("region", bean.getRegion());
                values.put("priority", bean.getPriority());
                database.insert("dynamic_servers", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
