/*
 * Feeds an alphabetical contact list built from recycled Item_Contacts rows. Each row shows the
 * name, a mobile number for ordinary entries, an avatar or a fixed icon, resident and industry
 * tags, and a letter header drawn only where the index letter changes from the row above. When
 * search display is on, highlightName colours the matching part of each name using ranges kept by
 * ClearEditText. Avatar loads are cached on the view's tag so an unchanged address is not loaded
 * again.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.ui.item.Item_Contacts;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.controls.ClearEditText;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class HuiyouContactsAdapter extends BaseAdapter {
    /**
     * The caller keeps this list and can change it. getCount and getView read it directly on every
     * call.
     */
    private final ArrayList<TiUserInfo> users;
    private final Context context;

    public HuiyouContactsAdapter(Context context, ArrayList<TiUserInfo> users) {
        this.context = context;
        this.users = users;
    }

    /**
     * Switches highlightName between emoji-only rendering and search highlighting, and applies
     * from the next getView call.
     */
    private boolean showSearch;

    public void setShowSearch(boolean show) {
        showSearch = show;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public TiUserInfo getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new Item_Contacts(context);
        }
        Item_Contacts item = (Item_Contacts) convertView;
        item.data = users.get(position);
        item.position = position;
        item.name.setText(highlightName(users.get(position).nickName));
        char nameIndex = users.get(position).nameIndex;
        // Entries whose index is '*' or '↑' hide the status line. Every other entry shows its
        // mobile string there.
        if (nameIndex != '*' && nameIndex != '↑') {
            item.status.setVisibility(View.VISIBLE);
            item.status.setText(users.get(position).getMobileString());
        } else {
            item.status.setVisibility(View.GONE);
        }
        String headerUrl = users.get(position).getAvatar(true);

        // Cleared on every bind so a recycled row does not keep the reminder. Only the gender-300
        // branch turns it back on.
        item.showReminder(false);

        if ((headerUrl == null) || (headerUrl.length() <= 0)) {
            // With no avatar address, any pending load for this view is cancelled and the tag is
            // cleared. A late download can then not overwrite the fixed icon, and a later address
            // always counts as new.
            ImageLoader.getInstance().cancelDisplayTask(item.image);
            item.image.setTag(null);

            // The gender codes 100, 200, 300 and 99 each choose a fixed drawable, and any other
            // value gets the default head.
            if (users.get(position).gender == 100)
                item.image.setImageResource(R.drawable.img_groupchat_nor);
            else if (users.get(position).gender == 200)
                item.image.setImageResource(R.drawable.img_phoneaddress_nor);
            else if (users.get(position).gender == 300) {
                // Only this entry shows a reminder, driven by LoginInfo.checkMark(1L).
                item.showReminder(LoginInfo.getInstance().checkMark(1L));
                item.image.setImageResource(R.drawable.img_newfriends_nor);
            } else if (item.data.gender == 99)
                item.image.setImageResource(R.drawable.shequnjia_danwei_small);
            else
                item.image.setImageResource(R.drawable.img_bigdefaulthead_nor);

        } else {
            // The tag holds the address last requested for this view. A load starts only when it
            // differs, which avoids reloading while scrolling. Gender 99 uses the GUILDOPTION
            // display options and everything else uses USEROPTION.
            if ((item.image.getTag() == null) || (!headerUrl.equals(item.image.getTag()))) {
                ImageLoader.getInstance().cancelDisplayTask(item.image);

                if (item.data.gender == 99)
                    ImageLoader.getInstance().displayImage(headerUrl, item.image, Consts.GUILDOPTION);
                else
                    ImageLoader.getInstance().displayImage(headerUrl, item.image, Consts.USEROPTION);

                item.image.setTag(headerUrl);
            }
        }

        // Tags are hidden only when both resident and industry are null. Otherwise addContactsTag
        // gets whichever is set, with null for the missing one.
        if ((item.data.resident == null) && (item.data.industry == null))
            item.setContactsTagINVISIBLE();
        else {
            String resident = null, industry = null;

            if (item.data.resident != null)
                resident = item.data.resident;

            if (item.data.industry != null)
                industry = item.data.industry.labelName;

            item.addContactsTag(resident, industry, null);
        }

        char nextNameIndex = users.get(position).nameIndex;
        if (position > 0) {
            char lastNameIndex = users.get(position - 1).nameIndex;
            if (nextNameIndex == lastNameIndex)
                item.hideTitle();
            else {
                if (nextNameIndex != '\u007f')
                    item.setTitle(String.valueOf(nextNameIndex));
                else
                    item.setTitle("#");
            }

        } else if (users.size() > 0)
            item.hideTitle();

        return convertView;
    }

    /**
     * The highlight range comes from ClearEditText.indexMap keyed by the full name, as start and
     * end indexes. If setting the span throws, the name is returned with emoji processing only.
     * Emoji are rendered at size 20 across the whole name in every branch.
     */
    private SpannableStringBuilder highlightName(String name) {
        SpannableStringBuilder ss = new SpannableStringBuilder(name);

        if(!showSearch)
            return TiEmojiHelper.findEmoji(ss, 0, name.length(), context, 20);

        int[] index = ClearEditText.indexMap.get(name);

        try {
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.link_color)), index[0], index[1], 0);
        }catch(Exception e){
            return TiEmojiHelper.findEmoji(ss, 0, name.length(), context, 20);
        }

        return TiEmojiHelper.findEmoji(ss, 0, name.length(), context, 20);
    }
}
