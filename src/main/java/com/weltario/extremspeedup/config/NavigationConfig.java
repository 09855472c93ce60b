package com.weltario.extremspeedup.config;

/**
 * 网站导航配置 (/api/client/v2/websites)，本地以 JSON 缓存
 */
public class NavigationConfig {
    private boolean hit_cache;
    private long navigation_config_update_at;

    public boolean isHit_cache() {
        return hit_cache;
    }

    public long getNavigation_config_update_at() {
        return navigation_config_update_at;
    }
}
