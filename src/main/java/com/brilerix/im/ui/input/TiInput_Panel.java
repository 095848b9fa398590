/*
 * Hosts a paged emoticon picker and a send button. init lays out pages of TiInput_Panel_Grid views
 * in a ViewPager. A TiInput_Pannel_Pointer draws one dot per page, and the page change listener
 * keeps its selected dot current. Grids take the click callback at the moment they are built, so
 * setCallback must be called before init, or before a later change of orientation, for the
 * callback to reach the items. The send button is reached only through setters for its listener,
 * visibility and enabled state.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.alvolia.meetyou.R;

public class TiInput_Panel extends RelativeLayout {
    private Context context;
    private View rootView;
    private ViewPager pager;
    private ArrayList<View> pageViews;
    private EmotionPagerAdapter adapter;
    private TiInput_Pannel_Pointer pointer;
    private Button sendButton;
    private int columns, rows;
    /**
     * Null until the first init, so that first call always builds the pages, while later calls
     * with the same orientation return early.
     */
    private Boolean horizontal;

    public TiInput_Panel(Context context) {
        this(context, null);
    }

    public TiInput_Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.input_pannel, this);
        pager = (ViewPager) rootView.findViewById(R.id.input_pannel_pager);
        sendButton = (Button) rootView.findViewById(R.id.input_pannel_sendbutton);
        pageViews = new ArrayList<View>();
        // Keeps one page on each side of the current one attached, since every grid is already
        // built in memory.
        pager.setOffscreenPageLimit(1);
        adapter = new EmotionPagerAdapter();
        pager.setAdapter(adapter);
        // The listener field is already set here because field initializers run after super
        // returns and before the rest of the constructor body.
        pager.addOnPageChangeListener(pageChangeListener);
        pointer = (TiInput_Pannel_Pointer) rootView.findViewById(R.id.input_pannel_pointer);
    }

    public void setSendButtonClick(OnClickListener onClickListener){
        sendButton.setOnClickListener(onClickListener);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageSelected(int arg0) {
            pointer.setSelected(arg0);
        }
    };

    public void setCallback(TiInput_Pannel_EmotionItem.OnClickCallback callback) {
        this.callback = callback;
    }

    private TiInput_Pannel_EmotionItem.OnClickCallback callback;

    public void init(boolean horizontal) {
        if(this.horizontal!=null&&this.horizontal==horizontal) return;
        this.horizontal = horizontal;
        // Horizontal gives 2 rows of 14 (28 cells, 27 emoticons per page), and vertical gives 3
        // rows of 7 (21 cells, 20 emoticons per page).
        if (horizontal) {
            this.rows = 2;
            this.columns = 14;
        } else {
            this.rows = 3;
            this.columns = 7;
        }
        // Old pages are dropped before rebuilding. With no emoticons at all the loop makes zero
        // pages and the pointer draws no dots.
        pageViews.clear();
        pager.removeAllViews();

        // Each page holds cells-1 emoticons, rounded up. For example, 41 emoticons at 21 cells per
        // page (20 emoticons) gives 3 pages.
        for (int i = 0; i < (TiInput_Panel_Grid.bitmaps.length + rows * columns - 2) / (rows * columns - 1); i++) {
            TiInput_Panel_Grid g = new TiInput_Panel_Grid(context);
            g.setCallback(callback);
            g.setPage(rows, columns, i);
            pageViews.add(g);
        }
        // Because getItemPosition answers POSITION_NONE, this makes the pager discard its current
        // page views and ask for the new ones.
        adapter.notifyDataSetChanged();
        pointer.setSize(pageViews.size());
        pager.setCurrentItem(0);
    }

    private class EmotionPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its own view, as returned by instantiateItem, so an
            // identity comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Telling the pager that no old item keeps its position is what lets a rebuilt
            // pageViews list replace every page on notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are built once in init. This only attaches the existing view and destroyItem
            // only detaches it, so a page keeps its state when scrolled away and back.
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    public void setShowSendButton(boolean showSendButton){
        sendButton.setVisibility(showSendButton?VISIBLE:GONE);
    }

    public void setSendButtonEnable(boolean enable){
        sendButton.setEnabled(enable);
    }
}
