/*
 * Wraps the order history list; each entry carries an order number, a plan name, a paid flag and a
 * price kept as text.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 订单记录 (/api/client/v1/plans/transaction_logs)
 */
public class OrderResponse {
    private List<LogsBean> logs;

    public List<LogsBean> getLogs() {
        return logs;
    }

    public static class LogsBean {
        private String order_number;
        /**
         * Held as an int, so it fits values only up to 2147483647, unlike the long created_at of
         * the consumption log entries.
         */
        private int created_at;
        private String plan_name;
        private String price;
        private boolean has_paid;

        public String getOrder_number() {
            return order_number;
        }

        public int getCreated_at() {
            return created_at;
        }

        public String getPlan_name() {
            return plan_name;
        }

        public String getPrice() {
            return price;
        }

        public boolean isHas_paid() {
            return has_paid;
        }
    }
}
