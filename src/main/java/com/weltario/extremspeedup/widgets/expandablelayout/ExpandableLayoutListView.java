/*
 * A ListView whose rows contain ExpandableLayoutItem views and that remembers the adapter position
 * of the last clicked row. A click hides every other visible item and toggles the clicked one.
 * While the list scrolls, a dedicated scroll listener applies that choice again to the row views
 * on screen, since those views are reused for other positions.
 */
package com.weltario.extremspeedup.widgets.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 可展开的列表视图加速器.
 * 在此列表中添加 item 项必须是可展开的的视图：{@link ExpandableLayoutItem}
 */

public class ExpandableLayoutListView extends ListView {

    /**
     * Adapter position of the last clicked row. It is -1 before the first click, so position minus
     * the first visible position is negative and matches no child index.
     */
    private Integer position = -1;

    public ExpandableLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnExpandableLayoutScrollListener());
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(new OnExpandableLayoutScrollListener());
    }

    public ExpandableLayoutListView(Context context) {
        super(context);
        setOnScrollListener(new OnExpandableLayoutScrollListener());
    }

    /**
     * 点击事件
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        this.position = position;
        // Close all open items
        for (int i = 0; i < getChildCount(); i++) {
            // Child indexes count from the first visible row: with a first visible position of 10,
            // a click on position 12 is child 2.
            if (i != position - getFirstVisiblePosition()) {
                ExpandableLayoutItem expandableItem = getChildAt(i).findViewWithTag(ExpandableLayoutItem.class.getName());
                if (expandableItem != null) {
                    expandableItem.hide();
                }
            }
        }
        // Toggle view
        ExpandableLayoutItem expandableItem = getChildAt(position - getFirstVisiblePosition()).findViewWithTag(ExpandableLayoutItem.class.getName());
        if (expandableItem != null) {
            if (expandableItem.isOpened()) {
                expandableItem.hide();
            }
            else {
                expandableItem.show();
            }
        }
        // The normal item-click handling still runs after the toggle, so a registered
        // OnItemClickListener is notified too.
        return super.performItemClick(view, position, id);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The constructors install the required listener, and any other type is rejected, so a
        // plain OnScrollListener cannot replace it.
        if (!(l instanceof OnExpandableLayoutScrollListener)) {
            throw new IllegalArgumentException("OnScrollListner must be an OnExpandableLayoutScrollListener");
        }
        super.setOnScrollListener(l);
    }

    public class OnExpandableLayoutScrollListener implements OnScrollListener {

        private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Work happens only while the scroll state is not idle, as recorded by
            // onScrollStateChanged.
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                for (int i = 0; i < getChildCount(); i++) {
                    ExpandableLayoutItem expandableItem = getChildAt(i).findViewWithTag(ExpandableLayoutItem.class.getName());
                    if (expandableItem != null) {
                        // An open view that is not at the clicked position is closed at once. The
                        // clicked position's view is reopened at once unless its last close was a
                        // header tap.
                        if (expandableItem.isOpened() && i != position - getFirstVisiblePosition()) {
                            expandableItem.hideNow();
                        }
                        else if (!expandableItem.getCloseByUser() && !expandableItem.isOpened() && i == position - getFirstVisiblePosition()) {
                            expandableItem.showNow();
                        }
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
        }
    }
}
