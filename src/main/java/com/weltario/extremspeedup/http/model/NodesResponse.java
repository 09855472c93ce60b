/*
 * Models the node catalogue as a tree: each node type holds its regions, and each region holds its
 * nodes, so a caller walks getNode_types, then getNode_regions, then getNodes to reach one server
 * entry. The user's own node types come in a separate list whose element type adds nothing to the
 * sign-in version, so both responses can feed the same code. Apart from index, which setIndex
 * changes, fields are only read here, and an unset list returns null rather than an empty list.
 */
package com.weltario.extremspeedup.http.model;

import java.util.List;

/**
 * 节点类型列表 (/api/client/v1/nodes, /api/client/v3/nodes)
 */
public class NodesResponse {
    private boolean show_icon;
    private List<UserNodeTypesBean> user_node_types;
    private List<NodeTypesBean> node_types;

    public boolean isShow_icon() {
        return show_icon;
    }

    public List<UserNodeTypesBean> getUser_node_types() {
        return user_node_types;
    }

    public List<NodeTypesBean> getNode_types() {
        return node_types;
    }

    /**
     * 与登录返回的用户节点类型相同，存入同一张表
     */
    public static class UserNodeTypesBean extends SigninResponseV2.UserNodeTypesBean {
    }

    public static class NodeTypesBean {
        private int id;
        private String name;
        private String description;
        private int expense_coins;
        private int level;
        private int tab_id;
        /**
         * 列表中的位置，只在客户端使用
         */
        private int index;
        private List<NodeRegionsBean> node_regions;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getExpense_coins() {
            return expense_coins;
        }

        public int getLevel() {
            return level;
        }

        public int getTab_id() {
            return tab_id;
        }

        public int getIndex() {
            return index;
        }

        /**
         * The only setter in this tree. The field starts at 0, so every entry reads as position 0
         * until a caller assigns it, e.g. setIndex(2) for the third item of a list.
         */
        public void setIndex(int index) {
            this.index = index;
        }

        public List<NodeRegionsBean> getNode_regions() {
            return node_regions;
        }

        public static class NodeRegionsBean {
            private int id;
            private String name;
            private String abbr;
            private List<NodesBean> nodes;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getAbbr() {
                return abbr;
            }

            public List<NodesBean> getNodes() {
                return nodes;
            }

            /**
             * url、port、password、encrypt_method 为 AES 加密串
             */
            public static class NodesBean {
                private int id;
                private String name;
                private String url;
                /**
                 * Kept as a String like url and password because the server sends it as an
                 * encrypted string; it has to be decrypted before it can be parsed as a number.
                 */
                private String port;
                private String password;
                private String encrypt_method;
                /**
                 * A plain int, unlike the encrypted fields beside it, so it can be read directly.
                 */
                private int connections_count;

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

                public int getConnections_count() {
                    return connections_count;
                }
            }
        }
    }
}
