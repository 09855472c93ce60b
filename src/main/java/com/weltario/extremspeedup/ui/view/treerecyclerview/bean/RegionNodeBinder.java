/*
 * Binds a region row whose content is a ContinentChildNode, showing its name and a collection
 * icon. Tapping the icon flips the node's collected flag and mirrors it into the region entry of
 * the continents list, found through the node's continent, country and region indexes. It then
 * inserts or deletes a LineCollectionDao record. Only SelectLineActivity's static tree adapter is
 * refreshed, at the row's bound position. The line type comes from the "selectline_type"
 * preference in the "config" store, defaulting to 0.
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
import com.weltario.extremspeedup.ui.activity.SelectLineActivity;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.util.List;

public class RegionNodeBinder extends TreeViewBinder {


    /**
     * Response data for every continent, kept by reference and indexed by each child node's
     * continent, country and region indexes.
     */
    private List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents;

    public RegionNodeBinder(List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents) {
        this.continents = continents;
    }

    //保存收藏
    private void saveCollection(ContinentChildNode child, int selectType, boolean isSelected) {


        // Read again here and used only by the delete. The inserted record carries selectType,
        // which the caller takes from the same key.
        SPUtils sp_config = new SPUtils("config");
        int line_type = sp_config.getInt("selectline_type", 0);


        LineCollectionDao linecollectiondao = new LineCollectionDao(new DatabaseHelper(App.getContext()));

        // The record holds the child's continent name, its country id, name and picture, and its
        // own region id, name and picture, plus StaticStateUtils.continents_id, with empty strings
        // elsewhere.
        SpecifiesLineCollectionResponse linecollection = new SpecifiesLineCollectionResponse
                (child.getContinentName(), "", StaticStateUtils
                        .continents_id, "", "", child
                        .getCountryId(), child
                        .getCountryName(), child.getCountryPicUrl(), child.getId(), child.getName(), child.getPicUrl(),selectType,
                        "", "", "");


        if (isSelected) {
            linecollectiondao.insert(linecollection);
        } else {
            // Removal is keyed by the child's id as region id plus the line type.
            linecollectiondao.deleteByRegion(child.getId(), line_type);
        }

        // Closes the DAO after either the insert or the delete.
        linecollectiondao.close();
    }

    /**
     * Typed factory used by onCreateViewHolder, so bindView can cast back to RegionViewHolder.
     */
    public RegionViewHolder createViewHolder(View view) {
        return new RegionViewHolder(view);
    }


    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, final int position, TreeNode
            treeNode) {
        bindRegionNode((RegionViewHolder) viewHolder, position, treeNode);
    }

    public void bindRegionNode(RegionViewHolder viewHolder, final int position, TreeNode treeNode) {
        // The content must be a ContinentChildNode, or this cast throws.
        final ContinentChildNode child = (ContinentChildNode) treeNode.getContent();

        viewHolder.nameView.setText(child.getName());

        //control collection image
        if (child.isCollected()) {
            // getDrawable(int, Theme) exists only from API 21, so older devices use the
            // one-argument form for the same drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(
                        R.mipmap.branch_node_collection_yes));
            } else {
                viewHolder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(
                        R.mipmap.branch_node_collection_yes, App.getContext().getTheme()));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(
                        R.mipmap.branch_node_collection_no));
            } else {
                viewHolder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(
                        R.mipmap.branch_node_collection_no, App.getContext().getTheme()));
            }
        }
        //modify line collection
        viewHolder.collectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh SPUtils on each tap reads the current line type, which is passed on as
                // selectType.
                SPUtils sp_config = new SPUtils("config");
                int line_type = sp_config.getInt("selectline_type", 0)
                        ;

                // The node flag changes first, then the response bean, then the database, so all
                // three hold the same value.
                if (child.isCollected()) {
                    child.setCollected(false);
                    ((((continents.get(child.getContinentIndex())).getNode_countries().get(child.getCountryIndex())).getNode_regions().get(child.getRegionIndex()))).setRegionscollectionflag(false);
                    saveCollection(child, line_type,false);
                } else {
                    child.setCollected(true);
                    ((((continents.get(child.getContinentIndex())).getNode_countries().get(child.getCountryIndex())).getNode_regions().get(child.getRegionIndex()))).setRegionscollectionflag(true);
                    saveCollection(child,line_type,  true);
                }

                // Runs after either branch. The position is the one captured when this row was
                // bound.
                SelectLineActivity.treeAdapter.notifyItemChanged(position);

            }
        });
    }

    /**
     * Caches the name text and collection icon looked up from the region row layout.
     */
    class RegionViewHolder extends ViewHolder {

        public TextView nameView;
        public ImageView collectionView;

        public RegionViewHolder(View view) {
            super(view);
            nameView = (TextView) findViewById(R.id.tv_branch_node_name);
            collectionView = (ImageView) findViewById(R.id.iv_branch_node_collection);
        }

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return RegionNodeBinder.this.createViewHolder(view);
    }

    @Override
    public int getLayoutId() {
        // Uses the same region row layout as ContinentNodeBinder, so both holders look up the same
        // view ids.
        return R.layout.branch_node_item_regions;
    }

    @Override
    public int getStatusIconId() {
        // Region rows supply no status icon id.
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
