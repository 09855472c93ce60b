/*
 * Holds a share-promotion configuration: update timestamps, a text-logo URL, five per-channel or
 * cache boolean flags, and a list of TemplatesBean entries, each carrying one template's texts,
 * URLs, priority and background-image timestamps. Both classes are plain data holders with getters
 * and setters and no logic, so every value read back is exactly the last one stored or the Java
 * default. Nothing here checks, sorts or cross-checks the values; any use of priority or the
 * timestamps happens outside these classes.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

public class SharePromotionTemplateResponse {
    /**
     * Both timestamps stay 0 until a setter assigns them, so 0 is indistinguishable from an
     * explicitly stored zero.
     */
    private long template_update_time, text_logo_update_time;
    private String text_logo_url;
    /**
     * Null until setTemplates is called; the list reference itself is kept, so changes made
     * through the caller's list show up here too.
     */
    private List<TemplatesBean> templates;
    /**
     * All five flags default to false, so an object whose setters were never called reports every
     * channel disabled and no cache hit.
     */
    private boolean friend_circle_enabled, qq_enabled, weibo_enabled, weixin_enabled, hit_cache;

    public long getTemplate_update_time() {
        return template_update_time;
    }

    /**
     * Returns the stored list itself, possibly null, not a copy; adding or removing entries
     * through it changes this response.
     */
    public List<TemplatesBean> getTemplates() {
        return templates;
    }

    public long getText_logo_update_time() {
        return text_logo_update_time;
    }

    public String getText_logo_url() {
        return text_logo_url;
    }

    public boolean isFriend_circle_enabled() {
        return friend_circle_enabled;
    }

    public boolean isHit_cache() {
        return hit_cache;
    }

    public boolean isQq_enabled() {
        return qq_enabled;
    }

    public boolean isWeibo_enabled() {
        return weibo_enabled;
    }

    public boolean isWeixin_enabled() {
        return weixin_enabled;
    }

    public void setFriend_circle_enabled(boolean friend_circle_enabled) {
        this.friend_circle_enabled = friend_circle_enabled;
    }

    public void setHit_cache(boolean hit_cache) {
        this.hit_cache = hit_cache;
    }

    public void setQq_enabled(boolean qq_enabled) {
        this.qq_enabled = qq_enabled;
    }

    public void setTemplate_update_time(long template_update_time) {
        this.template_update_time = template_update_time;
    }

    /**
     * Stores the given reference as-is, including null or an empty list; no copy or validation is
     * made.
     */
    public void setTemplates(List<TemplatesBean> templates) {
        this.templates = templates;
    }

    public void setText_logo_update_time(long text_logo_update_time) {
        this.text_logo_update_time = text_logo_update_time;
    }

    public void setText_logo_url(String text_logo_url) {
        this.text_logo_url = text_logo_url;
    }

    public void setWeibo_enabled(boolean weibo_enabled) {
        this.weibo_enabled = weibo_enabled;
    }

    public void setWeixin_enabled(boolean weixin_enabled) {
        this.weixin_enabled = weixin_enabled;
    }

    /**
     * Static nested class, so it can be created without an enclosing
     * SharePromotionTemplateResponse; its only constructor takes all thirteen values, so there is
     * no no-argument constructor.
     */
    public static class TemplatesBean {
        private int id, priority;
        private String platform_name, copy_link_text, text_title, text_content, text_url, image_text_content, image_promo_text, landing_page_qrcode_url, background_image_download_url;
        /**
         * Two background-image timestamps are stored independently; nothing in this class compares
         * them or keeps one in step with the other.
         */
        private long background_image_update_at, background_image_update_at_using;

        /**
         * Parameter order differs from the field declarations: platform_name comes second and
         * priority third, and nine String parameters sit in a row, so a swapped argument compiles
         * silently, e.g. passing a title where a URL is expected.
         */
        public TemplatesBean(int id, String platform_name, int priority, String copy_link_text, String text_title, String text_content, String text_url, String image_text_content, String image_promo_text, String landing_page_qrcode_url, String background_image_download_url, long background_image_update_at, long background_image_update_at_using) {
            this.id = id;
            this.platform_name = platform_name;
            this.priority = priority;
            this.copy_link_text = copy_link_text;
            this.text_title = text_title;
            this.text_content = text_content;
            this.text_url = text_url;
            this.image_text_content = image_text_content;
            this.image_promo_text = image_promo_text;
            this.landing_page_qrcode_url = landing_page_qrcode_url;
            this.background_image_download_url = background_image_download_url;
            this.background_image_update_at = background_image_update_at;
            this.background_image_update_at_using = background_image_update_at_using;
        }

        public String getBackground_image_download_url() {
            return background_image_download_url;
        }

        public long getBackground_image_update_at() {
            return background_image_update_at;
        }

        /**
         * Returned as stored; it is not derived from or updated alongside
         * getBackground_image_update_at.
         */
        public long getBackground_image_update_at_using() {
            return background_image_update_at_using;
        }

        public String getCopy_link_text() {
            return copy_link_text;
        }

        public int getId() {
            return id;
        }

        public String getImage_promo_text() {
            return image_promo_text;
        }

        public String getImage_text_content() {
            return image_text_content;
        }

        public String getLanding_page_qrcode_url() {
            return landing_page_qrcode_url;
        }

        public String getPlatform_name() {
            return platform_name;
        }

        /**
         * Plain int with no range or ordering enforced here; any comparison between templates by
         * priority is left to callers.
         */
        public int getPriority() {
            return priority;
        }

        public String getText_content() {
            return text_content;
        }

        public String getText_title() {
            return text_title;
        }

        public String getText_url() {
            return text_url;
        }

        public void setBackground_image_download_url(String background_image_download_url) {
            this.background_image_download_url = background_image_download_url;
        }

        public void setBackground_image_update_at(long background_image_update_at) {
            this.background_image_update_at = background_image_update_at;
        }

        public void setBackground_image_update_at_using(long background_image_update_at_using) {
            this.background_image_update_at_using = background_image_update_at_using;
        }

        public void setCopy_link_text(String copy_link_text) {
            this.copy_link_text = copy_link_text;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setImage_promo_text(String image_promo_text) {
            this.image_promo_text = image_promo_text;
        }

        public void setImage_text_content(String image_text_content) {
            this.image_text_content = image_text_content;
        }

        public void setLanding_page_qrcode_url(String landing_page_qrcode_url) {
            this.landing_page_qrcode_url = landing_page_qrcode_url;
        }

        public void setPlatform_name(String platform_name) {
            this.platform_name = platform_name;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public void setText_content(String text_content) {
            this.text_content = text_content;
        }

        public void setText_title(String text_title) {
            this.text_title = text_title;
        }

        public void setText_url(String text_url) {
            this.text_url = text_url;
        }
    }
}
