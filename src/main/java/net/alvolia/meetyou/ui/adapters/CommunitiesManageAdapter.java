/*
 * Lists the user's guilds by name, each with an unread badge. Counts come from the
 * SharedPreferences file named after the logged-in user's id, keyed by the guild id as a string;
 * setUnreadStates reloads them and refreshes the list.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.ui.item.Item_My_Reminder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;

/**
 * 圈子管理
 */
public class CommunitiesManageAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<TiGuildInfo> guildInfos = new ArrayList<>();
    private LayoutInflater inflater;
    private Map<String, ?> unreadStates = new HashMap<>();

    public CommunitiesManageAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the entries into the adapter's own list, so later additions or removals in the
     * caller's list do not show here; null empties the list. It does not notify, so the caller
     * must refresh the view.
     */
    public void setArrayList(ArrayList<TiGuildInfo> guildInfos) {
        if (this.guildInfos.size() > 0) {
            this.guildInfos.clear();
        }
        if (guildInfos != null) {
            this.guildInfos.addAll(guildInfos);
        }
    }

    @Override
    public int getCount() {
        return guildInfos == null ? 0 : guildInfos.size();
    }

    @Override
    public TiGuildInfo getItem(int i) {
        return guildInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.inflate_communities_manage, null);
        }
        TextView tv_mysetting_msg = (TextView) view.findViewById(R.id.tv_mysetting_msg);
        tv_mysetting_msg.setText(getItem(i).guildName);

        Item_My_Reminder tv_manage_count = (Item_My_Reminder) view.findViewById(R.id.tv_manage_count);

        // Values are cast to Integer, so the value stored under each guild key must be an int; a
        // missing key shows a count of 0.
        Integer count = (Integer) unreadStates.get("" + getItem(i).guildId);
        if (count != null) {
            tv_manage_count.setReminderCount(count);
        } else {
            tv_manage_count.setReminderCount(0);
        }
        return view;
    }

    public void setUnreadStates() {
        // Replaces the whole snapshot; counts written after this call appear only on the next
        // call.
        unreadStates = context.getSharedPreferences("" + LoginInfo.getInstance().userId, Context.MODE_PRIVATE).getAll();
        notifyDataSetChanged();
    }

}
