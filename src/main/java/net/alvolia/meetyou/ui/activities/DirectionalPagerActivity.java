/*
 * Shows DirectionalPagerAdapter's fragments full screen in a ViewPager, with a circle indicator
 * that follows the selected page. onCreate sets the full-screen window flags before inflating the
 * layout, then wires the pager and the indicator in initFindView.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.DirectionalPagerAdapter;
import net.alvolia.meetyou.ui.controls.TiCirclePagerIndicatorGroup;

public class DirectionalPagerActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private DirectionalPagerAdapter adapter;
    private TiCirclePagerIndicatorGroup indicatorGroup;
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are applied before setContentView so the layout is inflated into a window
        // that is already full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_directional_pager);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new DirectionalPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicatorGroup = (TiCirclePagerIndicatorGroup) findViewById(R.id.iv_group);
        // The indicator starts at 0 to match the pager's first page, and onPageSelected keeps the
        // two in step; the scroll callbacks have nothing to do.
        indicatorGroup.select(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                indicatorGroup.select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initListener() {

    }

    private void loadData() {

    }

    /**
     * Stores the index in currentIndex without moving the pager or the indicator.
     */
    public void setIndex(int index) {
        this.currentIndex = index;
    }
}
