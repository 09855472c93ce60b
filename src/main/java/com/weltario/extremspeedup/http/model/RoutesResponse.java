/*
 * Holds the route-rule source addresses: a domestic flag, an update time as an int, and four
 * strings in two pairs, d2o and o2d plus their glo_ variants. The getters return all of them
 * unchanged.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 路由规则文件地址 (/api/client/v3/commons/routes)
 */
public class RoutesResponse {
    private boolean is_domestic;
    private int updated_at;
    private String d2o;
    private String o2d;
    private String glo_d2o;
    private String glo_o2d;

    public boolean isIs_domestic() {
        return is_domestic;
    }

    public int getUpdated_at() {
        return updated_at;
    }

    public String getD2o() {
        return d2o;
    }

    public String getO2d() {
        return o2d;
    }

    public String getGlo_d2o() {
        return glo_d2o;
    }

    public String getGlo_o2d() {
        return glo_o2d;
    }
}
