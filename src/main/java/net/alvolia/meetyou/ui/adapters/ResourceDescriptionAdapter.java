/*
 * Shows a fixed list of labels as rows, with each row a single text view holding the label's name.
 * The list is copied once in the constructor and never changed afterwards, so the rows only change
 * with a new adapter.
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

public class ResourceDescriptionAdapter extends BaseAdapter {
	private ArrayList<TiLabelInfo> labels = new ArrayList<>();
	private LayoutInflater inflater;
	
	public ResourceDescriptionAdapter(Context context,ArrayList<TiLabelInfo> labelList) {
		super();
		inflater=LayoutInflater.from(context);
		// A null list leaves the adapter empty, giving a count of zero. Because the list is
		// copied, later changes to the caller's list are not seen.
		if(labelList!=null){
			labels.clear();
			labels.addAll(labelList);
		}
	}

	@Override
	public TiLabelInfo getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return labels!=null?labels.size():0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=inflater.inflate(R.layout.inflate_resource_description, null);
		}
		String labelName = labels.get(position).labelName;
		TextView tv_resource_description_left = (TextView) convertView.findViewById(R.id.tv_resource_description_left);
		tv_resource_description_left.setText(labelName);
		return convertView;
	}
}
