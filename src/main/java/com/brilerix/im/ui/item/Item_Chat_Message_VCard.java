/*
 * A chat row for a shared contact card. setChatMessageVcard shows the user's avatar, loaded
 * through ImageLoader, along with the nickname. The avatar's tag records a started load, so a
 * reused row cancels that load before resetting to the default head image and loading the new
 * avatar.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.Consts;

/**
 * 聊天消息中的名片Item
 *
 */
public class Item_Chat_Message_VCard extends RelativeLayout {
    private ImageView avatar;
    private TextView nameText;

    public Item_Chat_Message_VCard(Context context) {
        super(context);
    }

    public Item_Chat_Message_VCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFindView();
    }

    public Item_Chat_Message_VCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFindView();
    }

    private void initFindView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_chat_message_vcard,this,true);
        avatar=(ImageView) findViewById(R.id.chat_message_vcard_image);
        nameText=(TextView) findViewById(R.id.chat_message_vcard_name);
    }

    public void setChatMessageVcard(TiUserInfo user){
        // A null user leaves the row exactly as it was, including any earlier avatar and name.
        if(user!=null){
            String picUrl=user.getAvatar(true);
            String name=user.getNickName();
            if(avatar.getTag()!=null) ImageLoader.getInstance().cancelDisplayTask(avatar);
            avatar.setTag(null);
            avatar.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_defaulthead_nor));
            if(picUrl!=null&&picUrl.length()>0){
                // Unlike the social row, the URL from getAvatar(true) is used as it is, with no
                // prefix added.
                ImageLoader.getInstance().displayImage(picUrl, avatar, Consts.USEROPTION);
                avatar.setTag(picUrl);
            }
            // Without a nickname the name falls back to a fixed label followed by " #" and the
            // user id, so user 42 shows as that label with "#42".
            if(name!=null&&name.length()>0){
                nameText.setText(name);
            }else{
                nameText.setText("社群家 #"+user.getUserId());
            }
        }
    }
}
