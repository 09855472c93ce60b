/*
 * Feedback list payload: a total count alongside the returned feedbacks. Each feedback has an id,
 * type, content, creation time and status flag, all read-only.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 反馈记录 (/api/client/v2/feedbacks)
 */
public class GetFeedbacksResponseV2 {
    /**
     * Sent separately from the list, so it need not equal feedbacks.size().
     */
    private int total_count;
    private List<FeedbacksBean> feedbacks;

    public int getTotal_count() {
        return total_count;
    }

    public List<FeedbacksBean> getFeedbacks() {
        return feedbacks;
    }

    public static class FeedbacksBean {
        private int id;
        private int type;
        private String content;
        private long created_at;
        /**
         * 0 处理中，1 已回复
         */
        private int status;

        public int getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        public long getCreated_at() {
            return created_at;
        }

        public int getStatus() {
            return status;
        }
    }
}
