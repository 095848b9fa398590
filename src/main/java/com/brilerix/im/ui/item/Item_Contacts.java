/*
 * Holds the views of one contact row: a letter header, an avatar with a red dot, a name and
 * further text lines, three tags, and a right-hand text, button and icon. The public fields expose
 * views the caller sets itself. setTitle/hideTitle, showReminder,
 * addContactsTag/setContactsTagINVISIBLE and setEnabled change visibility or fading, and data and
 * position are only stored for the caller.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;

/**
 * 联系人列表的通用Item：字母标题、头像、名称、第二行、标签，右侧文字/按钮/图标。
 * It only holds the views; callers fill them. Everything but the avatar and the name starts
 * hidden.
 */
public class Item_Contacts extends LinearLayout {
    /**
     * Only kept for the caller through setData; nothing in this class reads it.
     */
    public TiUserInfo data;
    /**
     * Set and read by the caller only.
     */
    public int position;
    public TextView name;
    public TextView status;
    public ImageView image;
    public ImageView icon;
    public TextView rightText;
    public Button button;
    public TextView company;
    public TextView tv_huiyou_user;

    private TextView titleText;
    private View bar;
    private View reminder;
    private View tagLayout;
    private TextView[] tags;

    public Item_Contacts(Context context) {
        this(context, null);
    }

    public Item_Contacts(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stacks the header above the row content.
        setOrientation(VERTICAL);
        // Built in code, the row takes the full width of its list.
        if (attrs == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        initFindView();
    }

    private void initFindView() {
        // Inflated with attach set to true, so the layout's views become children of this row.
        LayoutInflater.from(getContext()).inflate(R.layout.item_contacts, this, true);
        titleText = (TextView) findViewById(R.id.contacts_item_title);
        bar = findViewById(R.id.main_list_view_item_bar);
        image = (ImageView) findViewById(R.id.iv_my_guild_recommend_icon);
        reminder = findViewById(R.id.contacts_item_reminder);
        name = (TextView) findViewById(R.id.tv_my_guild_recommend_name);
        tv_huiyou_user = (TextView) findViewById(R.id.contacts_item_huiyou_user);
        status = (TextView) findViewById(R.id.main_list_view_item_status);
        company = (TextView) findViewById(R.id.contacts_item_company);
        rightText = (TextView) findViewById(R.id.contacts_item_right_text);
        button = (Button) findViewById(R.id.contacts_item_button);
        icon = (ImageView) findViewById(R.id.contacts_item_icon);
        tagLayout = findViewById(R.id.contacts_item_tags);
        // Ordered as addContactsTag's arguments: resident, industry, other.
        tags = new TextView[]{(TextView) findViewById(R.id.contacts_item_tag1),
                (TextView) findViewById(R.id.contacts_item_tag2),
                (TextView) findViewById(R.id.contacts_item_tag3)};
    }

    public void setData(TiUserInfo data) {
        this.data = data;
    }

    /**
     * Shows the letter header above the row.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
    }

    public void hideTitle() {
        titleText.setVisibility(View.GONE);
    }

    /**
     * A disabled row is drawn faded.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the row bar is faded, to half opacity; the letter header keeps full opacity.
        bar.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Shows up to three tags; a null or empty one is left out.
     */
    public void addContactsTag(String resident, String industry, String other) {
        // Example: ("Shanghai", null, "") shows only the first tag and hides the second and third.
        String[] values = {resident, industry, other};
        for (int i = 0; i < tags.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                tags[i].setText(values[i]);
                tags[i].setVisibility(View.VISIBLE);
            } else {
                tags[i].setVisibility(View.GONE);
            }
        }
        // The tag row is shown even when all three values are empty.
        tagLayout.setVisibility(View.VISIBLE);
    }

    public void setContactsTagINVISIBLE() {
        // INVISIBLE, not GONE, so the empty tag row still takes its height.
        tagLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The red dot on the avatar.
     */
    public void showReminder(boolean show) {
        reminder.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
