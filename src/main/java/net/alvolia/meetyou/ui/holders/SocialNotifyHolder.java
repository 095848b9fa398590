/*
 * Caches the avatar, the centre block with name, description and time, and a text and an image for
 * the original content of one social notification row, so an adapter can bind each notification
 * without repeated lookups.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class SocialNotifyHolder extends RecyclerView.ViewHolder {
    public ImageView socialmessageItemUserpicImg;
    public RelativeLayout socialmessageItemCenterLayout;
    public TextView socialmessageItemUsernameTv;
    public TextView socialmessageItemDesTv;
    public TextView socialmessageItemTimeTv;
    public TextView socialmessageItemOriginalTv;
    public ImageView socialmessageItemOriginalImg;

    /**
     * Each lookup runs once per holder; a missing id leaves its field null, and a view of the
     * wrong class throws ClassCastException at its cast.
     */
    public SocialNotifyHolder(View itemView) {
        super(itemView);

        socialmessageItemUserpicImg = (ImageView) itemView.findViewById(R.id.socialmessage_item_userpic_img);
        socialmessageItemCenterLayout = (RelativeLayout) itemView.findViewById(R.id.socialmessage_item_center_layout);

        socialmessageItemUsernameTv = (TextView) itemView.findViewById(R.id.socialmessage_item_username_tv);
        socialmessageItemDesTv = (TextView) itemView.findViewById(R.id.socialmessage_item_des_tv);
        socialmessageItemTimeTv = (TextView) itemView.findViewById(R.id.socialmessage_item_time_tv);
        socialmessageItemOriginalTv = (TextView) itemView.findViewById(R.id.socialmessage_item_original_tv);

        socialmessageItemOriginalImg = (ImageView) itemView.findViewById(R.id.socialmessage_item_original_img);

    }
}
