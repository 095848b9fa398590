/*
 * A chat row showing a red packet message. setContentString displays the text with emoticons
 * rendered through TiEmojiHelper, and the row holds the TiBonusOrder it stands for. As in the
 * other rows, only the constructors that take attributes inflate the layout.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.utils.TiEmojiHelper;

/**
 * 聊天消息中的红包Item
 *
 */
public class Item_Chat_Message_BonusPacket extends RelativeLayout {
    private TextView contentText;
    private TiBonusOrder order;

    public Item_Chat_Message_BonusPacket(Context context) {
        super(context);
    }

    public Item_Chat_Message_BonusPacket(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFindView();
    }

    public Item_Chat_Message_BonusPacket(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFindView();
    }

    private void initFindView() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.item_chat_message_bonuspacket, this, true);
        contentText = (TextView) findViewById(R.id.chat_message_bonuspacket_content_tv);
    }

    public void setContentString(String content) {
        contentText.setText(content);
        // The displayed text ends up as the result of TiEmojiHelper.findEmoji on the content,
        // replacing the plain text set just before.
        contentText.setText(TiEmojiHelper.findEmoji(content, getContext(), 20));
    }

    /**
     * 设置红包订单
     */
    public void setOrder(TiBonusOrder order) {
        this.order = order;
    }

    /**
     * 获取红包订单 为null时新建一个
     */
    public TiBonusOrder getOrder() {
        // Created on first read when none was set, so callers always get a non-null order, and
        // later reads return that same object.
        if (order == null) {
            order = new TiBonusOrder();
        }
        return order;
    }
}
