/*
 * Holds a country's display data and favourite flag for one row of a continent page. It also keeps
 * the node type id stored with favourites and the country's index into the continent's country
 * list. Its layout, status icon and item view ids match ContinentBinder's, so the adapter picks
 * that binder and wires the arrow as the expand toggle.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

import com.weltario.extremspeedup.R;

/**
 * A country row on a continent page. countryIndex is the country's place in the continent's
 * country list.
 */
public class ContinentNode implements TreeBinderLayout {
    private int id;
    private String name;
    private String abbr;
    private boolean collected;
    private int nodeTypeId;
    /**
     * Must be a valid index into NodeContinentsBean.getNode_countries(), because ContinentBinder
     * writes the favourite flag back through it.
     */
    private int countryIndex;

    public ContinentNode(int id, String name, String abbr, boolean collected, int nodeTypeId, int countryIndex) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
        this.collected = collected;
        this.nodeTypeId = nodeTypeId;
        this.countryIndex = countryIndex;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAbbr() {
        return abbr;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public int getNodeTypeId() {
        return nodeTypeId;
    }

    public int getCountryIndex() {
        return countryIndex;
    }

    @Override
    public int getLayoutId() {
        return R.layout.branch_node_item_country;
    }

    @Override
    public int getStatusIconId() {
        return R.id.iv_branch_node_status;
    }

    @Override
    public int getIndentLayoutId() {
        return 0;
    }

    @Override
    public int getItemViewId() {
        return R.id.rl_branch_node;
    }
}
