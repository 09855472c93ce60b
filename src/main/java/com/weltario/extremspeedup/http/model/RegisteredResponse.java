/*
 * Models the sign-up result: session identifiers, the caller's IP country, the full user record,
 * server settings, the catalogue of node types and the node types the user holds. It mirrors
 * SigninResponseV2 but declares its own nested classes, so its beans are distinct types and code
 * written for the sign-in beans cannot take them. It also lacks the sign-in fields for new-user
 * status, the recommendation and the landing page, and it types user.created_at as int rather than
 * long. Nothing here sets a field; values are only read through getters.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 注册接口 (/api/client/v3/signup) 返回的数据
 */
public class RegisteredResponse {

    /**
     * These identifiers are read only through their getters; an int id left unset reads as 0,
     * which a caller cannot tell apart from a real id of 0.
     */
    private int app_launch_id;
    private int signin_log_id;
    private String proxy_session_id;
    /**
     * A nested object whose getter returns null when it was never set, so
     * getIp_region().getCountry() would then throw a NullPointerException.
     */
    private IpRegionBean ip_region;
    private UserBean user;
    private SettingsBean settings;
    private List<NodeTypesBean> node_types;
    private List<UserNodeTypesBean> user_node_types;

    public int getApp_launch_id() {
        return app_launch_id;
    }

    public int getSignin_log_id() {
        return signin_log_id;
    }

    public String getProxy_session_id() {
        return proxy_session_id;
    }

    public IpRegionBean getIp_region() {
        return ip_region;
    }

    public UserBean getUser() {
        return user;
    }

    public SettingsBean getSettings() {
        return settings;
    }

    public List<NodeTypesBean> getNode_types() {
        return node_types;
    }

    public List<UserNodeTypesBean> getUser_node_types() {
        return user_node_types;
    }

    public static class IpRegionBean {
        private String country;

        public String getCountry() {
            return country;
        }
    }

    public static class UserBean {
        private int id;
        /**
         * Declared int here but long in SigninResponseV2.UserBean, so values above 2147483647 fit
         * only in the sign-in version.
         */
        private int created_at;
        private String username;
        /**
         * AES 加密后的密码
         */
        private String password;
        private String api_token;
        private String email;
        private String wechat;
        private String weibo;
        private String qq;
        /**
         * The three byte counters are long because traffic sizes pass the int limit quickly: 3 GiB
         * is 3221225472 bytes, above 2147483647.
         */
        private long used_bytes;
        private long max_bytes;
        private long limit_bytes;
        /**
         * Kept as a String, like plan prices, so the amount reaches the client exactly as the
         * server formatted it.
         */
        private String total_payment_amount;
        /**
         * Coin counts are ints read as given; current_coins and total_coins are separate values,
         * and neither is derived from the other here.
         */
        private int current_coins;
        private int total_coins;
        /**
         * These boolean flags default to false when unset, so a missing value reads as not checked
         * in, not enabled and no new message.
         */
        private boolean is_checkin_today;
        private boolean is_enabled;
        private boolean new_message;
        /**
         * promo_code and binded_promo_code are two separate strings, and the two counts after them
         * are ints read as given, never computed here.
         */
        private String promo_code;
        private int promo_users_count;
        private int promo_coins_count;
        private String binded_promo_code;
        /**
         * The debug log window is described by an enable flag, start and end times as longs, and a
         * day limit as an int; this class does not check that start comes before end.
         */
        private boolean debug_log_enabled;
        private long debug_log_start_at;
        private long debug_log_end_at;
        private int debug_log_max_days;
        private int area_code;

        public int getId() {
            return id;
        }

        public int getCreated_at() {
            return created_at;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getApi_token() {
            return api_token;
        }

        public String getEmail() {
            return email;
        }

        public String getWechat() {
            return wechat;
        }

        public String getWeibo() {
            return weibo;
        }

        public String getQq() {
            return qq;
        }

        public long getUsed_bytes() {
            return used_bytes;
        }

        public long getMax_bytes() {
            return max_bytes;
        }

        public long getLimit_bytes() {
            return limit_bytes;
        }

        public String getTotal_payment_amount() {
            return total_payment_amount;
        }

        public int getCurrent_coins() {
            return current_coins;
        }

        public int getTotal_coins() {
            return total_coins;
        }

        public boolean isIs_checkin_today() {
            return is_checkin_today;
        }

        public boolean isIs_enabled() {
            return is_enabled;
        }

        public boolean isNew_message() {
            return new_message;
        }

        public String getPromo_code() {
            return promo_code;
        }

        public int getPromo_users_count() {
            return promo_users_count;
        }

        public int getPromo_coins_count() {
            return promo_coins_count;
        }

        public String getBinded_promo_code() {
            return binded_promo_code;
        }

        public boolean isDebug_log_enabled() {
            return debug_log_enabled;
        }

        public long getDebug_log_start_at() {
            return debug_log_start_at;
        }

        public long getDebug_log_end_at() {
            return debug_log_end_at;
        }

        public int getDebug_log_max_days() {
            return debug_log_max_days;
        }

        public int getArea_code() {
            return area_code;
        }

    }

