/*
 * Wraps a RecyclerView row view as is; no child views are resolved, so binding works through
 * itemView.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EventAllUserHolder extends RecyclerView.ViewHolder {

    public EventAllUserHolder(View itemView) {
        super(itemView);
    }
}
