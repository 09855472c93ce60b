/*
 * Adds a single completion flag to the fields inherited from GooglePayReturnDataResponse.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 订单状态 (/api/client/v1/plans/transaction_status)，完成后与 Google 支付校验一样带回会员组和金币
 */
public class TransactionStatusResponse extends GooglePayReturnDataResponse {
    private boolean is_completed;

    public boolean isIs_completed() {
        return is_completed;
    }
}
