/*
 * Flattens a tree of TreeNode into a display list and serves RecyclerView rows from it. The row
 * content's layout id is used both as the view type and as the key for finding a binder. The
 * constructor and refresh rebuild displayNodes with a pre-order walk that enters only expanded
 * nodes. collapseAll only clears flags on rootNodes, so nothing on screen changes until refresh
 * runs. Row, long-press and status-icon taps are routed to the abstract callbacks that subclasses
 * implement.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.TreeNode;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.TreeViewBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a tree as a flat list: each root, and the children of every expanded node. Rows are bound
 * by the binder whose layout id equals the row content's. A tap on the row reports onNodeClick, a
 * tap on the binder's status icon reports onNodeToggle with the state asked for; the screen
 * changes the expansion itself and calls refresh.
 */
public abstract class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows currently shown, in order, so RecyclerView position n is index n here. The list is
     * rebuilt only by the constructor and refresh.
     */
    private List<TreeNode> displayNodes = new ArrayList<>();
    private List<? extends TreeViewBinder> viewBinders;
    private List<TreeNode> rootNodes;

    public TreeViewAdapter(List<TreeNode> nodes, List<? extends TreeViewBinder> viewBinders) {
        this.viewBinders = viewBinders;
        this.rootNodes = nodes;
        addVisibleNodes(nodes);
    }

    /**
     * Each node is added before its children, and children are visited only when the node is
     * expanded. Example: root A (expanded) with children B and C, plus root D (collapsed) with
     * child E, gives A, B, C, D.
     */
    private void addVisibleNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            displayNodes.add(node);
            if (node.isExpanded()) {
                addVisibleNodes(node.getChildren());
            }
        }
    }

    /**
     * Linear search that returns the first binder with a matching layout id, or null. Every
     * content layout id in the tree must therefore have a binder, or creating and binding rows
     * dereferences null.
     */
    private TreeViewBinder getBinder(int layoutId) {
        for (TreeViewBinder binder : viewBinders) {
            if (binder.getLayoutId() == layoutId) {
                return binder;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout resource id itself, which onCreateViewHolder inflates
        // directly.
        return displayNodes.get(position).getContent().getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return getBinder(viewType).onCreateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TreeNode node = displayNodes.get(position);
        final TreeViewBinder binder = getBinder(node.getContent().getLayoutId());
        // Clicks attach to the binder's item view when it names one and the inflated row contains
        // it; otherwise they attach to the whole row.
        View itemView = binder.getItemViewId() != 0 ? holder.itemView.findViewById(binder.getItemViewId()) : null;
        if (itemView == null) {
            itemView = holder.itemView;
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNodeClick((TreeViewBinder.ViewHolder) holder, v, node);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onNodeLongClick((TreeViewBinder.ViewHolder) holder, v, true, node);
                // Returning true consumes the long press, so a normal click does not also fire.
                return true;
            }
        });
        // Only rows whose binder names a status icon get a toggle. Leaf nodes ignore taps on it,
        // and toExpand is the opposite of the current state; the subclass makes the actual change.
        View statusView = binder.getStatusIconId() != 0 ? holder.itemView.findViewById(binder.getStatusIconId()) : null;
        if (statusView != null) {
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!node.isLeaf()) {
                        onNodeToggle((TreeViewBinder.ViewHolder) holder, v, !node.isExpanded(), node);
                    }
                }
            });
        }
        binder.bindView(holder, position, node);
    }

    @Override
    public int getItemCount() {
        return displayNodes.size();
    }

    /** 全部折叠 */
    public void collapseAll() {
        // Clears the expanded flag at every depth but leaves displayNodes as it is.
        collapse(rootNodes);
    }

    private void collapse(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            node.setExpanded(false);
            collapse(node.getChildren());
        }
    }

    /** 按新的树重新显示 */
    public void refresh(List<TreeNode> nodes) {
        rootNodes = nodes;
        // Clearing first keeps rows from being duplicated; notifyDataSetChanged then rebinds every
        // row.
        displayNodes.clear();
        addVisibleNodes(nodes);
        notifyDataSetChanged();
    }

    public abstract void onNodeClick(TreeViewBinder.ViewHolder holder, View view, TreeNode node);

    public abstract void onNodeToggle(TreeViewBinder.ViewHolder holder, View view, boolean toExpand, TreeNode node);

    public abstract void onNodeLongClick(TreeViewBinder.ViewHolder holder, View view, boolean toLongClick, TreeNode node);

    public abstract void onNodeCheck(TreeViewBinder.ViewHolder holder, View view, boolean nowCheck, TreeNode node);
}
