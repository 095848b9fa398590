/*
 * Shows guild members as contact rows. Each row has the nickname, the avatar and the member's role
 * in this guild as its status. A letter heading appears wherever nameIndex changes from the row
 * above. Tapping a row opens that member's contact detail.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.ui.item.Item_Contacts;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.utils.Consts;

public class GuildMembersAdapter extends BaseAdapter{
    private Context context;
    /**
     * The adapter's own copy. setDataToAdapter refills it without calling notifyDataSetChanged, so
     * the caller has to redraw.
     */
    private ArrayList<TiUserInfo> members = new ArrayList<>();
    private long guildId;

    public GuildMembersAdapter(Context context, ArrayList<TiUserInfo> userInfos, long guildId) {
        this.context = context;
        this.members.addAll(userInfos);
        this.guildId = guildId;
    }

    public void setDataToAdapter(ArrayList<TiUserInfo> guildMembers) {
        if (members != null) {
            members.clear();
        }
        members.addAll(guildMembers);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public TiUserInfo getItem(int i) {
        return members.get(i);
    }


    @Override
    public View getView(int i, View convertView, final ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = new Item_Contacts(viewGroup.getContext());
        }

        final Item_Contacts item = (Item_Contacts) convertView;
        // The row carries its position and member, so the click listener reads the member from the
        // latest bind.
        item.position = i;
        item.data = members.get(i);
        item.name.setText(members.get(i).getNickName());
        //头像
        String picUrl = members.get(i).getAvatar(true);
        // The tag holds the URL last requested. A recycled row that needs another URL cancels the
        // old load.
        if (item.image.getTag() != null && !item.image.getTag().equals(picUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(item.image);
        }
        // Only a null URL falls back to the default head.
        if (picUrl == null) {
            item.image.setImageResource(R.drawable.img_defaulthead_nor);
            item.image.setTag(null);
        } else if ((item.image.getTag() == null) || !picUrl.equals(item.image.getTag())) {
            //当前图片未加载过时才加载
            ImageLoader.getInstance().displayImage(picUrl, item.image, Consts.USEROPTION);
            item.image.setTag(picUrl);
        }
        //角色
        item.status.setVisibility(View.VISIBLE);
        // Empty when the member has no guild whose id matches guildId.
        item.status.setText(getGuildTitle(item.data));

        //索引
        char ch = members.get(i).nameIndex;
        if (i > 0) {
            char ch2 = members.get(i - 1).nameIndex;
            if (ch == ch2) {
                item.hideTitle();
            } else {
                if (ch != 127) {
                    item.setTitle(String.valueOf(ch));
                } else {
                    item.setTitle("#");
                }
            }
        } else if (members.size() > 0) {
            // The first row always gets a heading.
            item.setTitle(ch != 127 ? String.valueOf(ch) : "#");
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // item.data is read at click time, so a recycled row opens the member it currently
                // shows.
                ContactDetailActivity.goToContactDetailActivity(context, item.data);
            }
        });
        return convertView;
    }

    /**
     * If several guilds match, the title of the last one wins, and the result stays empty when
     * none match.
     */
    private String getGuildTitle(TiUserInfo u) {
        String title = "";
        if (u.guilds != null) {
            //确定要显示的角色
            for (TiGuildInfo guild : u.guilds) {
                if (guild.getId() == guildId) {
                    title = guild.guildTitle;
                }
            }
        }
        return title;
    }
}
