/*
 * Same lazy-load hooks driven by onHiddenChanged instead: showing the fragment sets visibleToUser
 * and calls lazyLoad, and hiding it calls onHidden; the framework does not call this on the first
 * add.
 */
package com.weltario.extremspeedup.ui.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseDelayFragment2 extends Fragment {

    protected boolean visibleToUser;

    protected abstract void loadData();


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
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
