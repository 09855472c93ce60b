/*
 * Holds one stored login entry as a fixed value: the constructor sets all five fields at once, and
 * with only getters and no setters they never change afterwards. created_at is a long number,
 * while login_time keeps its text form.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 登录记录 (login_record 表的一行)
 */
public class LoginRecordResponse {
    private int id;
    private long created_at;
    private String username;
    /**
     * 解密后的密码
     */
    private String password;
    private String login_time;

    public LoginRecordResponse(int id, long created_at, String username, String password, String login_time) {
        this.id = id;
        this.created_at = created_at;
        this.username = username;
        this.password = password;
        this.login_time = login_time;
    }

    public int getId() {
        return id;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getLogin_time() {
        return login_time;
    }
}
