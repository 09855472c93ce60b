/*
 * Shows editable configuration lines in a RecyclerView and writes each edit or deletion back to a
 * file. Each row displays one string. Its delete icon removes the entry, and its body opens an
 * edit dialog whose save replaces the entry. Both paths rewrite the whole list to the file chosen
 * by App.isDomesticMode and report a failed write with a toast. The list is shared with the caller
 * and changed in place.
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
import com.weltario.extremspeedup.ui.dialog.ConfigEditDialog;
import com.weltario.extremspeedup.ui.activity.AppInfoPassVPNActivity;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.List;

/**
 * VPN
 */

public class VPNConfigurationDisplayAdapter extends RecyclerView.Adapter<VPNConfigurationDisplayAdapter.VPNConfigurationDisplayViewHolder> {

    private LayoutInflater inflater;
    private Activity activity;
    //数据集合
    private List<String> configs;

    /**
     * The list is kept by reference, so add, edit and delete change the caller's list too.
     */
    public VPNConfigurationDisplayAdapter(Activity activity, List<String> configs) {
        this.activity = activity;
        this.configs = configs;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public VPNConfigurationDisplayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row is inflated with the parent but not attached, so it takes the RecyclerView's
        // layout parameters.
        View contentView = inflater.inflate(R.layout.recycler_vpnconfigurationdisplay, parent, false);

        return new VPNConfigurationDisplayViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(final VPNConfigurationDisplayViewHolder holder, final int position) {

        //设置数据显示
        holder.content.setText(configs.get(position));
        //设置删除
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the entry the row shows now; a tap before the list is laid out again
                // after a removal has no position and is ignored.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    removeItem(holder.getAdapterPosition());
                }
            }
        });
        // Keeping the holder rather than the bound position lets the dialog edit whatever entry
        // sits in the row when it is tapped.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry the row shows now, as for delete.
                final int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                // A new dialog is created on each tap and prefilled with the current text. Close
                // only dismisses it, so unsaved edits are dropped.
                final ConfigEditDialog editDialog = new ConfigEditDialog(activity);
                editDialog.setContent(configs.get(index));
                editDialog.closeDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editDialog.dismiss();
                    }
                });
                editDialog.save(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank input is refused with a toast, and the dialog stays open.
                        if (StringUtils.isBlank(editDialog.getContent())) {
                            ToastUtils.showLongToast(App.getContext().getString(R.string.et_vpneditconfiguration_content));
                            return;
                        }
                        //缓存到本地文件
                        configs.set(index, editDialog.getContent());
                        // The list is updated before the write, so the file receives the edited
                        // line. The path depends on the mode at save time. If the write fails, the
                        // list still holds the new text, and only the redraw and the dismiss are
                        // skipped.
                        if (AppInfoPassVPNActivity.writeLinesToFile(App.isDomesticMode() ? StaticStateUtils.targetFilePath_d2o : StaticStateUtils.targetFilePath_o2d, configs)) {
                            notifyDataSetChanged();
                            editDialog.dismiss();
                            ToastUtils.showLongToast(App.getContext().getString(R.string.error_vpneditconfiguration_success));
                        } else {
                            ToastUtils.showLongToast(App.getContext().getString(R.string.error_vpneditconfiguration_content));
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, because its size is read directly.
        return configs.size();
    }

    /**
     * 删除指定条目
     * 同时需要删除文件中的实体
     *
     * @param index
     */
    public void removeItem(int index) {
        // Removing from the list first lets the rewrite below persist only the remaining entries.
        // When the write fails, the entry goes back and an error toast shows, as for an edit.
        String removed = configs.remove(index);
        // notifyItemRemoved animates the removal, and notifyDataSetChanged then rebinds every row.
        notifyItemRemoved(index);
        notifyDataSetChanged();
        //缓存到本地文件
        if (!AppInfoPassVPNActivity.writeLinesToFile(App.isDomesticMode() ? StaticStateUtils.targetFilePath_d2o : StaticStateUtils.targetFilePath_o2d, configs)) {
            // Reinserting at the same index restores the order: if removing index 1 of [a, b, c]
            // fails to persist, the list becomes [a, b, c] again.
            configs.add(index, removed);
            notifyDataSetChanged();
            ToastUtils.showLongToast(App.getContext().getString(R.string.error_vpneditconfiguration_content));
        }
    }

    /**
     * Appends in memory only, and unlike edit and delete, nothing is written to the file here.
     */
    public void addItem(String string) {
        configs.add(string);
        notifyDataSetChanged();
    }

    public class VPNConfigurationDisplayViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout layout;
        public TextView content;
        public ImageView deleteButton;

        /**
         * Looks up the three views once per holder. The casts require those ids to be these widget
         * types in the layout.
         */
        public VPNConfigurationDisplayViewHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.rl_vpnconfigurationdisplay);
            content = (TextView) itemView.findViewById(R.id.tv_vpnconfigurationdisplay_content);
            deleteButton = (ImageView) itemView.findViewById(R.id.iv_vpnconfigurationdisplay_delete);
        }
    }
}
