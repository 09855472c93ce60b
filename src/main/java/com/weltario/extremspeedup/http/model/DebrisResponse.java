/*
 * Mutable parameter bundle for a reconnect. It holds the chosen line's country id, name,
 * abbreviation and region id, plus a parent position, the node type list, a token and an Activity.
 * Every field has a plain getter and setter and nothing is validated, so unset ints read 0 and
 * unset references read null.
 */
package com.weltario.extremspeedup.http.model;

import android.app.Activity;
import java.util.List;

/**
 * 重连时经 Handler 传递的参数
 */
public class DebrisResponse {
    private int selectline_country_id;
    private String selectline_name;
    private String selectline_abbr;
    private int selectline_region_id;
    /**
     * A strong reference, so the Activity stays in memory for as long as this bundle is reachable.
     */
    private Activity activity;
    private int fatherposition;
    /**
     * Stored as passed, not copied, so later changes to the caller's list show through the getter.
     */
    private List<NodesResponse.NodeTypesBean> nodeTypesBeanList;
    private String token;

    public int getSelectline_country_id() {
        return selectline_country_id;
    }

    public void setSelectline_country_id(int selectline_country_id) {
        this.selectline_country_id = selectline_country_id;
    }

    public String getSelectline_name() {
        return selectline_name;
    }

    public void setSelectline_name(String selectline_name) {
        this.selectline_name = selectline_name;
    }

    public String getSelectline_abbr() {
        return selectline_abbr;
    }

    public void setSelectline_abbr(String selectline_abbr) {
        this.selectline_abbr = selectline_abbr;
    }

    public int getSelectline_region_id() {
        return selectline_region_id;
    }

    public void setSelectline_region_id(int selectline_region_id) {
        this.selectline_region_id = selectline_region_id;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getFatherposition() {
        return fatherposition;
    }

    public void setFatherposition(int fatherposition) {
        this.fatherposition = fatherposition;
    }

    public List<NodesResponse.NodeTypesBean> getNodeTypesBeanList() {
        return nodeTypesBeanList;
    }

    public void setNodeTypesBeanList(List<NodesResponse.NodeTypesBean> nodeTypesBeanList) {
        this.nodeTypesBeanList = nodeTypesBeanList;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
