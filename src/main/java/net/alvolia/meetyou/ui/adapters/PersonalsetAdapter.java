/*
 * Shows a growable list of items, each as a freshly inflated row whose background is picked once
 * by isHit and which, for TiLabelInfo items, shows the label name. Items are only added or
 * replaced in bulk, each followed by a redraw.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.TiLabelInfo;

import java.util.ArrayList;
import java.util.List;

import net.alvolia.meetyou.R;

public class PersonalsetAdapter<T> extends BaseAdapter {
	private final List<T> items;
	private final Context mContext;
	/**
	 * Fixed at construction; true gives every row mingpian_bg_nor, false gives denglu_bt.
	 */
	private Boolean isHit=false;
	public PersonalsetAdapter(Context context,Boolean isHit) {
		super();
		this.mContext = context;
		items = new ArrayList<T>();
		this.isHit=isHit;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A new view is inflated on every call and convertView is ignored, so no row state carries
		// over between positions.
		view = LayoutInflater.from(mContext).inflate(R.layout.inflate_personal_set_show, null);
		TextView tv_personalset_resource_details =(TextView)view .findViewById(R.id.tv_personalset_resource_details);
		RelativeLayout rl_personalset_resource_all=(RelativeLayout)view .findViewById(R.id.rl_personalset_resource_all);
		if (isHit) {
			rl_personalset_resource_all.setBackgroundResource(R.drawable.mingpian_bg_nor);
		}else {
			rl_personalset_resource_all.setBackgroundResource(R.drawable.denglu_bt);
		}
		
		final T t = items.get(position);
		// Items of other types keep the layout's own text.
		if (t instanceof  TiLabelInfo) {
			tv_personalset_resource_details.setText(((TiLabelInfo)t).labelName);
		}
		return view;
	}

	/**
	 * Appends without clearing and redraws; clearAndAddAll empties the list first so the data is
	 * replaced.
	 */
	public void onlyAddAll(List<T> datas) {
		items.addAll(datas);
		notifyDataSetChanged();
	}

	public void clearAndAddAll(List<T> datas) {
		items.clear();
		onlyAddAll(datas);
	}
}
