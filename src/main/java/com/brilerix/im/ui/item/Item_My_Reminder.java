/*
 * Styles itself in code as a red rounded badge with white 11 sp text. setReminderCount alone sets
 * its text and whether it shows.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 红色的数字提醒。Built from a layout file; a count of 0 or less hides it, and counts above 99
 * show as "99+".
 */
public class Item_My_Reminder extends TextView {

    public Item_My_Reminder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Turns dp sizes into pixels for this screen.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#f43530"));
        // A 9 dp radius on an 18 dp minimum height makes a one-digit badge a circle.
        background.setCornerRadius(9 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (18 * density));
        setMinHeight((int) (18 * density));
        // Side padding widens the badge into a pill for "10" to "99+".
        setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        // Starts hidden until a positive count arrives.
        setReminderCount(0);
    }

    public void setReminderCount(int count) {
        if (count <= 0) {
            setText("");
            setVisibility(GONE);
        } else {
            // Example: 7 shows "7", 150 shows "99+".
            setText(count > 99 ? "99+" : String.valueOf(count));
            setVisibility(VISIBLE);
        }
    }
}
