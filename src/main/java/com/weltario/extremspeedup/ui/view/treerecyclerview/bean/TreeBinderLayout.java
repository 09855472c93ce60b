/*
 * Resource ids each tree binder supplies for its row's layout and views.
 */
package com.weltario.extremspeedup.ui.view.treerecyclerview.bean;

public interface TreeBinderLayout {
    public int getLayoutId();

    public int getStatusIconId();

    public int getIndentLayoutId();

    public int getItemViewId();
}
