/*
 * Supplies the two pages of the shop screen, the goods and the user's own page, with their tab
 * titles. The page count comes from the title list, so a new page needs both a title and a case in
 * getItem.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import net.alvolia.meetyou.ui.fragments.ShopCommodityFragment;
import net.alvolia.meetyou.ui.fragments.ShopMineFragment;

public class ShopFragmentPagerAdapter extends FragmentPagerAdapter {
	ArrayList<String> titles;
	public ShopFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		initTitles();
	}
	private void initTitles(){
		titles = new ArrayList<>();
		titles.add(new String("商品"));
		titles.add(new String("我的"));
	}
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			// A new fragment is made each time the pager asks; other positions give null.
			fragment = new ShopCommodityFragment();
			break;
		case 1:
			fragment = new ShopMineFragment();
			break;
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
