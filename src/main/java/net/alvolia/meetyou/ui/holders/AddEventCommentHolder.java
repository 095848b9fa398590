/*
 * Holds direct references to the child views of one RecyclerView row so an adapter can fill the
 * row without searching the view tree on each bind. All lookups run once in the constructor
 * against the inflated row, and the public fields are then read and written by whatever binds the
 * row.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.controls.CommentStar;

public class AddEventCommentHolder extends RecyclerView.ViewHolder {

    public LinearLayout mainListViewLayout;// 最外层代表整条Item的Layout
    public TextView mainListViewItemIndex;
    public View mainListViewItemLine;
    public RelativeLayout mainListViewItemBar;
    public ImageView mainListViewItemImage;
    public TextView mainListViewItemName;
    public TextView mainListViewItemStatus;

    /**
     * The tag layout and its three tag TextViews; the first two use tv_my_guild_recommend ids
     * while the third uses contacts_tag3_tv, so a layout must define all three exact ids.
     */
    public LinearLayout contactsTagLayout;
    public TextView contactsTag1Tv;
    public TextView contactsTag2Tv;
    public TextView contactsTag3Tv;

    public TextView mainListViewItemButton;// 评论状态按钮

    public CommentStar mainListViewItemCommentStar;

    /**
     * A missing id leaves its field null instead of failing here, while a view of the wrong class
     * throws ClassCastException at the cast.
     */
    public AddEventCommentHolder(View itemView) {
        super(itemView);
        mainListViewLayout = (LinearLayout) itemView.findViewById(R.id.main_list_view_layout);
        mainListViewItemIndex = (TextView) itemView.findViewById(R.id.main_list_view_item_index);
        mainListViewItemLine = itemView.findViewById(R.id.main_list_view_item_line);
        mainListViewItemBar = (RelativeLayout) itemView.findViewById(R.id.main_list_view_item_bar);
        mainListViewItemImage = (ImageView) itemView.findViewById(R.id.iv_my_guild_recommend_icon);
        mainListViewItemName = (TextView) itemView.findViewById(R.id.tv_my_guild_recommend_name);
        mainListViewItemStatus = (TextView) itemView.findViewById(R.id.main_list_view_item_status);
        contactsTagLayout = (LinearLayout) itemView.findViewById(R.id.contacts_tag_layout);
        contactsTag1Tv = (TextView) itemView.findViewById(R.id.tv_my_guild_recommend_tag1);
        contactsTag2Tv = (TextView) itemView.findViewById(R.id.tv_my_guild_recommend_tag2);
        contactsTag3Tv = (TextView) itemView.findViewById(R.id.contacts_tag3_tv);
        mainListViewItemButton = (TextView) itemView.findViewById(R.id.main_list_view_item_button);
        mainListViewItemCommentStar = (CommentStar) itemView.findViewById(R.id.main_list_view_item_commentstar);
    }

}
