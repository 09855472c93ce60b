/*
 * A generic tree node holding content that supplies binder layout ids, along with its parent,
 * children, depth level and expanded and selected flags. addChild links parent and child and
 * recomputes levels for the whole subtree below, so depth follows the parent chain as it is built.
 * copy and clone make a shallow node with the same content and flags but no parent or children.
 * equals compares content, the parents' content, the children and both flags.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeNode<T extends TreeBinderLayout> implements Cloneable {
    /**
     * Starts empty, so isLeaf is true until addChild is called.
     */
    private List<TreeNode> children = new ArrayList();
    private boolean expanded;
    private TreeNode parent;
    private T content;
    private boolean selected;
    /**
     * A node starts at depth 0; addChild sets each child to its parent's level + 1.
     */
    private int level = 0;

    public TreeNode(T content) {
        this.content = content;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public T getContent() {
        return this.content;
    }

    public boolean isRoot() {
        return this.parent == null;
    }

    public TreeNode getParent() {
        return this.parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the new state. For example, false becomes true and true is returned.
     */
    public boolean toggleExpanded() {
        this.expanded = !this.expanded;
        return this.expanded;
    }

    public boolean isLeaf() {
        return this.children == null || this.children.isEmpty();
    }

    public List<TreeNode> getChildren() {
        return this.children;
    }

    public void addChild(TreeNode treeNode) {
        if(this.children == null) {
            this.children = new ArrayList();
        }

        // The parent is set before updateLevels runs, since the level computation reads each
        // child's parent.
        treeNode.setParent(this);
        this.children.add(treeNode);
        // Recomputes every child of this node, not just the new one. For example, adding a node
        // that already has a child to a node at level 2 sets it to 3 and its child to 4.
        this.updateLevels(this.children);
    }

    // Recomputes the level of every node below the given list from its parent's level
    private void updateLevels(List<TreeNode> treeNodes) {
        Iterator iterator = treeNodes.iterator();

        while(iterator.hasNext()) {
            TreeNode treeNode = (TreeNode)iterator.next();
            treeNode.setLevel(treeNode.getParent().getLevel() + 1);
            if(!treeNode.getChildren().isEmpty()) {
                this.updateLevels(treeNode.children);
            }
        }

    }

    /**
     * The level stays 0 and the parent null, so a copy behaves as an unattached root until it is
     * added to a tree.
     */
    public TreeNode<T> copy() throws CloneNotSupportedException {
        TreeNode<T> treeNode = new TreeNode(this.content);
        treeNode.expanded = this.expanded;
        treeNode.selected = this.selected;
        return treeNode;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    @Override
    public boolean equals(Object obj) {
        TreeNode that = (TreeNode)obj;
        // Two nodes are equal only when content, parents' content (both roots, or parents with
        // equal content), children, expanded and selected all match. The parents are compared by
        // content alone, as comparing their children would compare these nodes again.
        return this.content.equals(that.getContent()) && (this.parent != null && that.getParent() != null && this.parent.getContent().equals(that.getParent().getContent()) || this.parent == null && that.getParent() == null) && this.children.equals(that.getChildren()) && this.expanded == that.isExpanded() && this.selected == that.isSelected();
    }
}
