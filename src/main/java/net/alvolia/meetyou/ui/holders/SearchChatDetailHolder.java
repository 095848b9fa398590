/*
 * Wraps a RecyclerView row view; nothing beyond the inherited itemView is stored or looked up.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SearchChatDetailHolder extends RecyclerView.ViewHolder {

    public SearchChatDetailHolder(View itemView) {
        super(itemView);
    }

}
