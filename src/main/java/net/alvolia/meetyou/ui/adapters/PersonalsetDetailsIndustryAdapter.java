/*
 * Lists TiLabelInfo names in a drop-down style list whose last row draws a different trailing
 * element. The caller supplies the list and keeps a live reference to it.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilerix.im.model.TiLabelInfo;

import java.util.ArrayList;

import net.alvolia.meetyou.R;

public class PersonalsetDetailsIndustryAdapter  extends BaseAdapter {
	private LayoutInflater inflater=null;
	private ArrayList<TiLabelInfo> labels=new ArrayList<TiLabelInfo>();

	
	public PersonalsetDetailsIndustryAdapter(Context context) {
		super();
		inflater=LayoutInflater.from(context);
	}
	/**
	 * Keeps the caller's list itself rather than a copy and ignores null, leaving the previous
	 * list; nothing is redrawn here, so the caller must call notifyDataSetChanged.
	 */
	public void setDatatoAdapter(ArrayList<TiLabelInfo> arrayList){
		if (arrayList!=null) {
		    labels=arrayList;
		}
	
	}
	/**
	 * Returns the live list, so edits through it show after the next notifyDataSetChanged.
	 */
	public ArrayList<TiLabelInfo> getDatatoAdapter(){
		return labels;
		
	}

	@Override
	public TiLabelInfo getItem(int position) {
		return labels.get(position);
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {  
			convertView=inflater.inflate(R.layout.inflate_person_set_detailsdown, null);
        }  
		TiLabelInfo label=getItem(position);
		TextView tv_detailsdown =(TextView)convertView.findViewById(R.id.tv_detailsdown);
		tv_detailsdown.setText(label.labelName);
		View rl_detailsdown_v1=convertView.findViewById(R.id.rl_detailsdown_v1);
		View v2=convertView.findViewById(R.id.v2);
		// getItemId returns the position, so this tests for the last row: with three labels only
		// position 2 hides rl_detailsdown_v1 and shows v2. Both branches set both views because a
		// recycled view may carry the other state.
		if (labels.size()-1==getItemId(position)) {
			rl_detailsdown_v1.setVisibility(View.GONE);
			v2.setVisibility(View.VISIBLE);
		}else {
			rl_detailsdown_v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	

}
