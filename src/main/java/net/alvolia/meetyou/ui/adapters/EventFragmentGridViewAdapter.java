/*
 * Shows up to ten event participants' avatars in a grid. Each cell is a bare MyImageView that
 * opens that participant's contact detail when tapped.
 */
package net.alvolia.meetyou.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialContentEventUser;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.controls.MyImageView;
import net.alvolia.meetyou.utils.Consts;

public class EventFragmentGridViewAdapter extends BaseAdapter {

    private ArrayList<TiSocialContentEventUser> eventUsers;

    /**
     * Cap on the cell count: 14 participants show 10, 3 show 3, and a null or empty list shows
     * none.
     */
    private final int maxDisplayCount = 10;

    public EventFragmentGridViewAdapter(ArrayList<TiSocialContentEventUser> eventUsers) {
        this.eventUsers = eventUsers;
    }

    @Override
    public int getCount() {
        if (eventUsers != null && eventUsers.size() > 0) {
            return eventUsers.size() > maxDisplayCount ? maxDisplayCount : eventUsers.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Cells are recycled, and each view's tag holds the last requested path so the same avatar is
     * not loaded again.
     */
    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = new MyImageView(viewGroup.getContext());
        }
        String urlPic = eventUsers.get(i).pictureURL;
        // Any pending load is cancelled before the default head is set, so a slow download cannot
        // overwrite it.
        if (urlPic == null || urlPic.length() <= 0) {
            ImageLoader.getInstance().cancelDisplayTask((MyImageView) convertView);
            ((MyImageView) convertView).setImageResource(R.drawable.img_defaulthead_nor);
            convertView.setTag(null);
        } else if ((convertView.getTag() == null) || !urlPic.equals(convertView.getTag())) {
            ImageLoader.getInstance().cancelDisplayTask((MyImageView) convertView);
            ImageLoader.getInstance().displayImage(Consts.PREFIX_AVATAR_THUMB_URL + urlPic, (MyImageView) convertView, Consts.USEROPTION);
            convertView.setTag(urlPic);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads eventUsers at position i when the cell is clicked, so it uses whatever the
                // list holds at that moment.
                TiUserInfo u = TiUserInfoMap.get(eventUsers.get(i).userId);
                ContactDetailActivity.goToContactDetailActivity(view.getContext(), u);
            }
        });
        return convertView;
    }
}
