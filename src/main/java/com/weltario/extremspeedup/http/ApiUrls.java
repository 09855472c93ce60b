/*
 * Full URLs built once when the class loads, from StaticStateUtils.usebath; a later change to
 * usebath does not update them.
 */
package com.weltario.extremspeedup.http;

import com.weltario.extremspeedup.utils.StaticStateUtils;

public class ApiUrls {

    /**
     * 上报代理连接日志
     */
    public static String proxyConnectionLogsUrl = StaticStateUtils.usebath + "/api/client/v1/users/proxy_connection_logs";

    /**
     * 上传log日志
     */
    public static String clientDebugLogsUrl = StaticStateUtils.usebath + "/api/client/v1/logs/client_debug_logs";
}
