/*
 * Runs loadData through lazyLoad each time the user-visible hint turns on, and onHidden when it
 * turns off, keeping visibleToUser in step; the hint can arrive before the view exists.
 */
package com.weltario.extremspeedup.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * @description:延迟加载调用
 */
public abstract class BaseDelayFragment extends Fragment {

    protected boolean visibleToUser;

    protected abstract void loadData();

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
