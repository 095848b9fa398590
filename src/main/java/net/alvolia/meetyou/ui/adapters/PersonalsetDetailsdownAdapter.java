/*
 * Same drop-down row layout as the industry list but for plain strings: each row shows its text,
 * and the last row swaps rl_detailsdown_v1 for v2. The caller's list is held directly.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;

public class PersonalsetDetailsdownAdapter extends BaseAdapter {
	private LayoutInflater inflater=null;
	private ArrayList<String> items=new ArrayList<String>();
	
	public PersonalsetDetailsdownAdapter(Context context) {
		super();
		inflater=LayoutInflater.from(context);
	}
	/**
	 * A null list is ignored. Otherwise clear() empties the list held until now before the new one
	 * replaces it, so a list passed on an earlier call ends up empty; nothing is redrawn here, so
	 * the caller must notify.
	 */
	public void setDatatoAdapter(ArrayList<String> arrayList){
		if (arrayList!=null) {
			items.clear();
		    items=arrayList;
		}
	
	}
	/**
	 * Returns the held list itself, not a copy.
	 */
	public ArrayList<String> getDatatoAdapter(){
		return items;
		
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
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
		String text=getItem(position);
		TextView tv_detailsdown =(TextView)convertView.findViewById(R.id.tv_detailsdown);
		tv_detailsdown.setText(text);
		View rl_detailsdown_v1=convertView.findViewById(R.id.rl_detailsdown_v1);
		View v2=convertView.findViewById(R.id.v2);
		// With four items only position 3 counts as last; both views are set every time since
		// convertView may be reused.
		if (items.size()-1==getItemId(position)) {
			rl_detailsdown_v1.setVisibility(View.GONE);
			v2.setVisibility(View.VISIBLE);
		}else {
			rl_detailsdown_v1.setVisibility(View.VISIBLE);
			v2.setVisibility(View.GONE);
		}
		
		return convertView;
	}


}
