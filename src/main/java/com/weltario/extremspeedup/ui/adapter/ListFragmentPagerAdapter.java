/*
 * Gives a ViewPager its pages by index from a fixed list of fragments. The page count is the list
 * size, or 0 when the list is null. Only subclasses or classes in this package can create it.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ListFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

    @Override
    public Fragment getItem(int position) {
        // With no list, or no fragment at this position, no page is returned.
        if(fragments==null||fragments.size()<=position){
            return null;
        }else{
            return fragments.get(position);
        }
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    /**
     * Keeps the caller's list, so later edits to it change which fragment each index returns.
     */
    protected ListFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }
}
