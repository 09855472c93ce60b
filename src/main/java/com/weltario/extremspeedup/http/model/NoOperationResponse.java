/*
 * Pairs a username with a creattime long, both set by the only constructor and printed by toString
 * with the username in single quotes.
 */
package com.weltario.extremspeedup.http.model;

public class NoOperationResponse {

    private String username;
    private long creattime;

    /**
     * No no-argument constructor exists, so every instance starts with both fields supplied by the
     * caller.
     */
    public NoOperationResponse(String username, long creattime) {
        this.username = username;
        this.creattime = creattime;
    }

    public long getCreattime() {
        return creattime;
    }

    public String getUsername() {
        return username;
    }

    public void setCreattime(long creattime) {
        this.creattime = creattime;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "NoOperationResponse{" +
                "username='" + username + '\'' +
                ", creattime=" + creattime +
                '}';
    }
}
