/*
 * Supplies adapter cells showing thumbnails for a list of image paths. Tapping a cell opens
 * ImagePagerActivity on the full list at that cell's index.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.ImagePagerActivity;
import net.alvolia.meetyou.utils.Consts;

public class MyInformationResourceDetailsAdapter extends BaseAdapter {

    private ArrayList<String> paths;

    /**
     * Stores the caller's list itself, or a new empty list for null. It does not call
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public void setDataToAdapter(ArrayList<String> paths) {
        if (paths == null) {
            this.paths = new ArrayList<String>();
        } else {
            this.paths = paths;
        }
    }

    @Override
    public int getCount() {
        // Returns 0 before setDataToAdapter has run.
        return paths != null ? paths.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_resource_details, null);
        }
        String path = getItem(position);
        // The delete icon in this layout is always hidden here, so the cells are view-only.
        convertView.findViewById(R.id.iv_del).setVisibility(View.GONE);

        if(position!=0) {
            ImageLoader.getInstance().cancelDisplayTask(
                    (ImageView) convertView.findViewById(R.id.iv_img));
        }
        // The thumbnail URL is PREFIX_IMAGES_THUMB_URL plus the path, while the pager receives the
        // bare paths.
        ImageLoader.getInstance().displayImage(
                Consts.PREFIX_IMAGES_THUMB_URL + path,
                (ImageView) convertView.findViewById(R.id.iv_img), Consts.THUMB_IMGOPTION);


        // A new listener is set on every bind, so a recycled cell opens the pager at its current
        // position with the adapter's current list.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i;
                i = new Intent(view.getContext(), ImagePagerActivity.class);
                i.putExtra("_url_list", paths);
                i.putExtra("position", position);
                view.getContext().startActivity(i);
            }
        });
        return convertView;
    }

}
