/*
 * Models one page of a paged website list: total_pages and current_page describe the paging, and
 * each entry has a name, description, icon URL, target URL and an integer website_type. There are
 * only getters, so instances are filled by deserialization. The int fields read 0 when nothing
 * sets them.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 海外网站导航 (/api/client/v1/websites)
 */
public class WebsitesResponse {
    private int total_pages;
    private int current_page;
    private List<WebsitesBean> websites;

    public int getTotal_pages() {
        return total_pages;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public List<WebsitesBean> getWebsites() {
        return websites;
    }

    public static class WebsitesBean {
        private String name;
        private String description;
        private String icon_url;
        private String url;
        private int website_type;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon_url() {
            return icon_url;
        }

        public String getUrl() {
            return url;
        }

        public int getWebsite_type() {
            return website_type;
        }
    }
}
