/*
 * Wraps a header row view for a RecyclerView; no child views are looked up or stored.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CommunityContentHeaderHolder extends RecyclerView.ViewHolder {


    public CommunityContentHeaderHolder(View view) {
        super(view);
    }
}
