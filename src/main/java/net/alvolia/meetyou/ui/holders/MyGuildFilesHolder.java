/*
 * Caches the icon, name, size and look views plus two further views of one file row, so an adapter
 * can bind a file entry without repeated lookups.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class MyGuildFilesHolder extends RecyclerView.ViewHolder {

    public ImageView iv_myguild_file_icon;
    public TextView tv_myguild_file_name;
    public TextView tv_myguild_file_size;
    public TextView tv_myguild_file_look;
    public RelativeLayout rl_v1;
    /**
     * Left as a plain View, so v2 can be any view class in the layout; rl_v1 must be a
     * RelativeLayout or the constructor's cast throws.
     */
    public View v2;

    public MyGuildFilesHolder(View itemView) {
        super(itemView);
        iv_myguild_file_icon = (ImageView) itemView.findViewById(R.id.iv_myguild_file_icon);
        tv_myguild_file_name = (TextView) itemView.findViewById(R.id.tv_myguild_file_name);
        tv_myguild_file_size = (TextView) itemView.findViewById(R.id.tv_myguild_file_size);
        tv_myguild_file_look = (TextView) itemView.findViewById(R.id.tv_myguild_file_look);
        rl_v1 = (RelativeLayout) itemView.findViewById(R.id.rl_v1);
        v2 = itemView.findViewById(R.id.v2);
    }
}
