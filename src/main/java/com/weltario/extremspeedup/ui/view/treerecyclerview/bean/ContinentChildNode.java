/*
 * Plain data for a region shown beneath a matching country in the search tree. It keeps the
 * region's own id, name, abbr and favourite flag, together with its country's identity and the
 * continent, country and region indexes. With these, a handler can reach the source bean and build
 * a favourite record without walking the tree. Its layout ids tie it to branch_node_item_regions
 * with no status icon, so the adapter never offers it a toggle.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

import com.weltario.extremspeedup.R;

/**
 * A region row under a CountryNode in the search tree, with its country's id, name and abbr and
 * the three indexes that locate its bean. getContinentName() gives the node type id, the
 * favourite record's lines_id.
 */
public class ContinentChildNode implements TreeBinderLayout {
    private int id;
    private String name;
    private String abbr;
    /**
     * The only field with a setter; every other field is fixed at construction.
     */
    private boolean collected;
    private int countryId;
    private String countryName;
    private String countryAbbr;
    private int continentIndex;
    private int countryIndex;
    private int nodeTypeId;
    private int regionIndex;

    public ContinentChildNode(int id, String name, String abbr, boolean collected, int countryId, String countryName,
                              String countryAbbr, int continentIndex, int countryIndex, int nodeTypeId, int regionIndex) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
        this.collected = collected;
        this.countryId = countryId;
        this.countryName = countryName;
        this.countryAbbr = countryAbbr;
        this.continentIndex = continentIndex;
        this.countryIndex = countryIndex;
        this.nodeTypeId = nodeTypeId;
        this.regionIndex = regionIndex;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return abbr;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryPicUrl() {
        return countryAbbr;
    }

    public int getContinentIndex() {
        return continentIndex;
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
        // Zero makes TreeViewAdapter skip the status-icon lookup, so these rows never raise
        // onNodeToggle.
        return 0;
    }

    @Override
    public int getIndentLayoutId() {
        return 0;
    }

    @Override
    public int getItemViewId() {
        // Clicks bind to rl_branch_node when the inflated row contains it, and to the whole row
        // otherwise.
        return R.id.rl_branch_node;
    }
}
