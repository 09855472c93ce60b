/*
 * Wraps the proxy_ip table; reset deletes every row and returns how many were removed.
 */
package com.weltario.extremspeedup.config;

/**
 * 代理连接配置：每次启动代理时清空上一次连接留下的代理IP记录(proxy_ip)
 */
public class ConfigDao extends BaseDao<Object> {

    public ConfigDao(DatabaseHelper helper) {
        super(helper);
    }

    /**
     * 重置代理IP表
     */
    public int reset() {
        return database.delete("proxy_ip", null, null);
    }
}
