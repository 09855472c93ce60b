package com.weltario.extremspeedup.http.model;

/**
 * 连接自选线路 (/api/client/v1/nodes/customize_connect)
 */
public class SelectedLinesServerConnectResponse {
    private int tab_id;
    private boolean user_node_type_is_expired;
    private boolean is_consumed;
    /**
     * AES 加密
     */
    private String proxy_session_token;
    private UserNodeTypeBean user_node_type;
    private UserBean user;
    private NodeBean node;

    public int getTab_id() {
        return tab_id;
    }

    public boolean isUser_node_type_is_expired() {
        return user_node_type_is_expired;
    }

    public boolean isIs_consumed() {
        return is_consumed;
    }

    public String getProxy_session_token() {
        return proxy_session_token;
    }

    public UserNodeTypeBean getUser_node_type() {
        return user_node_type;
    }

    public UserBean getUser() {
        return user;
    }

    public NodeBean getNode() {
        return node;
    }

    public static class UserNodeTypeBean {
        private int id;
        private long expired_at;

        public int getId() {
            return id;
        }

        public long getExpired_at() {
            return expired_at;
        }
    }

    public static class UserBean {
        private int current_coins;

        public int getCurrent_coins() {
            return current_coins;
        }
    }

    /**
     * 除 id 外均为 AES 加密串
     */
    public static class NodeBean {
        private int id;
        private String name;
        private String url;
        private String port;
        private String password;
        private String encrypt_method;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public String getPort() {
            return port;
        }

        public String getPassword() {
            return password;
        }

        public String getEncrypt_method() {
            return encrypt_method;
        }
    }
}
