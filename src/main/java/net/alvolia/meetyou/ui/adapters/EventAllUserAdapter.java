/*
 * Binds event participants to a RecyclerView as contact rows. Each row shows the avatar, the
 * nickname and, when a check-in time is set, a checked-in label. Tapping a row looks up the
 * participant's userId in TiUserInfoMap and opens the contact detail screen.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.ui.item.Item_Contacts;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialContentEventUser;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.holders.EventAllUserHolder;
import net.alvolia.meetyou.utils.Consts;

public class EventAllUserAdapter extends RecyclerView.Adapter<EventAllUserHolder> {

    /**
     * Held by reference, and getItemCount reads its live size. Changes appear only after the owner
     * notifies the adapter.
     */
    private ArrayList<TiSocialContentEventUser> eventUsers;

    public EventAllUserAdapter(ArrayList<TiSocialContentEventUser> eventUsers) {
        this.eventUsers = eventUsers;
    }

    @Override
    public EventAllUserHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Each holder wraps a newly built Item_Contacts, which is what lets onBindViewHolder cast
        // itemView back to it.
        return new EventAllUserHolder(new Item_Contacts(viewGroup.getContext()));
    }

    @Override
    public void onBindViewHolder(EventAllUserHolder eventUserHolder, int i) {
        final Item_Contacts item = (Item_Contacts) eventUserHolder.itemView;
        final TiSocialContentEventUser u = eventUsers.get(i);
        // The tag stores the raw pictureURL last requested, without the thumbnail prefix. A
        // recycled row bound to a different user cancels its in-flight load.
        if (item.image.getTag() != null && !item.image.getTag().toString().equals(u.pictureURL)) {
            ImageLoader.getInstance().cancelDisplayTask(item.image);
        }
        // A null or empty URL shows the default head and clears the tag, so a real URL bound later
        // will still load.
        if (u.pictureURL == null || u.pictureURL.length() <= 0) {
            item.image.setImageResource(R.drawable.img_defaulthead_nor);
            item.image.setTag(null);
        } else if ((item.image.getTag() == null) || !item.image.getTag().toString().equals(u.pictureURL)) {
            // The request address is the thumbnail prefix plus the stored path. The tag keeps only
            // the path so it compares directly with pictureURL.
            ImageLoader.getInstance().displayImage(Consts.PREFIX_AVATAR_THUMB_URL + u.pictureURL, item.image, Consts.USEROPTION);
            item.image.setTag(u.pictureURL);
        }
        item.name.setText(u.nickName);
        // Any positive check-in time counts as checked in. Zero or a negative value hides the
        // label, which also clears it on recycled rows.
        if (u.checkInDateTime > 0) {
            item.rightText.setVisibility(View.VISIBLE);
            item.rightText.setText("已签到");
        } else {
            item.rightText.setVisibility(View.GONE);
        }
        eventUserHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is looked up when the row is clicked, not when it is bound.
                TiUserInfo user = TiUserInfoMap.get(u.userId);
                ContactDetailActivity.goToContactDetailActivity(view.getContext(), user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return eventUsers.size();
    }
}
