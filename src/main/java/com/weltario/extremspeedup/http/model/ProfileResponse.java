/*
 * Bundles the profile data into three parts: the user's coin balance and referral counts, the
 * current group with the coins needed for the next one, and the expiry of each node type the user
 * holds. Fields are only read here, and an unset nested object or list returns null.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 用户资料 (/api/client/v1/users/profile)
 */
public class ProfileResponse {
    private UserBean user;
    private GroupBean group;
    private List<UserNodeTypesBean> user_node_types;

    public UserBean getUser() {
        return user;
    }

    public GroupBean getGroup() {
        return group;
    }

    public List<UserNodeTypesBean> getUser_node_types() {
        return user_node_types;
    }

    public static class UserBean {
        private int current_coins;
        private int promo_users_count;
        private int promo_coins_count;

        public int getCurrent_coins() {
            return current_coins;
        }

        public int getPromo_users_count() {
            return promo_users_count;
        }

        public int getPromo_coins_count() {
            return promo_coins_count;
        }
    }

    public static class GroupBean {
        private int id;
        private int level;
        private String name;
        private int next_need_coins;
        private String next_name;

        public int getId() {
            return id;
        }

        public int getLevel() {
            return level;
        }

        public String getName() {
            return name;
        }

        public int getNext_need_coins() {
            return next_need_coins;
        }

        public String getNext_name() {
            return next_name;
        }
    }

    /**
     * A narrower type than the sign-in UserNodeTypesBean, carrying only level and expiry, so it
     * cannot be passed where that type is expected.
     */
    public static class UserNodeTypesBean {
        private int level;
        private long expired_at;

        public int getLevel() {
            return level;
        }

        public long getExpired_at() {
            return expired_at;
        }
    }
}
