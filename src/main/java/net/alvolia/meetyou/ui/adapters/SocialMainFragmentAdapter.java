/*
 * Supplies a ViewPager with a fixed array of fragments and their tab titles by position.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SocialMainFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Titles are read by the same position as fragments, so the fragment array must hold no more
     * than these three entries.
     */
    private String[] titles = {"会问", "朋友圈", "享活动"};
    private Fragment[] fragments;

    public SocialMainFragmentAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments[position];
    }

    @Override
    public int getCount() {
        return this.fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
