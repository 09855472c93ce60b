/*
 * Holds one page of log entries plus paging counters and a new_message flag. The nested LogsBean
 * type describes each entry. Both types expose their fields only through getter and setter pairs,
 * and the outer toString embeds the logs list, so each entry is printed by its own toString.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

public class GetFeedbacksDetailResponse {

    private int current_page;
    private int total_pages;
    private int total_count;
    private boolean new_message;
    /**
     * Null until setLogs is called; getLogs returns the same list reference that was stored, so
     * changes made through it show in this object.
     */
    private List<LogsBean> logs;

    public int getCurrent_page() {
        return current_page;
    }

    public List<LogsBean> getLogs() {
        return logs;
    }

    public int getTotal_count() {
        return total_count;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public boolean isNew_message() {
        return new_message;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public void setLogs(List<LogsBean> logs) {
        this.logs = logs;
    }

    public void setNew_message(boolean new_message) {
        this.new_message = new_message;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public void setTotal_pages(int total_pages) {
        this.total_pages = total_pages;
    }

    @Override
    public String toString() {
        // Concatenation prints the logs list through its own toString and prints null if logs was
        // never set.
        return "GetFeedbacksDetailResponse{" +
                "current_page=" + current_page +
                ", total_pages=" + total_pages +
                ", total_count=" + total_count +
                ", logs=" + logs +
                ", new_message=" + new_message +
                '}';
    }

    public static class LogsBean {

        private int id;
        private String member;
        private String content;
        /**
         * Stored as an int, so a value held here is limited to the int range, at most 2147483647.
         */
        private int created_at;

        public String getContent() {
            return content;
        }

        public int getCreated_at() {
            return created_at;
        }

        public int getId() {
            return id;
        }

        public String getMember() {
            return member;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreated_at(int created_at) {
            this.created_at = created_at;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setMember(String member) {
            this.member = member;
        }

        @Override
        public String toString() {
            // Member and content are wrapped in single quotes so that an empty string stays
            // visible in the output.
            return "LogsBean{" +
                    "id=" + id +
                    ", member='" + member + '\'' +
                    ", content='" + content + '\'' +
                    ", created_at=" + created_at +
                    '}';
        }
    }
}
