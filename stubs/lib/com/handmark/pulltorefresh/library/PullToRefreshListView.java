// Stand-in for Android-PullToRefresh's PullToRefreshListView (com.handmark.pulltorefresh.library), not the original:
// a small replacement written from this app's callers. A ListView inside PullToRefreshBase.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    /**
     * The listener is set straight on the ListView in this stub, whereas the library keeps its own
     * scroll listener on the list and forwards each call to the one given.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        super.setOverScrollMode(overScrollMode);
        // Called by View's constructor before the list exists.
        if (getRefreshableView() != null) {
            getRefreshableView().setOverScrollMode(overScrollMode);
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        if (listView.getCount() == 0 || listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        if (listView.getCount() == 0 || listView.getChildCount() == 0) {
            return true;
        }
        View lastChild = listView.getChildAt(listView.getChildCount() - 1);
        return listView.getLastVisiblePosition() == listView.getCount() - 1
                && lastChild.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }
}