    public static class SettingsBean {
        /**
         * This class has no constructor, so every setting comes from outside code filling the
         * fields, and an unset String reads as null.
         */
        private String NOTICE_CONTENT;
        private String SHARE_URL;
        private String ANDROID_VERSION;
        private String IS_UPDATE;
        private String UPDATE_CONTENT;
        private String SHARE_IMG;
        private String UPDATE_URL;
        private String TELEGRAM_GROUP;
        private String QQ_GROUP;
        private String WX_OFFICAL_ACCOUNT;
        private String OFFICIAL_WEBSITE;
        /**
         * Its getter is named isSHOW_NAVIGATION here but getSHOW_NAVIGATION in the sign-in
         * SettingsBean, so code reading both must use the two names.
         */
        private boolean SHOW_NAVIGATION;
        /**
         * 秒数字符串，ApiClient 以 parseInt 读取
         */
        private String TIMEOUT;
        private String STARTPAGE_TIME;
        private String PAY_DESC;
        private String POTATO_GROUP;
        private String SINA_WEIBO;
        private String GOOGLE_PAY_PUBKEY;
        private String POTATO_ONLINE;
        /**
         * DLOG and FLOG each have an allow flag, a pool maximum and a post interval, and only FLOG
         * has a clean interval. Their boolean getters use the get prefix, unlike SHOW_NAVIGATION.
         */
        private boolean DLOG_ALLOW_SEND;
        private int DLOG_POOL_MAX_COUNT;
        private int DLOG_POST_INTERVAL;
        private boolean FLOG_ALLOW_SEND;
        private int FLOG_POOL_MAX_COUNT;
        private int FLOG_POST_INTERVAL;
        private int FLOG_CLEAN_INTERVAL;

        public String getNOTICE_CONTENT() {
            return NOTICE_CONTENT;
        }

        public String getSHARE_URL() {
            return SHARE_URL;
        }

        public String getANDROID_VERSION() {
            return ANDROID_VERSION;
        }

        public String getIS_UPDATE() {
            return IS_UPDATE;
        }

        public String getUPDATE_CONTENT() {
            return UPDATE_CONTENT;
        }

        public String getSHARE_IMG() {
            return SHARE_IMG;
        }

        public String getUPDATE_URL() {
            return UPDATE_URL;
        }

        public String getTELEGRAM_GROUP() {
            return TELEGRAM_GROUP;
        }

        public String getQQ_GROUP() {
            return QQ_GROUP;
        }

        public String getWX_OFFICAL_ACCOUNT() {
            return WX_OFFICAL_ACCOUNT;
        }

        public String getOFFICIAL_WEBSITE() {
            return OFFICIAL_WEBSITE;
        }

        public boolean isSHOW_NAVIGATION() {
            return SHOW_NAVIGATION;
        }

        /**
         * Returns the raw text. Integer.parseInt throws NumberFormatException on null or on text
         * such as "30s", so only plain digits like "30" parse, giving 30.
         */
        public String getTIMEOUT() {
            return TIMEOUT;
        }

        public String getSTARTPAGE_TIME() {
            return STARTPAGE_TIME;
        }

        public String getPAY_DESC() {
            return PAY_DESC;
        }

        public String getPOTATO_GROUP() {
            return POTATO_GROUP;
        }

        public String getSINA_WEIBO() {
            return SINA_WEIBO;
        }

        public String getGOOGLE_PAY_PUBKEY() {
            return GOOGLE_PAY_PUBKEY;
        }

        public String getPOTATO_ONLINE() {
            return POTATO_ONLINE;
        }

        public boolean getDLOG_ALLOW_SEND() {
            return DLOG_ALLOW_SEND;
        }

        public int getDLOG_POOL_MAX_COUNT() {
            return DLOG_POOL_MAX_COUNT;
        }

        public int getDLOG_POST_INTERVAL() {
            return DLOG_POST_INTERVAL;
        }

        public boolean getFLOG_ALLOW_SEND() {
            return FLOG_ALLOW_SEND;
        }

        public int getFLOG_POOL_MAX_COUNT() {
            return FLOG_POOL_MAX_COUNT;
        }

        public int getFLOG_POST_INTERVAL() {
            return FLOG_POST_INTERVAL;
        }

        public int getFLOG_CLEAN_INTERVAL() {
            return FLOG_CLEAN_INTERVAL;
        }
    }

    /**
     * Has the same four fields as SigninResponseV2.NodeTypesBean but is a separate class, so the
     * two are not assignable to each other.
     */
    public static class NodeTypesBean {
        private int id;
        private String name;
        private int level;
        private int expense_coins;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        public int getExpense_coins() {
            return expense_coins;
        }
    }

    /**
     * Unlike the sign-in UserNodeTypesBean, this copy has no constructors and no setExpired_at, so
     * its expiry cannot be changed after the fields are filled.
     */
    public static class UserNodeTypesBean {
        private int id;
        private String name;
        private int level;
        private String status;
        /**
         * A long, so it holds values past 2147483647, unlike the int created_at in UserBean.
         */
        private long expired_at;
        private int used_count;
        private int node_type_id;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        public String getStatus() {
            return status;
        }

        public long getExpired_at() {
            return expired_at;
        }


        public int getUsed_count() {
            return used_count;
        }

        public int getNode_type_id() {
            return node_type_id;
        }
    }
}
