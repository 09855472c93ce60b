/*
 * Stores server nodes in the server_nodes table, grouped by the region id passed to saveAll. Each
 * call replaces only that region's rows, in one transaction, and leaves other regions untouched.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;

import com.weltario.extremspeedup.http.model.NodesResponse;

import java.util.List;

/**
 * 服务器结点表(server_nodes)
 */
public class NodeDao extends BaseDao<NodesResponse.NodeTypesBean.NodeRegionsBean.NodesBean> {

    public NodeDao(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 保存某区域下的结点列表，替换该区域原有的结点
     */
    public synchronized void saveAll(List<NodesResponse.NodeTypesBean.NodeRegionsBean.NodesBean> list, int regionsid) {
        database.beginTransaction();
        try {
            // Deletes only rows with this regionsid: saving region 5 clears region 5's old nodes
            // and keeps region 7's.
            database.delete("server_nodes", "regionsid=?", new String[]{String.valueOf(regionsid)});
            // A region may come without a node list; it then keeps no nodes.
            if (list != null) {
                for (NodesResponse.NodeTypesBean.NodeRegionsBean.NodesBean bean : list) {
                    ContentValues values = new ContentValues();
                    values.put("id", bean.getId());
                    values.put("name", bean.getName());
                    values.put("url", bean.getUrl());
                    values.put("port", bean.getPort());
                    values.put("password", bean.getPassword());
                    values.put("encrypt_method", bean.getEncrypt_method());
                    values.put("connections_count", bean.getConnections_count());
                    // The region id comes from the argument, not the bean, and it ties each node
                    // to the rows that the next save for that region deletes.
                    values.put("regionsid", regionsid);
                    database.insert("server_nodes", null, values);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
