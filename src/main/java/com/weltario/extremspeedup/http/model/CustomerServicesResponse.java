/*
 * Carries one potato_url string, null until set, with a plain getter and setter.
 */
package com.weltario.extremspeedup.http.model;

public class CustomerServicesResponse {
    private String potato_url;

    public String getPotato_url() {
        return potato_url;
    }

    public void setPotato_url(String potato_url) {
        this.potato_url = potato_url;
    }
}
