/*
 * Binds a region row whose tree node sits under a continent node in the line-selection tree,
 * showing the region name and a collection icon. A tap on the icon flips the RegionNode's
 * collected flag and copies it into the matching region of the NodeContinentsBean given to the
 * constructor. It then inserts or deletes a LineCollectionDao record and redraws the row. The line
 * type for the record comes from the "selectline_type" value in the "config" SPUtils store,
 * defaulting to 0. The TreeViewBinder overrides at the end supply the row's layout and view ids.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LineCollectionDao;
import com.weltario.extremspeedup.http.model.SpecifiesLineCollectionResponse;
import com.weltario.extremspeedup.http.model.SpecifiesLineResponse;
import com.weltario.extremspeedup.ui.fragment.SelectLineFragmentOne;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

public class ContinentNodeBinder extends TreeViewBinder {

    /**
     * Response data behind the tree. Its country and region lists are indexed with the
     * RegionNode's country and region indexes, so the stored collection flag stays in step with
     * the node.
     */
    private SpecifiesLineResponse.LinesBean.NodeContinentsBean continentNode;

    public ContinentNodeBinder(SpecifiesLineResponse.LinesBean.NodeContinentsBean continentNode) {
        this.continentNode = continentNode;
    }


    /**
     * Caches the name text and the collection icon, looked up once from the row layout.
     */
    class ContinentViewHolder extends ViewHolder {
        public TextView nameView;
        public ImageView collectionView;

        public ContinentViewHolder(View view) {
            super(view);
            nameView = (TextView) findViewById(R.id.tv_branch_node_name);
            collectionView = (ImageView) findViewById(R.id.iv_branch_node_collection);
        }
    }

    /**
     * Typed factory used by onCreateViewHolder, so bindView can cast the holder back to
     * ContinentViewHolder.
     */
    public ContinentViewHolder createViewHolder(View view) {
        return new ContinentViewHolder(view);
    }



    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, final int position, TreeNode treeNode) {
        // The cast holds because this binder's onCreateViewHolder only builds ContinentViewHolder
        // instances.
        bindContinentNode((ContinentViewHolder) viewHolder, position, treeNode);
    }


    public void bindContinentNode(ContinentViewHolder holder, final int position, final TreeNode treeNode) {
        // Requires a parent tree node whose content is a ContinentNode, while the row's own
        // content is a RegionNode.
        final ContinentNode continent = (ContinentNode) treeNode.getParent().getContent();
        final RegionNode region = (RegionNode) treeNode.getContent();
        holder.nameView.setText(region.getRegionName());

        if (region.isCollected()) {
            // getDrawable(int, Theme) exists only from API 21 (Lollipop), so older devices take
            // the one-argument form. Both branches load the same drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                holder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap.branch_node_collection_yes));
            } else {
                holder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap.branch_node_collection_yes, App.getContext().getTheme()));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                holder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap.branch_node_collection_no));
            } else {
                holder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap.branch_node_collection_no, App.getContext().getTheme()));
            }
        }

        // The listener captures region, continent and position from this bind call, so it acts on
        // the node the row showed when it was bound.
        holder.collectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SPUtils sp_config = new SPUtils("config");
                // Selection line type from preferences, 0 when unset. It is passed on as the
                // record's selectType.
                int line_type = sp_config.getInt("selectline_type", 0);
                // Flip the node's flag, then mirror it into the response bean at the node's
                // country and region index before persisting, so both sources agree.
                if (region.isCollected()) {
                    region.setCollected(false);
                } else {
                    region.setCollected(true);
                }
                (continentNode.getNode_countries().get(region.getCountryIndex())).getNode_regions().get(region.getRegionIndex()).setRegionscollectionflag(region.isCollected());
                // Collected after the flip means a record is inserted; not collected means it is
                // deleted by region id.
                saveRegionCollection(continent, region, line_type, region.isCollected());
                // Redraws only this row through the adapter held statically by
                // SelectLineFragmentOne, which rebinds the icon from the new flag.
                SelectLineFragmentOne.treeAdapter.notifyItemChanged(position);
            }

        });

    }

    //保存收藏
    private void saveRegionCollection(ContinentNode continent, RegionNode region, int selectType, boolean isSelected) {
        // The delete uses this freshly read line type, while the inserted record carries the
        // selectType argument; both come from the same preference key.
        SPUtils sp_config = new SPUtils("config");
        int line_type = sp_config.getInt("selectline_type", 0);
        LineCollectionDao linecollectiondao = new LineCollectionDao(new DatabaseHelper(App.getContext()));
        // The record combines the region's continent name, id, name and picture URL with the
        // parent continent's id, name and abbreviation and the shared
        // StaticStateUtils.continents_id. The other text slots hold empty strings.
        SpecifiesLineCollectionResponse linecollection = new SpecifiesLineCollectionResponse(
                region.getContinentName(), "", StaticStateUtils.continents_id, "", "", continent.getId(), continent.getName(),
                continent.getAbbr(), region.getRegionId(), region.getRegionName(), region.getRegionPicUrl(), selectType,
                "", "", "");
        if (isSelected) {
            linecollectiondao.insert(linecollection);
        } else {
            linecollectiondao.deleteByRegion(region.getRegionId(), line_type);
        }

        // Closes the DAO opened above after either the insert or the delete.
        linecollectiondao.close();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        // Delegates to the typed factory so bindView's cast succeeds.
        return ContinentNodeBinder.this.createViewHolder(view);
    }

    @Override
    public int getLayoutId() {
        return R.layout.branch_node_item_regions;
    }

    @Override
    public int getStatusIconId() {
        // Region rows give no status icon id, whereas CountryNodeBinder returns its arrow image id
        // here.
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
