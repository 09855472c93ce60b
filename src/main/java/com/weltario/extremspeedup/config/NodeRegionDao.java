/*
 * Stores regions in server_regions, keyed by the node type id passed in. saveAll swaps that type's
 * regions in one transaction and leaves other types' rows alone.
 */
package com.weltario.extremspeedup.config;

import android.content.ContentValues;

import com.weltario.extremspeedup.http.model.NodesResponse;

import java.util.List;

/**
 * 服务器区域表(server_regions)
 */
public class NodeRegionDao extends BaseDao<NodesResponse.NodeTypesBean.NodeRegionsBean> {

    public NodeRegionDao(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 保存某服务器类型下的区域列表，替换该类型原有的区域
     */
    public synchronized void saveAll(List<NodesResponse.NodeTypesBean.NodeRegionsBean> list, int nodetypesid) {
        database.beginTransaction();
        try {
            database.delete("server_regions", "nodetypesid=?", new String[]{String.valueOf(nodetypesid)});
            // There is no null check here, so list must be non-null; an empty list just clears
            // that type's regions.
            for (NodesResponse.NodeTypesBean.NodeRegionsBean bean : list) {
                ContentValues values = new ContentValues();
                values.put("id", bean.getId());
                values.put("name", bean.getName());
                values.put("abbr", bean.getAbbr());
                // Taken from the argument, so the next delete for this type finds these rows.
                values.put("nodetypesid", nodetypesid);
                database.insert("server_regions", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
