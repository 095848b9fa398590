/*
 * Serves exactly five caller-supplied fragments to a pager and records which one the pager last
 * made primary, so callers can reach the visible page through getCurrentFragment.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class MainFrameFragmentPagerAdapter extends FragmentPagerAdapter {

    public MainFrameFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        // Replaces the default empty array, so the caller's array needs at least five entries for
        // getItem to reach positions 0 to 4.
        this.fragments = fragments;
    }

    private Fragment[] fragments = new Fragment[5];

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    private Fragment currentFragment;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this when it settles on a page, so the field holds the visible fragment.
        // It stays null until the first call.
        currentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
