/*
 * Shows the user's saved countries and regions as RecyclerView rows, each with a flag, a name, an
 * elite crown and a collect icon. A row's regions id decides its kind: a value equal to
 * StaticStateUtils.regions_id marks a whole country, and any other value marks a region. That kind
 * picks the shown name, the delete call in deleteCollection and the arguments passed to
 * SelectLineActivity.connectToNode. Tapping the collect icon deletes the entry from the local
 * database, removes it from the backing list and refreshes the rows. Tapping the row starts a
 * connection.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LineCollectionDao;
import com.weltario.extremspeedup.http.model.SpecifiesLineCollectionResponse;
import com.weltario.extremspeedup.ui.activity.SelectLineActivity;
import com.weltario.extremspeedup.utils.PicassoUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.util.List;

/**
 * SelectLineCollectionAdapter  选择线路收藏列表适配器
 */
public class SelectLineCollectionAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * Backing list shared with the caller; un-collect removes rows from it directly, and setItems
     * swaps the reference.
     */
    private List<SpecifiesLineCollectionResponse> items;
    private LayoutInflater inflater;
    /**
     * Preferences file "config", read only for the "selectline_type" value passed to the DAO
     * deletes.
     */
    private SPUtils prefs;

    public SelectLineCollectionAdapter(Activity activity, List<SpecifiesLineCollectionResponse> items) {
        this.inflater = LayoutInflater.from(activity);
        this.items = items;
        this.activity = activity;
        this.prefs = new SPUtils("config");
    }

    // 从本地数据库删除该国家或地区的收藏
    private void deleteCollection(int id, int regionId) {
        // The stored line type, 0 when unset, is passed as the type argument to whichever delete
        // runs.
        final int type = prefs.getInt("selectline_type",0);
        // A new helper and DAO are built on the application context for each delete.
        LineCollectionDao lineCollectionDao = new LineCollectionDao(new DatabaseHelper(App.getContext()));
        // A country entry is deleted by its country id, and a region entry by its region id; both
        // use the same type.
        if (regionId == StaticStateUtils.regions_id){
            lineCollectionDao.deleteByCountry(id,type);
        } else {
            lineCollectionDao.deleteByRegion(regionId,type);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list, so removing from items before the notify calls keeps
        // the count in step with the rows.
        return this.items.size();
    }

    /**
     * Caches the views of one recycler_selectlinecollection row, looked up once in the
     * constructor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView flagView;         //国家标志
        private TextView nameView;          //名字
        private ImageView crownView;        //皇冠标志
        private ImageView collectView;      //收藏
        private RelativeLayout collectLayout;   //收藏layout

        public ViewHolder(View view) {
            super(view);
            this.flagView = (ImageView) view.findViewById(R.id.iv_collection_countryflag);
            this.nameView = (TextView) view.findViewById(R.id.tv_collection_name);
            this.crownView = (ImageView) view.findViewById(R.id.iv_collection_crown);
            this.collectView = (ImageView) view.findViewById(R.id.iv_collection);
            this.collectLayout = (RelativeLayout) view.findViewById(R.id.rl_collection);
        }
    }

    public void bindViewHolder(final ViewHolder holder, final int position) {

        // Ids and names are read once at bind time and captured by the collect listener below.
        final int id = items.get(position).getCountries_id();
        final int regionId = items.get(position).getRegions_id();
        final String name = items.get(position).getCountries_name();
        final String regionName = items.get(position).getRegions_name();

        /**
         * 设置名字
         */
        if (regionId == StaticStateUtils.regions_id) { //选择的是国家
            holder.nameView.setText(name);
        } else { //选择的是地区
            holder.nameView.setText(regionName);
        }
        /**
         *  后台告诉是否是精英服务器，
         *  如果是精英服务器，显示皇冠，否则不显示皇冠
         */
        if (items.get(position).getServer_type() == 0) { //非精英服务器
            holder.crownView.setVisibility(View.GONE);
        } else { //精英服务器
            holder.crownView.setVisibility(View.VISIBLE);
        }
        /**
         * 设置点击事件
         * 1，取消收藏，从数据库中删除改数据，刷新界面
         */
        holder.collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                            // The database entry is deleted before the list entry at the bound
                            // position.
                            deleteCollection(id, regionId);

                            /**
                             * 刷新界面
                             */
                            items.remove(position);
                            notifyItemRemoved(position);
                            // The full rebind re-runs bindViewHolder for the remaining rows, so
                            // their listeners capture their new positions.
                            notifyDataSetChanged();
            }
        });
        /**
         * 点击，直接连接该国家，或者该地区
         */
        holder.collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the collect listener, this one reads the item from the list when clicked.
                int countries_id = items.get(position).getCountries_id();
                String countries_abbr = items.get(position).getCountries_abbr();
                String countries_name;
                // A country passes -1 and its country name. A region passes its own regions id and
                // its region name in the name slot, for example regions id 7 with its region name.
                int regions_id = -1;
                if (items.get(position).getRegions_id() == StaticStateUtils.regions_id){ //国家
                     countries_name = items.get(position).getCountries_name();
                } else { //地区
                    regions_id = items.get(position).getRegions_id();
                    countries_name = items.get(position).getRegions_name();
                }

                SelectLineActivity.connectToNode(activity, false, countries_id, countries_name, countries_abbr, regions_id);
            }
        });

        /**
         * 设置国家标志
         */
        PicassoUtils.loadCommonPicFromUrl(items.get(position).getCountries_abbr(), holder.flagView);

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from inflateViewHolder.
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent only supplies
        // layout params.
        View view = inflater.inflate(R.layout.recycler_selectlinecollection, parent, false);
        return new ViewHolder(view);
    }

    public void setItems(List<SpecifiesLineCollectionResponse> items) {
        // No notify call is made here, so a caller that swaps the list must notify the adapter for
        // the change to show.
        this.items = items;
    }
}
