package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Binds one kind of tree row. TreeViewAdapter picks the binder whose getLayoutId() equals the
 * layout id of the row's content.
 */
public abstract class TreeViewBinder implements TreeBinderLayout {

    public abstract RecyclerView.ViewHolder onCreateViewHolder(View view);

    public abstract void bindView(RecyclerView.ViewHolder viewHolder, int position, TreeNode treeNode);

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View rootView) {
            super(rootView);
        }

        protected View findViewById(int id) {
            return itemView.findViewById(id);
        }
    }
}
