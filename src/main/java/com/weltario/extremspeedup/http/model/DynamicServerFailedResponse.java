/*
 * Immutable record of a failed dynamic server connection. The user name, server url, creation time
 * and user id are set once in the constructor and exposed through getters only.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 动态服务器连接失败记录 (dynamic_server_failed 表的一行)
 */
public class DynamicServerFailedResponse {
    private String username;
    private String url;
    private long createtime;
    private int userid;

    public DynamicServerFailedResponse(String username, String url, long createtime, int userid) {
        this.username = username;
        this.url = url;
        this.createtime = createtime;
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public String getUrl() {
        return url;
    }

    public long getCreatetime() {
        return createtime;
    }

    public int getUserid() {
        return userid;
    }
}
