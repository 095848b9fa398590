/*
 * Binds TiUserInfo entries into Item_Contacts rows in a RecyclerView. Each row shows an avatar
 * loaded through ImageLoader, the nickname, a guild line built by buildGuildInfo, and
 * resident/industry tags, and tapping a row opens ContactDetailActivity for that user. setList
 * replaces the whole list and addLoadList appends a further page, and both redraw every row. The
 * avatar URL is stored as the ImageView's tag, so a recycled row starts a new image load only when
 * its URL changes.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.ui.item.Item_Contacts;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.holders.PresidentFragmentHolder;
import net.alvolia.meetyou.utils.Consts;

/*
*
* @Classname PresidentFragmentAdapter
*
* @Description 总干事RV adapter
*
*/
public class PresidentFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Null until setList is called; getItemCount treats null as empty, while addLoadList appends
     * to this list and so needs setList to have stored a non-null list first.
     */
    private ArrayList<TiUserInfo> userList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // There is a single view type; the Item_Contacts view is the holder's itemView, which
        // onBindViewHolder casts back.
        return new PresidentFragmentHolder(new Item_Contacts(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        Item_Contacts item = (Item_Contacts) holder.itemView;
        // Must run before the lines below, which all read item.data.
        item.setData(userList.get(position));
        item.icon.setVisibility(View.GONE);
        // A recycled view may still be loading the previous user's avatar; when its tag names a
        // different URL that pending load is cancelled so it cannot land in this row.
        if (item.image.getTag() != null && !item.image.getTag().equals(item.data.getAvatar(true)))
        {
            ImageLoader.getInstance().cancelDisplayTask(item.image);
        }
        String urlPic = item.data.getAvatar(true);
        if (urlPic != null && urlPic.length() > 0)
        {
            // Rebinding the same user, whose URL already sits in the tag, skips a second load.
            if (item.image.getTag() == null || !urlPic.equals(item.image.getTag()))
            {
                ImageLoader.getInstance().displayImage(urlPic, item.image, Consts.USEROPTION);
                item.image.setTag(urlPic);
            }
        } else
        {
            item.image.setImageResource(R.drawable.img_defaulthead_nor);
            // Clearing the tag makes the next non-empty URL bound to this view always load.
            item.image.setTag(null);
        }

        item.name.setText(userList.get(position).getNickName());

        // The guild line also shows when guilds is a non-null empty list with no main guild, in
        // which case buildGuildInfo returns "" and the line is blank.
        if (item.data.mainGuildId > 0 || item.data.guilds != null) //有主公会或公会数组不为空，则显示公会
        {
            item.company.setVisibility(View.VISIBLE);
            item.company.setText(buildGuildInfo(item.data));
        } else
        {
            item.company.setVisibility(View.GONE);
        }

        if (item.data.resident != null || item.data.industry != null)   //显示标签
        {
            item.addContactsTag(item.data.resident,
                    item.data.industry != null ? item.data.industry.labelName : null, null);
        } else
        {
            item.setContactsTagINVISIBLE();
        }

        // The listener is replaced on every bind and uses the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ContactDetailActivity.goToContactDetailActivity(v.getContext(), userList.get(position));
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return userList != null && userList.size() > 0 ? userList.size() : 0;
    }

    /* 首次加载列表 */
    public void setList(ArrayList<TiUserInfo> list)
    {
        // Stores the caller's list itself, so adding to it later also changes what the adapter
        // shows.
        userList = list;
        notifyDataSetChanged();
    }

    /* 加载更多 */
    public void addLoadList(ArrayList<TiUserInfo> list)
    {
        userList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * With a non-zero mainGuildId the guild with that id gives "name - title", with "会员" for a
     * null title; if several match, the last one wins, and none gives "". With id 0 the first
     * guild is used and its title is not defaulted. Example: main id 7, guilds
     * [{3,"A","x"},{7,"B",null}] gives "B - 会员". A null guilds list gives "".
     */
    private String buildGuildInfo(TiUserInfo user)
    {
        String guildInfo = "";
        if (user.guilds != null)
        {
            if (user.mainGuildId.longValue() != 0L)
            {
                for (TiGuildInfo guild : user.guilds)
                {
                    if (guild.guildId == user.mainGuildId.longValue())
                    {
                        guildInfo = guild.guildName + " - " + (guild.guildTitle != null ? guild.guildTitle : "会员");
                    }
                }
            } else if (!user.guilds.isEmpty())
            {
                guildInfo = user.guilds.get(0).guildName + " - " + user.guilds.get(0).guildTitle;
            }
        }
        return guildInfo;
    }
}
