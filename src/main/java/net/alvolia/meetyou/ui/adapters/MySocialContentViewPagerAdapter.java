/*
 * Serves a fixed array of already-built fragments to a ViewPager: the page count is the array
 * length and page n is element n, so the array order is the page order.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MySocialContentViewPagerAdapter extends FragmentPagerAdapter{

    Fragment[] fragments;

    public MySocialContentViewPagerAdapter(FragmentManager fm,Fragment[] fragments ) {
        super(fm);
        this.fragments=fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
