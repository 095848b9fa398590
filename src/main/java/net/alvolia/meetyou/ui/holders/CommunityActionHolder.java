/*
 * Wraps a RecyclerView row view without caching any child views; only the inherited itemView is
 * held.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CommunityActionHolder extends RecyclerView.ViewHolder {


    public CommunityActionHolder(View view) {
        super(view);
    }
}
