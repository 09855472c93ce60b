/*
 * Carries the data for one top-level search-result row, either a country or a region whose country
 * did not match. It also holds the owning country's identity and the continent and country indexes
 * that locate its bean. Every field except collected and regionIndex is fixed at construction.
 * regionIndex is set separately and matters only for region rows. The layout, status icon and item
 * view ids equal ContinentNode's, so both bind through the binder keyed on
 * branch_node_item_country.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

import com.weltario.extremspeedup.R;

/**
 * A top-level row of the search tree: a country, or (isRegion) a region whose country did not
 * match, carrying that country's id, name and abbr. For a region, setRegionIndex gives its place
 * in its country's region list. getContinentName() gives the node type id, the favourite
 * record's lines_id.
 */
public class CountryNode implements TreeBinderLayout {
    private int id;
    private String name;
    private String abbr;
    private boolean collected;
    private boolean isRegion;
    private int countryId;
    private String countryName;
    private String countryAbbr;
    private int continentIndex;
    private int countryIndex;
    private int nodeTypeId;
    /**
     * Not set by the constructor, so it stays 0, the first region, until setRegionIndex is called.
     */
    private int regionIndex;

    public CountryNode(int id, String name, String abbr, boolean collected, boolean isRegion, int countryId,
                       String countryName, String countryAbbr, int continentIndex, int countryIndex, int nodeTypeId) {
        this.id = id;
        this.name = name;
        this.abbr = abbr;
        this.collected = collected;
        this.isRegion = isRegion;
        this.countryId = countryId;
        this.countryName = countryName;
        this.countryAbbr = countryAbbr;
        this.continentIndex = continentIndex;
        this.countryIndex = countryIndex;
        this.nodeTypeId = nodeTypeId;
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

    public boolean isRegion() {
        return isRegion;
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

    public void setRegionIndex(int regionIndex) {
        this.regionIndex = regionIndex;
    }

    @Override
    public int getLayoutId() {
        return R.layout.branch_node_item_country;
    }

    @Override
    public int getStatusIconId() {
        // A non-zero status icon lets TreeViewAdapter wire the expand toggle on this row, though
        // taps do nothing while the node has no children.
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
