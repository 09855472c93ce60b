/*
 * Holds a list of ads together with a hit_cache flag and a navigation_ad_update_at long value; the
 * nested AdsBean type describes each ad. AdsBean declares only an all-fields constructor, so the
 * compiler supplies no no-argument constructor for it, and every ad must be built with all seven
 * values.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

public class NavigationCarouselResponse {

    private boolean hit_cache;
    private long navigation_ad_update_at;
    /**
     * Null until setAds runs; getAds returns the stored list itself.
     */
    private List<AdsBean> ads;

    public List<AdsBean> getAds() {
        return ads;
    }

    public long getNavigation_ad_update_at() {
        return navigation_ad_update_at;
    }

    public boolean isHit_cache() {
        return hit_cache;
    }

    public void setAds(List<AdsBean> ads) {
        this.ads = ads;
    }

    public void setHit_cache(boolean hit_cache) {
        this.hit_cache = hit_cache;
    }

    public void setNavigation_ad_update_at(long navigation_ad_update_at) {
        this.navigation_ad_update_at = navigation_ad_update_at;
    }

    public static class AdsBean {

        /**
         * Stored as adId, yet the constructor takes it as id and the accessors are named getId and
         * setId.
         */
        private int adId;
        private int priority;
        private String name;
        private String image_url;
        private String link_url;
        private long updated_at;
        /**
         * Held apart from updated_at; each is set by the constructor and by its own setter, and
         * nothing here compares the two.
         */
        private long updated_at_using;

        /**
         * Assigns every field from the argument in the same position, and the first parameter, id,
         * lands in adId. Example: new AdsBean(7, 1, ...) gives getId() 7 and getPriority() 1.
         */
        public AdsBean(int id, int priority, String name, String image_url, String link_url, long updated_at, long updated_at_using) {
            this.adId = id;
            this.priority = priority;
            this.name = name;
            this.image_url = image_url;
            this.link_url = link_url;
            this.updated_at = updated_at;
            this.updated_at_using = updated_at_using;
        }

        public int getId() {
            return adId;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getLink_url() {
            return link_url;
        }

        public String getName() {
            return name;
        }

        public int getPriority() {
            return priority;
        }

        public long getUpdated_at() {
            return updated_at;
        }

        public long getUpdated_at_using() {
            return updated_at_using;
        }

        public void setId(int adId) {
            this.adId = adId;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }

        public void setLink_url(String link_url) {
            this.link_url = link_url;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void setUpdated_at(long updated_at) {
            this.updated_at = updated_at;
        }

        public void setUpdated_at_using(long updated_at_using) {
            this.updated_at_using = updated_at_using;
        }
    }
}
