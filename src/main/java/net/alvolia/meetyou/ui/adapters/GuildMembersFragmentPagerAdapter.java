/*
 * Backs a three-page guild-members pager with a caller-supplied list of fragments. The constructor
 * builds the tab titles, and that title list alone sets the page count and the page labels.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class GuildMembersFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Supplied by the caller and read only by getItem, which expects entries at indexes 0 to 2.
     */
    private ArrayList<Fragment> fragmentList = null;

    public GuildMembersFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
        // Must run here because getCount and getPageTitle read titles, and the pager may ask for
        // them as soon as the adapter is set.
        initTitles();
    }

    private ArrayList<String> titles;

    /**
     * The three entries set the page count to 3. Their order matches the fragment order in
     * fragmentList.
     */
    public void initTitles() {
        titles = new ArrayList<>();
        titles.add("全部");
        titles.add("官员");
        titles.add("会员");
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        // Positions 0 to 2 map straight to fragmentList. Any higher position gives null, though
        // getCount never reports more than three pages.
        if (position <= 2) {
            fragment = fragmentList.get(position);

        } else {
            fragment = null;
        }

        return fragment;

    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
