/*
 * A chat row for a shared social post. setChatMessageSocial shows the post's thumbnail, loaded
 * through ImageLoader, along with its summary text. The picture view's tag marks whether a load
 * was started for it, so a reused row can cancel that load before showing the placeholder and
 * starting a new one.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.TiSocialMessage;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.utils.Consts;

/**
 * 聊天消息中的社交Item
 *
 */
public class Item_Chat_Message_Social extends RelativeLayout {
    private ImageView picture;
    private TextView summaryText;

    public Item_Chat_Message_Social(Context context) {
        super(context);
    }

    public Item_Chat_Message_Social(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFindView();
    }

    public Item_Chat_Message_Social(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFindView();
    }

    private void initFindView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_chat_message_social, this, true);
        picture = (ImageView) findViewById(R.id.chat_message_social_image);
        summaryText = (TextView) findViewById(R.id.chat_message_social_text);
    }

    public void setChatMessageSocial(TiSocialMessage content){
        String picUrl=content.PicUrl;
        String summary=content.Summary;
        // Cancelling first stops an earlier load that is still running from replacing the new
        // image later.
        if(picture.getTag()!=null) ImageLoader.getInstance().cancelDisplayTask(picture);
        picture.setImageResource(R.drawable.chat_pic_social);
        picture.setTag(null);
        // Without a URL the placeholder stays and the tag stays null, so the next call skips the
        // cancel.
        if(picUrl!=null&&picUrl.length()>0){
            ImageLoader.getInstance().displayImage(Consts.PREFIX_IMAGES_THUMB_URL + picUrl, picture, Consts.THUMB_IMGOPTION);
            picture.setTag(picUrl);
        }
        // content must not be null. A null or empty summary clears the text, so a reused row does
        // not keep the previous summary.
        if(summary!=null&&summary.length()>0){
            summaryText.setText(summary);
        }else{
            summaryText.setText("");
        }
    }
}
