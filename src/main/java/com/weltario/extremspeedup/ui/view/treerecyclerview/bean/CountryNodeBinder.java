/*
 * Binds a country-level row of the line-selection tree. The CountryNode stands for a country, or
 * for a region when isRegion() is true. The row shows the name, a flag image loaded by
 * PicassoUtils, an open/close arrow when the node has children, and a collection icon. Tapping the
 * icon flips the node's collected flag and mirrors it into the matching country or region entry of
 * the continents list. It then stores or removes a LineCollectionDao record and refreshes both
 * SelectLineActivity's and SelectLineFragmentOne's static tree adapters. The line type comes from
 * the "selectline_type" preference in the "config" store.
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
import com.weltario.extremspeedup.ui.fragment.SelectLineFragmentOne;
import com.weltario.extremspeedup.utils.PicassoUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.util.List;

public class CountryNodeBinder extends TreeViewBinder {

    /**
     * Response data for every continent, kept by reference. The node's continent, country and
     * region indexes select the entry whose collection flag is updated.
     */
    private List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents;

    public CountryNodeBinder(List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents) {
        this.continents = continents;
    }

    //保存收藏
    private void saveCollection(CountryNode countryNode, int selectType, boolean isSelected) {
        // Persists one node's collection state. The line type read here is used only for deletion,
        // while inserted records carry selectType.
        SPUtils sp_config = new SPUtils("config");
        int line_type = sp_config.getInt("selectline_type", 0);

        LineCollectionDao linecollectiondao = new LineCollectionDao(new DatabaseHelper(App.getContext()));

        // A region node saves its parent country's id, name and picture alongside its own id, name
        // and picture. A country node saves its own id, name and picture with
        // StaticStateUtils.regions_id and empty region fields.
        if (countryNode.isRegion()) {
            //region 项
            SpecifiesLineCollectionResponse linecollection = new SpecifiesLineCollectionResponse
                    (countryNode.getContinentName(), "", StaticStateUtils.continents_id, "", "", countryNode
                            .getCountryId(), countryNode
                            .getCountryName(), countryNode.getCountryPicUrl(), countryNode.getId(), countryNode
                            .getName(), countryNode.getPicUrl(), selectType, "", "", "");
            if (isSelected) {
                linecollectiondao.insert(linecollection);
            } else {
                // Region entries are removed using the node's own id as the region id, together
                // with the line type.
                linecollectiondao.deleteByRegion(countryNode.getId(), line_type);
            }
        } else {
            //country 项
            SpecifiesLineCollectionResponse linecollection = new SpecifiesLineCollectionResponse
                    (countryNode.getContinentName(), "", StaticStateUtils.continents_id,
                            "", "", countryNode
                            .getId(), countryNode
                            .getName(), countryNode.getPicUrl(), StaticStateUtils.regions_id,
                            "", "", selectType, "", "", ""
                    );
            if (isSelected) {
                linecollectiondao.insert(linecollection);
            } else {
                // Country entries are removed by country id, matching the record's country fields
                // above.
                linecollectiondao.deleteByCountry(countryNode.getId(), line_type);
            }
        }

        // Closes the DAO on both the region path and the country path.
        linecollectiondao.close();
    }



    /**
     * Typed factory used by onCreateViewHolder, so bindView can cast back to CountryViewHolder.
     */
    public CountryViewHolder createViewHolder(View view) {
        return new CountryViewHolder(view);
    }



    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, final int position, TreeNode treeNode) {
        // The cast holds because this binder's onCreateViewHolder only builds CountryViewHolder
        // instances.
        bindCountryNode((CountryViewHolder) viewHolder, position, treeNode);
    }


    public void bindCountryNode(final CountryViewHolder holder, final int position, final
    TreeNode treeNode) {
        // Name, flags and picture come from the content, while children and expanded state come
        // from the tree node itself.
        final CountryNode countryNode = (CountryNode) treeNode.getContent();
        holder.nameView.setText(countryNode.getName());

        // The arrow shows only when the node has children. For example, a country with three
        // region children gets an arrow and a country with none does not.
        if (treeNode.getChildren().size() > 0) {
            holder.arrowView.setVisibility(View.VISIBLE);
            // An expanded node gets the open icon and a collapsed one the close icon. Below API 21
            // the getDrawable call without a theme is used.
            if (treeNode.isExpanded()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    holder.arrowView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap
                            .branch_node_status_open));
                } else {
                    holder.arrowView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap
                            .branch_node_status_open, App.getContext().getTheme()));
                }

            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    holder.arrowView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap
                            .branch_node_status_close));
                } else {
                    holder.arrowView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap
                            .branch_node_status_close, App.getContext().getTheme()));
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space in the layout.
            holder.arrowView.setVisibility(View.INVISIBLE);
        }


        //control collection image
        if (countryNode.isCollected()) {
            // The icon reflects the node's collected flag at bind time; the click handler below
            // changes it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                holder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap
                        .branch_node_collection_yes));
            } else {
                holder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap
                        .branch_node_collection_yes, App.getContext().getTheme()));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                holder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap
                        .branch_node_collection_no));
            } else {
                holder.collectionView.setImageDrawable(App.getContext().getResources().getDrawable(R.mipmap
                        .branch_node_collection_no, App.getContext().getTheme()));
            }
        }
        //update show collection and data's collectionflag
        holder.collectionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Read on each tap, so a changed preference applies to the next toggle; defaults
                // to 0.
                SPUtils sp_config = new SPUtils("config");
                int line_type = sp_config.getInt("selectline_type", 0);

                // Each of the four branches flips the flag, updates the response bean, persists,
                // and refreshes both adapters in that order. The database and the lists therefore
                // agree before the rows redraw.
                if (countryNode.isCollected()) {
                    countryNode.setCollected(false);

                    // A country node sets the country's flag at continentIndex/countryIndex; a
                    // region node goes one level deeper with regionIndex.
                    if (!countryNode.isRegion()){
                        //for country
                    (continents.get(countryNode.getContinentIndex())).getNode_countries().get(countryNode
                                .getCountryIndex())
                                .setCountriescollectionflag(false);
                        saveCollection(countryNode,line_type, false);
                        // The activity's tree redraws just this bound position, while the
                        // fragment's whole list is refreshed because this binder holds no position
                        // for it.
                        SelectLineActivity.treeAdapter.notifyItemChanged(position);
                    SelectLineFragmentOne.treeAdapter.notifyDataSetChanged();
                    } else {
                        //for region
                            ((continents.get(countryNode.getContinentIndex()))
                                    .getNode_countries().get(countryNode
                                    .getCountryIndex()))
                                    .getNode_regions().get(countryNode.getRegionIndex())
                                    .setRegionscollectionflag(false);
                        saveCollection(countryNode,line_type, false);
                        SelectLineActivity.treeAdapter.notifyItemChanged(position);
                        SelectLineFragmentOne.treeAdapter.notifyDataSetChanged();
                    }

                } else {
                    // Collecting follows the same steps as uncollecting, with true in place of
                    // false.
                    countryNode.setCollected(true);
                    if (!countryNode.isRegion()){
                        //for country
                        (continents.get(countryNode.getContinentIndex())).getNode_countries().get(countryNode
                                .getCountryIndex())
                                .setCountriescollectionflag(true);
                        saveCollection(countryNode,line_type, true);
                        SelectLineActivity.treeAdapter.notifyItemChanged(position);
                        SelectLineFragmentOne.treeAdapter.notifyDataSetChanged();
                    }else {
                        //for region
                            ((continents.get(countryNode.getContinentIndex()))
                                    .getNode_countries().get(countryNode
                                    .getCountryIndex()))
                                    .getNode_regions().get(countryNode.getRegionIndex())
                                    .setRegionscollectionflag(true);
                            saveCollection(countryNode,line_type, true);
                        SelectLineActivity.treeAdapter.notifyItemChanged(position);
                        SelectLineFragmentOne.treeAdapter.notifyDataSetChanged();
                    }
                }

            }
        });


        // Loads the node's picture URL into the flag view on every bind.
        PicassoUtils.loadCommonPicFromUrl(countryNode.getPicUrl(), holder.countryFlagView);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return CountryNodeBinder.this.createViewHolder(view);
    }

    @Override
    public int getLayoutId() {
        return R.layout.branch_node_item_country;
    }

    @Override
    public int getStatusIconId() {
        // Points at the same arrow view the holder caches, unlike the region binders, which return
        // 0.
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


    /**
     * Caches the arrow, flag, name and collection views from the row layout. nameView and
     * collectionView are private but still reachable from the enclosing binder because this is a
     * nested class.
     */
    class CountryViewHolder extends ViewHolder {
        public ImageView arrowView;
        public ImageView countryFlagView;
        private TextView nameView;
        private ImageView collectionView;

        public CountryViewHolder(View rootView) {
            super(rootView);
            this.arrowView = (ImageView) this.findViewById(R.id.iv_branch_node_status);
            this.countryFlagView = (ImageView) this.findViewById(R.id.iv_branch_node_countryflag);
            this.nameView = (TextView) this.findViewById(R.id.tv_branch_node_name);
            this.collectionView = (ImageView) this.findViewById(R.id.iv_branch_node_collection);
        }
    }
}
