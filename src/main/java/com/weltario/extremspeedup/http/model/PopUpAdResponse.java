/*
 * Describes the popup ad: an enable flag, the image to show, the link to open, and a daily cap on
 * how many times it may appear. The fields are only read.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 弹窗广告 (/api/client/v1/ads/popup)
 */
public class PopUpAdResponse {
    private int id;
    private boolean enabled;
    private String image_url;
    private String link_url;
    /**
     * 每天最多展示次数
     */
    private int day_times;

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

    public int getDay_times() {
        return day_times;
    }
}
