/*
 * Only passes its constructor on to Item_My_Reminder, so it looks and counts the same.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 会话列表中的未读数提醒，与Item_My_Reminder相同。
 */
public class Item_Message_Reminder extends Item_My_Reminder {

    public Item_Message_Reminder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
