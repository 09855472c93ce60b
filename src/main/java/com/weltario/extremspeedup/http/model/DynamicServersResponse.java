/*
 * Response listing API servers. Each ServersBean has settable id, url, region and priority, so
 * IpServerManager can both store beans from a response and rebuild them from dynamic_servers rows.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 可用的接口服务器 (/api/client/v1/dynamic_servers)
 */
public class DynamicServersResponse {
    private List<ServersBean> servers;

    public List<ServersBean> getServers() {
        return servers;
    }

    /**
     * url 为接口地址（不带末尾斜杠），priority 小者优先
     */
    public static class ServersBean {
        private int id;
        private String url;
        private String region;
        /**
         * Sorted ascending by IpServerManager, so priority 1 comes before 2.
         */
        private int priority;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
}
