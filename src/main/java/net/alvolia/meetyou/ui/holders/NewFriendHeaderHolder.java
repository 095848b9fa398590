package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Header row of the new friends list; it shows a fixed layout and needs no binding.
 */
public class NewFriendHeaderHolder extends RecyclerView.ViewHolder {

    public NewFriendHeaderHolder(View itemView) {
        super(itemView);
    }

}
