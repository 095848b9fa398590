/*
 * Shows users in a RecyclerView so that one can be picked, each row an Item_Contacts view with
 * avatar and nickname. onCreateViewHolder builds the row view, and onBindViewHolder fills it from
 * the TiUserInfo at that position. The click goes either to the row's own clickListener or to the
 * callback set through setCallback. The source type given to the constructor decides whether a
 * click reports a user id or a list position.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.ui.item.Item_Contacts;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.SingleSelectUserActivity;
import net.alvolia.meetyou.ui.holders.SelectUserForForwardHolder;
import net.alvolia.meetyou.utils.Consts;

public class SingleSelectUserAdapter extends RecyclerView.Adapter<SelectUserForForwardHolder> {
    private ArrayList<TiUserInfo> users;
    /**
     * Must be set before a row without its own clickListener is clicked, because onClick calls it
     * without a check.
     */
    private SingleSelectUserActivity.callback selectCallback;
    private String sourceType;

    public SingleSelectUserAdapter(ArrayList<TiUserInfo> users, String sourceType) {
        this.users = users;
        this.sourceType = sourceType;
    }

    public void setCallback(SingleSelectUserActivity.callback selectListener) {
        selectCallback = selectListener;
    }

    @Override
    public SelectUserForForwardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Item_Contacts contactItem = new Item_Contacts(parent.getContext());
        return new SelectUserForForwardHolder(contactItem);
    }

    @Override
    public void onBindViewHolder(SelectUserForForwardHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever builds an Item_Contacts.
        Item_Contacts contact = (Item_Contacts) holder.itemView;
        String picUrl = users.get(position).getAvatar(true);
        // The image tag records which URL the view last requested, so a recycled row still loading
        // another avatar has that load cancelled before it can land here.
        if(contact.image.getTag() != null && !contact.image.getTag().equals(picUrl)){
            ImageLoader.getInstance().cancelDisplayTask(contact.image);
        }
        if (picUrl != null && picUrl.length() > 0) {
            // A rebind with the same URL skips reloading. Rows that carry a clickListener get the
            // group display options and group placeholder, and the others get the user ones.
            if (contact.image.getTag() == null || !picUrl.equals(contact.image.getTag())) {
                contact.image.setTag(picUrl);
                if(users.get(position).clickListener == null)
                    ImageLoader.getInstance().displayImage(picUrl, contact.image, Consts.USEROPTION);
                else
                    ImageLoader.getInstance().displayImage(picUrl, contact.image, Consts.GROUPOPTION);
            }
        } else {
            contact.image.setTag(null);
            if(users.get(position).clickListener == null)
                contact.image.setImageResource(R.drawable.img_bigdefaulthead_nor);
            else
                contact.image.setImageResource(R.drawable.img_groupchat_nor);
        }

        contact.name.setText(users.get(position).getNickName());
        if(users.get(position).clickListener == null) {
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For these three source types the callback receives the user's userId; for
                    // any other type it receives the adapter position.
                    if (sourceType.equals(SingleSelectUserActivity.SOCIALMESSAGE) || sourceType.equals(SingleSelectUserActivity.FORWARDMESSAGE) || sourceType.equals(SingleSelectUserActivity.GUILDRESOURCE))
                        selectCallback.click(false, users.get(position).userId);
                    else
                        selectCallback.click(false, position);
                }
            });
        } else
            contact.setOnClickListener(users.get(position).clickListener);

        // Rows whose gender field is 3 are disabled and all others are enabled again, since a
        // recycled view keeps the previous row's state.
        if(users.get(position).gender == 3)
            contact.setEnabled(false);
        else
            contact.setEnabled(true);
    }
    @Override
    public int getItemCount() {
        return users.size();
    }
}
