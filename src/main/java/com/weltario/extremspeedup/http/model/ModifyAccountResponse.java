package com.weltario.extremspeedup.http.model;

public class ModifyAccountResponse {
    /**
     * Null until set, so callers must check it before use.
     */
    private String api_token;

    public String getApi_token() {
        return api_token;
    }

    public void setApi_token(String api_token) {
        this.api_token = api_token;
    }
}
