package com.weltario.extremspeedup.http.model;

/**
 * 上报代理连接记录 (/api/client/v1/logs/client_connection_logs)
 * No caller reads this payload; only the envelope's success and message are used.
 */
public class ProxyIpResponse {
}
