/*
 * Replaces the whole server_nodetypes table with a fresh list of node types in one transaction,
 * storing id, name, level and expense_coins for each.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;

import com.weltario.extremspeedup.http.model.NodesResponse;

import java.util.List;

/**
 * 服务器类型（线路等级）表(server_nodetypes)
 */
public class NodeTypeDao extends BaseDao<NodesResponse.NodeTypesBean> {

    public NodeTypeDao(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 保存服务器类型列表，替换原有的记录
     */
    public synchronized void saveAll(List<NodesResponse.NodeTypesBean> list) {
        database.beginTransaction();
        try {
            // All old types are removed, whereas the region and node tables clear only one
            // parent's rows; an exception during the inserts rolls this delete back.
            database.delete("server_nodetypes", null, null);
            for (NodesResponse.NodeTypesBean bean : list) {
                ContentValues values = new ContentValues();
                values.put("id", bean.getId());
                values.put("name", bean.getName());
                values.put("level", bean.getLevel());
                values.put("expense_coins", bean.getExpense_coins());
                database.insert("server_nodetypes", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
