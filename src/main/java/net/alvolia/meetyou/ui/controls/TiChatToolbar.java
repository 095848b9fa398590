/*
 * A chat screen top bar that inflates a layout into itself, holding a cancel button, a name label
 * and file, phone and group buttons. Callers wire clicks through the setters and switch the
 * right-side buttons with showChatPersonal for one-to-one chats or showGroupIcons for groups.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;

public class TiChatToolbar extends RelativeLayout {

    private ImageView cancelButton;
    private TextView nameText;
    private ImageView fileButton;
    private ImageView phoneButton;
    private ImageView groupButton;

    public TiChatToolbar(Context context) {
        super(context);
        initViews();
    }

    public TiChatToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TiChatToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // attachToRoot true puts the layout's views inside this RelativeLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.tichat_toolbar, this, true);
        cancelButton = (ImageView) findViewById(R.id.chat_toolbar_cancel);
        nameText = (TextView) findViewById(R.id.chat_toolbar_name);
        fileButton = (ImageView) findViewById(R.id.chat_toolbar_file);
        phoneButton = (ImageView) findViewById(R.id.chat_toolbar_phone);
        groupButton = (ImageView) findViewById(R.id.chat_toolbar_group);
    }

    public void setLeftCancelListener(OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setLeftChatName(String name) {
        nameText.setText(name);
    }

    public void setRightFileListener(OnClickListener listener) {
        fileButton.setOnClickListener(listener);
    }

    public void setRightPhoneListener(OnClickListener listener) {
        phoneButton.setOnClickListener(listener);
    }

    /**
     * Same view as setChatSettingListener; whichever is called last keeps its listener.
     */
    public void setRightGroupListener(OnClickListener listener) {
        groupButton.setOnClickListener(listener);
    }

    public void showChatPersonal(final TiUserInfo userInfo) {
        fileButton.setVisibility(View.GONE);
        // A null or non-positive number hides the phone button; otherwise it is shown, and this
        // click handler replaces any listener set by setRightPhoneListener.
        if (userInfo.mobileNo != null && userInfo.mobileNo > 0) {
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call itself.
                    Uri uri = Uri.parse("tel:" + userInfo.mobileNo);
                    Intent it = new Intent(Intent.ACTION_DIAL, uri);
                    v.getContext().startActivity(it);
                }
            });
        } else {
            phoneButton.setVisibility(View.GONE);
        }
        // The group button is reused to show the personal icon.
        groupButton.setImageResource(R.drawable.chat_ic_personal_nor);
    }

    public void showGroupIcons(boolean deletedGroup) {
        fileButton.setVisibility(View.GONE);
        phoneButton.setVisibility(View.GONE);
        // A deleted group hides the settings button; otherwise only its icon changes.
        if (deletedGroup) {
            groupButton.setVisibility(View.GONE);
        } else {
            groupButton.setImageResource(R.drawable.chat_ic_group_nor);
        }
    }

    public void setChatSettingListener(OnClickListener listener) {
        groupButton.setOnClickListener(listener);
    }

}
