/*
 * Shows the chat input's attachment options as pages in a ViewPager, with a page indicator
 * underneath. The constructor inflates the layout and builds a page list that holds one
 * TiInput_Attachment_Layout. It then hands that list to the inner adapter and registers a
 * listener, so each page the pager selects is marked on the indicator. init only records the
 * requested orientation.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.alvolia.meetyou.R;

public class TiInput_Attachment extends RelativeLayout {
	private View view;
	private TiInput_Pannel_Pointer pointer;
	private Boolean horizontal;
	private ArrayList<View> pages;
	private ViewPager pager;
	private PageAdapter adapter;

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int index) {
			// Marks the newly selected page on the indicator so that it matches the pager.
			pointer.setSelected(index);

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	public TiInput_Attachment(Context context) {
		this(context, null);
	}

	public TiInput_Attachment(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = LayoutInflater.from(getContext()).inflate(
				R.layout.input_attachment, this);
		pointer = (TiInput_Pannel_Pointer) view
				.findViewById(R.id.input_pannel_pointer);
		// Indicator size must equal the number of entries in pages, which is one here.
		pointer.setSize(1);
		pages = new ArrayList<View>();
		pages.add(new TiInput_Attachment_Layout(getContext()));
		pager = (ViewPager) view.findViewById(R.id.input_pannel_pager);

		adapter = new PageAdapter();
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(pageListener);
	}


	/**
	 * The null Boolean means no orientation has been set yet. A value is stored on the first call
	 * and on any later call that changes it.
	 */
	public void init(boolean horizontal) {
		if (this.horizontal == null
				|| horizontal != this.horizontal.booleanValue()) {
			this.horizontal = horizontal;
		}
	}

	private class PageAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page whenever
			// notifyDataSetChanged is called.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The cached page view is itself the key object that gets returned, which is why
			// isViewFromObject can compare by identity.
			container.addView(pages.get(position));
			return pages.get(position);
		}

	}
}
