/*
 * Supplies a fixed three-page pager in which each page is a DirectionalPagerFragment given a
 * 1-based index.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.alvolia.meetyou.ui.fragments.DirectionalPagerFragment;

public class DirectionalPagerAdapter extends FragmentPagerAdapter {

    private DirectionalPagerFragment firstFragment;
    private DirectionalPagerFragment secondFragment;
    private DirectionalPagerFragment thirdFragment;

    public DirectionalPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Creates each fragment the first time its page is asked for and caches it in a field, so
     * later calls return the same instance. Page 0 gets index 1, page 1 gets index 2 and page 2
     * gets index 3. Any other position returns null.
     */
    @Override
    public Fragment getItem(int pageNumber) {
        switch (pageNumber) {
            case 0:
                if (firstFragment == null) {
                    firstFragment = new DirectionalPagerFragment();
                    firstFragment.setIndex(1);
                }
                return firstFragment;

            case 1:
                if (secondFragment == null) {
                    secondFragment = new DirectionalPagerFragment();
                    secondFragment.setIndex(2);
                }
                return secondFragment;

            case 2:
                if (thirdFragment == null) {
                    thirdFragment = new DirectionalPagerFragment();
                    thirdFragment.setIndex(3);
                }
                return thirdFragment;

            default:
                return null;
        }

    }

    /**
     * Must stay in step with the cases that getItem handles.
     */
    @Override
    public int getCount() {
        return 3;
    }
}
