/*
 * Mutable holder of one name string, set and read through its getter and setter.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 应用列表的分组标题
 */
public class AppInfoPassVPNTitleResponse {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
