/*
 * Carries the result of placing an order as a nested log with an order number and a payment URL.
 * Both are read-only strings that stay null unless the response fills them.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 下单 (/api/client/v4/plans/comsunny_order)
 */
public class VerifyIapResponse {
    private TransactionLogBean transaction_log;

    public TransactionLogBean getTransaction_log() {
        return transaction_log;
    }

    public static class TransactionLogBean {
        private String order_number;
        private String payment_url;

        public String getOrder_number() {
            return order_number;
        }

        public String getPayment_url() {
            return payment_url;
        }
    }
}
