/*
 * Shows shop pages as tabs. A fragment pager adapter backs the ViewPager, and the TabLayout is
 * linked to it so that its tabs follow the adapter's pages. initListener and loadData do nothing.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.ShopFragmentPagerAdapter;

public class MyGuildDetailsShopActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ShopFragmentPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guild_details_shop);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ShopFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The adapter is already set at this point, so the tabs are filled from its pages.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initListener() {}
    private void loadData() {

    }
}
