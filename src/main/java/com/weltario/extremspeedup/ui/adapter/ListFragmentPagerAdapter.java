package com.weltario.extremspeedup.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Adapter over a fixed list of fragments.
 */
public class ListFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

    @Override
    public Fragment getItem(int position) {
        // With no list, or fewer than two fragments, no page is returned at all.
        if(fragments==null||fragments.size()<2){
            return null;
        }else{
            return fragments.get(position);
        }
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    protected ListFragmentPagerAdapter() {
        super(null);
    }
}
