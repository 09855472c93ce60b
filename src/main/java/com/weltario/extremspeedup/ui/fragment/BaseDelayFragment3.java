/*
 * Inflates getLayoutId(), then in onViewCreated marks viewCreated, calls initViews and loads data
 * once; afterwards every user-visible hint change calls lazyLoad or onHidden as well. Subclasses
 * can use viewCreated and visibleToUser to tell whether loadData came from view creation or from
 * an early hint.
 */
package com.weltario.extremspeedup.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseDelayFragment3 extends Fragment {

    public boolean visibleToUser;
    public boolean viewCreated;
    protected View rootView;

    protected abstract void loadData();

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before initViews and loadData so both see true; nothing here resets it when the view
        // is destroyed.
        viewCreated = true;
        initViews();
        loadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            visibleToUser = true;
            lazyLoad();
        } else {
            visibleToUser = false;
            onHidden();
        }
    }

    protected void lazyLoad() {
        loadData();
    }

    protected void onHidden() {
        //hide
    }

}
