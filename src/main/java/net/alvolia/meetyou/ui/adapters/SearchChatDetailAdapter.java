/*
 * Lists chat messages found by a search within one conversation, with each row showing the
 * conversation's title and avatar and the matched text highlighted. setData replaces the messages,
 * stores the keyword and the chat kind, loads the shared title and avatar from the first message's
 * session, then refreshes. Each bind picks the text by message type and colours it around the
 * keyword. It also sets a click that opens the chat located at that message.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_ChatList;
import com.brilerix.ticommon.timessage.TiHeaderType;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.holders.SearchChatDetailHolder;
import net.alvolia.meetyou.utils.TiEmojiHelper;

/**
 * 搜索之后聊天的详情adapter
 */
public class SearchChatDetailAdapter extends RecyclerView.Adapter<SearchChatDetailHolder> {

    /**
     * Text searched for in each row's text; it stays empty until setData.
     */
    private String keyword;
    private ArrayList<TiChatMessage> messages;
    private Context context;

    /**
     * Title and avatar url shared by all rows, filled by loadSessionInfo; while the title is null,
     * row names are left as the item view has them.
     */
    private SpannableStringBuilder titleText;
    private String url;

    private boolean isGroup;

    public SearchChatDetailAdapter(Context context) {
        this.context = context;
        messages = new ArrayList<>();
        keyword = "";
    }

    /**
     * list must not be null; it is copied into the adapter's own list.
     */
    public void setData(ArrayList<TiChatMessage> list, String key, boolean isGroup) {
        messages.clear();
        messages.addAll(list);
        keyword = key;
        this.isGroup = isGroup;
        loadSessionInfo();
        notifyDataSetChanged();
    }

    /**
     * Title and avatar come from the first message's session, so all messages are assumed to share
     * it. An empty list keeps the previous title and url; a private chat for which the map gives
     * no user (session 0) gets an empty title and the default avatar.
     */
    private void loadSessionInfo() {
        if (messages.size() > 0) {
            long sessionId = messages.get(0).sessionId;
            if (isGroup) {
                TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(context, sessionId);
                titleText = TiEmojiHelper.findEmoji(groupInfo.name, context, 24);
                url = groupInfo.getAvatar(true);
            } else {
                TiUserInfo userInfo = TiUserInfoMap.get(sessionId);
                if (userInfo != null) {
                    titleText = TiEmojiHelper.findEmoji(userInfo.nickName, context, 24);
                    url = userInfo.getAvatar(true);
                } else {
                    titleText = new SpannableStringBuilder();
                    url = null;
                }
            }
        }
    }

    @Override
    public SearchChatDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code as chat list items, with the unread count set to zero and a white
        // background.
        SearchChatDetailHolder holder = new SearchChatDetailHolder(new Item_ChatList(parent.getContext(), null));
        ((Item_ChatList) holder.itemView).setReminderCount(0);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.ti_white));

        return holder;
    }

    @Override
    public void onBindViewHolder(SearchChatDetailHolder holder, int position) {
        if (titleText != null) {
            ((Item_ChatList) holder.itemView).name.setText(titleText);
        }
        final TiChatMessage message = messages.get(position);
        // 0: 文本消息, 32: 文件消息
        if (message.type == TiChatMessageType.MESSAGE) {
            String text = message.message.getBody().getString();
            ((Item_ChatList) holder.itemView).message.setText(highlightKeyword(text));

        } else if (message.type == TiChatMessageType.GUILDNOTICE) {
            // File messages read their name from the description header. If that header is
            // missing, the body text is used instead; if it fails to parse, a fixed label is shown
            // without highlight.
            if (message.message.getHeader(TiHeaderType.Description) != null) {
                TiFileDescription file = TiFileDescription.getObj(message.message.getHeader(TiHeaderType.Description).getValue());
                if (file != null) {
                    String text = file.fileName;
                    ((Item_ChatList) holder.itemView).message.setText(highlightKeyword(text));
                } else {
                    ((Item_ChatList) holder.itemView).message.setText("\u5546\u4f1a\u6587\u4ef6");
                }

            } else {
                if (message.message.getBody() != null) {
                    ((Item_ChatList) holder.itemView).message.setText(highlightKeyword(message.message.getBody().getString()));
                }
            }

        }
        // A null or empty url falls back to the group or user default picture, chosen by chat
        // kind.
        if (url != null && !url.equals("")) {
            ImageLoader.getInstance().displayImage(url, ((Item_ChatList) holder.itemView).image);
        } else {
            if (isGroup) {
                ((Item_ChatList) holder.itemView).image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_groupchat_nor));
            } else {
                ((Item_ChatList) holder.itemView).image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_defaulthead_nor));
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Group chats locate the message by the long value of header type 12, private
                // chats by the message id.
                ChatActivity.startChatAndLocate(context, message.sessionId, isGroup, isGroup? message.message.getHeader((byte) 12).getLong() : message.id);

            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Colours the first match of the keyword. Example: for text "abcdefghij" and keyword "gh" at
     * index 6, more than five characters precede the match, so the text becomes "bcdefghij" with
     * "..." put in front, and the span covers 8 to 10, the "gh". If the keyword is absent, index
     * is -1, setSpan throws, and the catch returns the text plain.
     */
    private SpannableStringBuilder highlightKeyword(String text) {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        int index = text.indexOf(keyword);
        try {
            // 关键字前最多保留5个字符，其余用"..."代替
            if (index > 5) {
                text = text.substring(index - 5);
                // Five kept characters plus the three dots put the match at 8.
                index = 5 + 3;
                ss.append("...");
            }
            ss.append(text);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.link_color)), index, index + keyword.length(), 0);
        } catch (Exception e) {
        }
        return ss;
    }
}
