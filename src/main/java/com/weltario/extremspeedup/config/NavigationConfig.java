/*
 * Read-only holder for the navigation config: a cache-hit flag, the config's update time and the
 * website list. It has no setters or constructor, so its fields can be set only by reflection,
 * such as a JSON parser.
 */
package com.weltario.extremspeedup.config;

import com.weltario.extremspeedup.http.model.WebsitesResponse;

import java.util.List;

/**
 * 网站导航配置 (/api/client/v2/websites)，本地以 JSON 缓存
 */
public class NavigationConfig {
    private boolean hit_cache;
    private long navigation_config_update_at;
    private List<WebsitesResponse.WebsitesBean> websites;

    public boolean isHit_cache() {
        return hit_cache;
    }

    public long getNavigation_config_update_at() {
        return navigation_config_update_at;
    }

    public List<WebsitesResponse.WebsitesBean> getWebsites() {
        return websites;
    }
}
