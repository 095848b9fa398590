/*
 * Inflates one row of a chat list and exposes its avatar, name, message, date and reminder views
 * as public fields for the caller to fill. setReminderCount forwards the count to the reminder
 * view. position and updated are not read here, and updated starts false.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class Item_ChatList extends RelativeLayout {
    public ImageView image;
    public TextView name, message, date;
    public int position;
    public Item_Message_Reminder reminder;
    protected boolean updated;

    public Item_ChatList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Called from the only constructor, so every view field is set as soon as the row exists.
     */
    private void init() {
        updated = false;
        LayoutInflater.from(getContext()).inflate(R.layout.item_chatlist, this);
        image = (ImageView) findViewById(R.id.iv_my_guild_recommend_icon);
        name = (TextView) findViewById(R.id.tv_my_guild_recommend_name);
        message = (TextView) findViewById(R.id.main_list_view_item_message);
        date = (TextView) findViewById(R.id.main_list_view_item_date);
        reminder = (Item_Message_Reminder) findViewById(R.id.main_list_view_item_reminder);
    }

    public void setReminderCount(int count) {
        reminder.setReminderCount(count);
    }
}
