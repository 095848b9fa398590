/*
 * A chat row that shows a notice about an expired red packet. The caller sets the content text,
 * and a separate details text can be given a click listener. The two constructors that take
 * attributes inflate the layout and find both text views, while the one-argument constructor does
 * neither.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

/**
 * 过期红包提醒
 */
public class Item_Chat_Message_BonusExpire extends RelativeLayout {
    private TextView contentText;
    private TextView detailsText;

    public Item_Chat_Message_BonusExpire(Context context) {
        super(context);
    }

    public Item_Chat_Message_BonusExpire(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFindView();
    }

    public Item_Chat_Message_BonusExpire(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFindView();
    }

    private void initFindView() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.item_chat_message_bonusexpire, this, true);
        contentText = (TextView) findViewById(R.id.tv_bonus_expire_content);
        detailsText = (TextView) findViewById(R.id.tv_bonus_expire_details);
    }

    /**
     * 设置提示内容
     */
    public void setBonusExpireContent(String tv) {
        contentText.setText(tv);
    }

    public void setOnClickDetailsListener(OnClickListener listener) {
        // A null listener is ignored, so this method cannot clear a listener that was set earlier.
        if (listener != null) {
            detailsText.setOnClickListener(listener);
        }
    }
}
