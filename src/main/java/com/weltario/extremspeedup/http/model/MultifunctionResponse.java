/*
 * Groups three lists of display items named alert, marquee and notice. Each list has its own
 * nested type, and all three types share the same six fields: alert text, button text, link URL,
 * notice type, marquee text and open type. The nested types differ only in how marquee_text is
 * typed: AlertBean and NoticeBean hold it as Object, while MarqueeBean holds it as String. Every
 * field is reached through a getter and setter pair, and no method of this class checks or
 * combines the lists.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

public class MultifunctionResponse {

    /**
     * Each of the three lists is null until its setter runs; the getters hand back the stored
     * reference itself, not a copy.
     */
    private List<AlertBean> alert;
    private List<MarqueeBean> marquee;
    private List<NoticeBean> notice;

    public List<AlertBean> getAlert() {
        return alert;
    }

    public List<MarqueeBean> getMarquee() {
        return marquee;
    }

    public List<NoticeBean> getNotice() {
        return notice;
    }

    public void setAlert(List<AlertBean> alert) {
        this.alert = alert;
    }

    public void setMarquee(List<MarqueeBean> marquee) {
        this.marquee = marquee;
    }

    public void setNotice(List<NoticeBean> notice) {
        this.notice = notice;
    }

    /**
     * One entry of the alert list; its marquee_text can hold any object, so callers must check its
     * type before treating it as text.
     */
    public static class AlertBean {

        private String alert_text;
        private String button_text;
        private String link_url;
        /**
         * notice_type and open_type are plain ints that default to zero when never set; no code
         * here gives their values any meaning.
         */
        private int notice_type;
        /**
         * Declared as Object, so any value set here, including a non-string, is kept unchanged and
         * returned as Object by getMarquee_text.
         */
        private Object marquee_text;
        private int open_type;

        public String getAlert_text() {
            return alert_text;
        }

        public String getButton_text() {
            return button_text;
        }

        public String getLink_url() {
            return link_url;
        }

        public Object getMarquee_text() {
            return marquee_text;
        }

        public int getNotice_type() {
            return notice_type;
        }

        public int getOpen_type() {
            return open_type;
        }

        public void setAlert_text(String alert_text) {
            this.alert_text = alert_text;
        }

        public void setButton_text(String button_text) {
            this.button_text = button_text;
        }

        public void setLink_url(String link_url) {
            this.link_url = link_url;
        }

        public void setMarquee_text(Object marquee_text) {
            this.marquee_text = marquee_text;
        }

        public void setNotice_type(int notice_type) {
            this.notice_type = notice_type;
        }

        public void setOpen_type(int open_type) {
            this.open_type = open_type;
        }
    }

    /**
     * One entry of the marquee list; unlike the other two nested types, it types marquee_text as
     * String.
     */
    public static class MarqueeBean {

        private String alert_text;
        private String button_text;
        private String link_url;
        private int notice_type;
        /**
         * Typed String here, so getMarquee_text needs no cast, while the same field in AlertBean
         * and NoticeBean does.
         */
        private String marquee_text;
        private int open_type;

        public String getAlert_text() {
            return alert_text;
        }

        public String getButton_text() {
            return button_text;
        }

        public String getLink_url() {
            return link_url;
        }

        public String getMarquee_text() {
            return marquee_text;
        }

        public int getNotice_type() {
            return notice_type;
        }

        public int getOpen_type() {
            return open_type;
        }

        public void setAlert_text(String alert_text) {
            this.alert_text = alert_text;
        }

        public void setButton_text(String button_text) {
            this.button_text = button_text;
        }

        public void setLink_url(String link_url) {
            this.link_url = link_url;
        }

        public void setMarquee_text(String marquee_text) {
            this.marquee_text = marquee_text;
        }

        public void setNotice_type(int notice_type) {
            this.notice_type = notice_type;
        }

        public void setOpen_type(int open_type) {
            this.open_type = open_type;
        }
    }

    /**
     * One entry of the notice list, field for field the same as AlertBean, with marquee_text again
     * held as Object.
     */
    public static class NoticeBean {

        private String alert_text;
        private String button_text;
        private String link_url;
        private int notice_type;
        private Object marquee_text;
        private int open_type;

        public String getAlert_text() {
            return alert_text;
        }

        public String getButton_text() {
            return button_text;
        }

        public String getLink_url() {
            return link_url;
        }

        public Object getMarquee_text() {
            return marquee_text;
        }

        public int getNotice_type() {
            return notice_type;
        }

        public int getOpen_type() {
            return open_type;
        }

        public void setAlert_text(String alert_text) {
            this.alert_text = alert_text;
        }

        public void setButton_text(String button_text) {
            this.button_text = button_text;
        }

        public void setLink_url(String link_url) {
            this.link_url = link_url;
        }

        public void setMarquee_text(Object marquee_text) {
            this.marquee_text = marquee_text;
        }

        public void setNotice_type(int notice_type) {
            this.notice_type = notice_type;
        }

        public void setOpen_type(int open_type) {
            this.open_type = open_type;
        }
    }
}
