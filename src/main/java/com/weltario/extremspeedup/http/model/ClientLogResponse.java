package com.weltario.extremspeedup.http.model;

/**
 * 客户端日志设置 (/api/client/v1/commons/client_log)
 * No caller reads this payload; only the envelope's success and message are used.
 */
public class ClientLogResponse {
}
