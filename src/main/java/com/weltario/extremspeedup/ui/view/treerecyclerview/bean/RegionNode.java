/*
 * Holds one region's display data and favourite flag for a row beneath a country on a continent
 * page. It also keeps the node type id and the country and region indexes that locate its bean.
 * collected is the only field that can change after construction. It shares the region layout id
 * with ContinentChildNode.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

import com.weltario.extremspeedup.R;

/**
 * A region row under a ContinentNode. countryIndex and regionIndex locate its bean in the
 * continent's country and region lists. getContinentName() gives the node type id, the
 * favourite record's lines_id.
 */
public class RegionNode implements TreeBinderLayout {
    private int id;
    private String name;
    private String abbr;
    private boolean collected;
    /**
     * Index into the continent's country list; paired with regionIndex, it reaches the region
     * bean.
     */
    private int countryIndex;
    private int nodeTypeId;
    private int regionIndex;

    public RegionNode(int id, String name, String abbr, boolean collected, int countryIndex, int nodeTypeId, int regionIndex) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
        this.collected = collected;
        this.countryIndex = countryIndex;
        this.nodeTypeId = nodeTypeId;
        this.regionIndex = regionIndex;
    }

    public int getRegionId() {
        return id;
    }

    public String getRegionName() {
        return name;
    }

    public String getRegionPicUrl() {
        return abbr;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public int getCountryIndex() {
        return countryIndex;
    }

    public int getContinentName() {
        return nodeTypeId;
    }

    public int getRegionIndex() {
        return regionIndex;
    }

    @Override
    public int getLayoutId() {
        return R.layout.branch_node_item_regions;
    }

    @Override
    public int getStatusIconId() {
        // Zero means no status icon, so the adapter attaches no toggle to region rows.
        return 0;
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
