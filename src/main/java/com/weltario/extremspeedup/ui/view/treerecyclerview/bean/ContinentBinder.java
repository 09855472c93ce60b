/*
 * Binds country rows on a continent page and keeps each favourite in sync in three places. These
 * are the ContinentNode's flag, the matching country bean inside continentNode, and the local
 * collection database. A star tap flips the flag, writes the bean, then inserts or deletes a
 * database record for the line type read from the "config" preferences. Finally it asks the shared
 * SelectLineFragmentOne.treeAdapter to redraw just that row. The arrow shows open or closed only
 * for nodes with children.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

import android.graphics.drawable.Drawable;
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
import com.weltario.extremspeedup.utils.PicassoUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

/**
 * Binds the country rows (ContinentNode) of one continent page; continentNode is the bean whose
 * country flags follow each star toggle.
 */
public class ContinentBinder extends TreeViewBinder {

    /**
     * Continent bean whose country list is indexed by ContinentNode.getCountryIndex(). An index
     * outside that list throws when the star is tapped.
     */
    private SpecifiesLineResponse.LinesBean.NodeContinentsBean continentNode;

    public ContinentBinder(SpecifiesLineResponse.LinesBean.NodeContinentsBean continentNode) {
        this.continentNode = continentNode;
    }

    /**
     * Looks up the four views once per holder; the ids must exist in branch_node_item_country.
     */
    class CountryViewHolder extends ViewHolder {
        public ImageView arrowView;
        public ImageView countryFlagView;
        public TextView nameView;
        public ImageView collectionView;

        public CountryViewHolder(View rootView) {
            super(rootView);
            arrowView = (ImageView) findViewById(R.id.iv_branch_node_status);
            countryFlagView = (ImageView) findViewById(R.id.iv_branch_node_countryflag);
            nameView = (TextView) findViewById(R.id.tv_branch_node_name);
            collectionView = (ImageView) findViewById(R.id.iv_branch_node_collection);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new CountryViewHolder(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, final int position, TreeNode treeNode) {
        final CountryViewHolder holder = (CountryViewHolder) viewHolder;
        final ContinentNode country = (ContinentNode) treeNode.getContent();
        holder.nameView.setText(country.getName());

        if (treeNode.getChildren().size() > 0) {
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.arrowView.setImageDrawable(getDrawable(treeNode.isExpanded() ? R.mipmap.branch_node_status_open : R.mipmap.branch_node_status_close));
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space in the layout for childless rows.
            holder.arrowView.setVisibility(View.INVISIBLE);
        }
        holder.collectionView.setImageDrawable(getDrawable(country.isCollected() ? R.mipmap.branch_node_collection_yes : R.mipmap.branch_node_collection_no));

        holder.collectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPUtils sp_config = new SPUtils("config");
                // Line type defaults to 0 when it was never saved. It is stored with the new
                // record and is also the delete key.
                int line_type = sp_config.getInt("selectline_type", 0);
                // The node is flipped first so that the bean, the database and the redraw all read
                // the new value.
                country.setCollected(!country.isCollected());
                continentNode.getNode_countries().get(country.getCountryIndex()).setCountriescollectionflag(country.isCollected());
                saveCollection(country, line_type, country.isCollected());
                // Uses the position captured at bind time and the adapter held in a static field
                // of SelectLineFragmentOne, which must be set before any tap.
                SelectLineFragmentOne.treeAdapter.notifyItemChanged(position);
            }
        });

        // The abbr is passed as the picture URL for the flag image.
        PicassoUtils.loadCommonPicFromUrl(country.getAbbr(), holder.countryFlagView);
    }

    //保存收藏
    private void saveCollection(ContinentNode country, int selectType, boolean isSelected) {
        // A new helper and DAO are created for each tap and closed at the end.
        LineCollectionDao linecollectiondao = new LineCollectionDao(new DatabaseHelper(App.getContext()));
        if (isSelected) {
            // The insert fills the country-level fields, plus the continent and region ids taken
            // from StaticStateUtils. Empty strings go into the remaining text fields.
            linecollectiondao.insert(new SpecifiesLineCollectionResponse(
                    country.getNodeTypeId(), "", StaticStateUtils.continents_id, "", "", country.getId(), country.getName(),
                    country.getAbbr(), StaticStateUtils.regions_id, "", "", selectType, "", "", ""));
        } else {
            // Deleting matches both country id and line type, so records saved under other line
            // types remain.
            linecollectiondao.deleteByCountry(country.getId(), selectType);
        }
        linecollectiondao.close();
    }

    private Drawable getDrawable(int resId) {
        // Before Lollipop only the theme-less overload exists; from Lollipop on, the app theme is
        // passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return App.getContext().getResources().getDrawable(resId);
        }
        return App.getContext().getResources().getDrawable(resId, App.getContext().getTheme());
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
        // Row clicks bind to rl_branch_node rather than to the whole item view.
        return R.id.rl_branch_node;
    }
}
