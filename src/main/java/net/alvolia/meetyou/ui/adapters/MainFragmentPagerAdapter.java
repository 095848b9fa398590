/*
 * Backs a three-tab main pager whose pages are MainFragment instances, each made on first request
 * and then reused. Positions 0, 1 and 2 map to MainFragment index 1, 2 and 3. The title list built
 * in the constructor sets the tab labels and the page count.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import net.alvolia.meetyou.ui.fragments.MainFragment;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    public MainFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        // Must run before the pager reads getCount or getPageTitle, which both use titles.
        initTitles();
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        // Any position other than 0 to 2 returns null. getCount keeps the pager within that range.
        switch (position) {
            case 0:
                if (featuredFragment == null) {
                    featuredFragment = new MainFragment();
                    featuredFragment.setIndex(1);
                }
                fragment = featuredFragment;
                break;
            case 1:
                if (newsFragment == null) {
                    newsFragment = new MainFragment();
                    newsFragment.setIndex(2);
                }
                fragment = newsFragment;
                break;
            case 2:
                if (chairmanFragment == null) {
                    chairmanFragment = new MainFragment();
                    chairmanFragment.setIndex(3);
                }
                fragment = chairmanFragment;
                break;
        }

        return fragment;
    }

    /**
     * Cached so repeated getItem calls for a position return the same fragment rather than a new
     * one.
     */
    private MainFragment featuredFragment;
    private MainFragment newsFragment;
    private MainFragment chairmanFragment;

    private void initTitles() {
        titles = new ArrayList<>();
        titles.add(new String("精选推荐"));
        titles.add(new String("商业资讯"));
        titles.add(new String("会长专区"));
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    ArrayList<String> titles;
}
