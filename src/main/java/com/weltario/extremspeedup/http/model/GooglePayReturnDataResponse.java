/*
 * Payment verification result: the group granted, with its id, name, level and coin cost, and the
 * user's current coin balance.
 */
package com.weltario.extremspeedup.http.model;

/**
 * Google 支付校验 (/api/client/v1/plans/verify_google_pay)
 */
public class GooglePayReturnDataResponse {
    private GroupBean group;
    private UserBean user;

    public GroupBean getGroup() {
        return group;
    }

    public UserBean getUser() {
        return user;
    }

    public static class GroupBean {
        private int id;
        private String name;
        private int level;
        private int need_coins;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        public int getNeed_coins() {
            return need_coins;
        }
    }

    /**
     * Only the coin balance is mapped from the user object.
     */
    public static class UserBean {
        private int current_coins;

        public int getCurrent_coins() {
            return current_coins;
        }
    }
}
