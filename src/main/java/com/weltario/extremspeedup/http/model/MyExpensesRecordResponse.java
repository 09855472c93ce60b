/*
 * Wraps a list of consumption entries, each giving a time, a node type name and a coin count. No
 * code here assigns a field, so a getter returns null, or 0 for coins, when its value was never
 * set.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 消费记录 (/api/client/v1/plans/consumption_logs)
 */
public class MyExpensesRecordResponse {
    private List<LogsBean> logs;

    public List<LogsBean> getLogs() {
        return logs;
    }

    public static class LogsBean {
        private long created_at;
        private String node_type_name;
        private int coins;

        public long getCreated_at() {
            return created_at;
        }

        public String getNode_type_name() {
            return node_type_name;
        }

        public int getCoins() {
            return coins;
        }
    }
}
