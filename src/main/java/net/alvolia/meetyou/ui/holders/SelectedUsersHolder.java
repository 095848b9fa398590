/*
 * Holds the single image view of a selected-user row, resolved once when the holder is built.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import net.alvolia.meetyou.R;

public class SelectedUsersHolder extends RecyclerView.ViewHolder {
    /**
     * Final, so it is bound once to the view with id selected_user_image and never reassigned.
     */
    public final ImageView image;

    public SelectedUsersHolder(View view) {
        super(view);
        image = (ImageView) view.findViewById(R.id.selected_user_image);
    }
}
