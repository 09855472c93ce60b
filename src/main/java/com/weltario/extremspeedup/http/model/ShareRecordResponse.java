/*
 * Holds one page of share records together with paging totals, where each ShareRecord pairs a
 * username with a reward coin count and a creation timestamp. The page numbers and counts are
 * stored independently and never checked against each other or against the size of logs. Both
 * classes render themselves as JSON through Gson in toString.
 */
package com.weltario.extremspeedup.http.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ShareRecordResponse {
    /**
     * Package-private fields, so code in the same package can read or change them without going
     * through the setters.
     */
    int current_page;

    ArrayList<ShareRecord> logs;

    int total_count, total_pages;

    public int getCurrent_page() {
        return current_page;
    }

    public ArrayList<ShareRecord> getLogs() {
        return logs;
    }

    public int getTotal_count() {
        return total_count;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public void setLogs(ArrayList<ShareRecord> logs) {
        this.logs = logs;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public void setTotal_pages(int total_pages) {
        this.total_pages = total_pages;
    }

    @Override
    public String toString() {
        // Builds a new Gson instance on each call; logs is serialized element by element, and null
        // fields are omitted under Gson's default settings.
        return new Gson().toJson(this);
    }

    /**
     * Non-static inner class, so creating one directly needs an enclosing instance, as in
     * response.new ShareRecord().
     */
    public class ShareRecord {
        long created_at;
        int reward_coins;
        String username;

        public long getCreated_at() {
            return created_at;
        }

        public int getReward_coins() {
            return reward_coins;
        }

        public String getUsername() {
            return username;
        }

        public void setCreated_at(long created_at) {
            this.created_at = created_at;
        }

        public void setReward_coins(int reward_coins) {
            this.reward_coins = reward_coins;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
