/*
 * Treats the whole row view as an Item_Contacts and exposes it as item.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.im.ui.item.Item_Contacts;

public class NewFriendHolder extends RecyclerView.ViewHolder {

    public Item_Contacts item;

    public NewFriendHolder(View itemView) {
        super(itemView);
        // The root itself is cast, so itemView must be an Item_Contacts.
        this.item = (Item_Contacts) this.itemView;
    }

}
