/*
 * Describes the splash ad: whether it is enabled, the image and link to show, how long its
 * countdown runs, and how long to wait before showing it again. The fields are only read.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 开屏广告 (/api/client/v1/ads/splash_screen)
 */
public class OpenScreenAdResponse {
    private int id;
    private boolean enabled;
    private String image_url;
    private String link_url;
    /**
     * 倒计时秒数
     */
    private int duration;
    /**
     * 回到前台后再次展示的间隔
     */
    private long overtime;

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getLink_url() {
        return link_url;
    }

    public int getDuration() {
        return duration;
    }

    public long getOvertime() {
        return overtime;
    }
}
