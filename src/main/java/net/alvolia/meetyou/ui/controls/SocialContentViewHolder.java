/*
 * Holds one social-feed item view for a RecyclerView adapter, storing the view and adding no
 * binding logic.
 */
package net.alvolia.meetyou.ui.controls;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 社交圈的ViewHolder
 */

public class SocialContentViewHolder  extends RecyclerView.ViewHolder {
    public SocialContentViewHolder(View itemView) {
        super(itemView);
    }
    private void setDrawable(){
    }
}
