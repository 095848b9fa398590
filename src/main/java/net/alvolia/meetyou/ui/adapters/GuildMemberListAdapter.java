/*
 * Lays out guild members in titled rows grouped by each member's role title in this guild.
 * Consecutive members with the same title form a section, and each row holds at most five members.
 * regroup turns the flat member list into the parallel lists titles and groupedMembers, with one
 * entry per row. A continuation row of the same section has a null title. In select-offline state
 * it also counts members per title in GuildMembersWithTitleActivity's static allSelectMap. Each
 * row is drawn by Item_GuildMembersWithTitle.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.GuildMembersWithTitleActivity;
import net.alvolia.meetyou.ui.controls.Item_GuildMembersWithTitle;

public class GuildMemberListAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the members, so the caller's list can change without affecting the
     * layout until setDataToAdapter is called.
     */
    private ArrayList<TiUserInfo> guildMembers = new ArrayList<>();
    /**
     * Entry i of groupedMembers and entry i of titles describe the same row.
     */
    private ArrayList<ArrayList<TiUserInfo>> groupedMembers = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private Context context;
    private long guildId;
    private int state;
    private View.OnLongClickListener longClickListener;

    public GuildMemberListAdapter(Context context, ArrayList<TiUserInfo> userInfos, long guildId, int state) {
        this.context = context;
        this.guildId = guildId;
        this.state = state;
        guildMembers.addAll(userInfos);
        regroup();
    }

    public void setDataToAdapter(ArrayList<TiUserInfo> userInfos) {
        if (guildMembers != null) {
            guildMembers.clear();
        }
        guildMembers.addAll(userInfos);
        regroup();
        this.notifyDataSetChanged();
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * 重新分组
     */
    private void regroup() {
        groupedMembers.clear();
        titles.clear();
        // An empty member list gives no rows.
        if (guildMembers.size() > 0) {
            String t = getGuildTitle(guildMembers.get(0));
            titles.add(t);
            groupedMembers.add(new ArrayList<TiUserInfo>());
            groupedMembers.get(0).add(guildMembers.get(0));
            //计算全选时用
            updateSelectCount(t);
            if (guildMembers.size() > 1) {
                for (int i = 1; i < guildMembers.size(); i++) {
                    String title = getGuildTitle(guildMembers.get(i));
                    String lastTitle = getGuildTitle(guildMembers.get(i - 1));
                    // Compares each title with the previous member's title, so members must arrive
                    // sorted by title for each title to form one section. For example, titles A,
                    // B, A give three sections.
                    if (!title.equals(lastTitle)) {
                        titles.add(title);
                        groupedMembers.add(new ArrayList<TiUserInfo>());
                    }
                    // Checked after any new section is started, so a full row of five opens a
                    // continuation row with a null title. For example, seven members sharing title
                    // T make rows of 5 and 2, titled T and null.
                    if (groupedMembers.get(groupedMembers.size() - 1).size() == 5) {
                        titles.add(null);
                        groupedMembers.add(new ArrayList<TiUserInfo>());
                    }
                    groupedMembers.get(groupedMembers.size() - 1).add(guildMembers.get(i));
                    //计算全选时用
                    updateSelectCount(title);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int i) {
        return titles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = new Item_GuildMembersWithTitle(viewGroup.getContext(), longClickListener);
        }
        ((Item_GuildMembersWithTitle) view).setData(titles.get(i), groupedMembers.get(i), state);
        return view;
    }

    /**
     * Takes the guildTitle of the last guild in u.guilds whose id matches guildId. A blank result,
     * including when nothing matches, becomes the default member label.
     */
    public String getGuildTitle(TiUserInfo u) {
        String title = "";
        if (u.guilds != null) {
            //确定要显示的角色
            for (TiGuildInfo guild : u.guilds) {
                if (guild.getId() == guildId) {
                    title = guild.guildTitle;
                }
            }
        }
        if (title.trim().equals("")) {
            title = "会员";
        }
        return title;
    }

    /**
     * Each tally is an int pair whose first slot counts the members under that title, and a new
     * title starts at {1, 0}. The second slot is set to 0 here and is not changed anywhere in this
     * class.
     */
    private void updateSelectCount(String title) {
        if (state == GuildMembersWithTitleActivity.SELECTOFFLINE) {
            if (GuildMembersWithTitleActivity.allSelectMap.containsKey(title)) {
                int[] temp = GuildMembersWithTitleActivity.allSelectMap.get(title);
                temp[0]++;
            } else {
                int[] temp = {1, 0};
                GuildMembersWithTitleActivity.allSelectMap.put(title, temp);
            }
        }
    }
}
