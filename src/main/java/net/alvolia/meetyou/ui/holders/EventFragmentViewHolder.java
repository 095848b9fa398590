/*
 * Caches every child view of one event row in public fields so binding code can set user info,
 * event details, a picture grid and the bonus, like, forward and comment counters directly. The
 * constructor first resolves all views from the inflated row and only then calls
 * initDrawablePadding, which needs four of the TextViews already assigned. After construction this
 * class never writes the fields again.
 */
package net.alvolia.meetyou.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.controls.MyGridView;

public class EventFragmentViewHolder extends RecyclerView.ViewHolder {
    /**
     * Author header: avatar layout and image, up to three tags, name, validation badge, company
     * name and company title.
     */
    public RelativeLayout eventUserpicLayout;
    public ImageView eventUserpicImg;
    public LinearLayout eventTagLayout;
    public TextView eventTag1;
    public TextView eventTag2;
    public TextView eventTag3;
    public TextView eventUsernameTv;
    public ImageView eventValidatedImg;
    public TextView eventCompanyname;
    public TextView eventCompanytitle;
    /**
     * Unlike its neighbours this field is snake_case, and it is looked up by the id
     * event_fragment_main_layout, not an id matching the field name.
     */
    public RelativeLayout event_main_layout;
    public TextView eventTitle;
    public TextView eventTime;
    public TextView eventCity;
    public TextView eventLocation;
    public TextView eventNumbers;
    public TextView eventSpending;
    public TextView eventDetails;
    /**
     * Typed as MyGridView, so the view with id event_gridview must be that class or a subclass, or
     * the cast in the constructor throws ClassCastException.
     */
    public MyGridView eventGridView;
    public TextView eventContentTime;
    public TextView eventDeleted;
    /**
     * Four action bars, each a RelativeLayout wrapping a counter TextView; the bonus bar also has
     * eventBonusAnimTv beside its counter.
     */
    public RelativeLayout eventBonusLayout;
    public TextView eventBonusAnimTv;
    public TextView eventBonusTv;
    public RelativeLayout eventLikeLayout;
    public TextView eventLikeTv;
    public RelativeLayout eventForwardLayout;
    public TextView eventForwardTv;
    public RelativeLayout eventCommentLayout;
    public TextView eventCommentTv;
    /**
     * Bottom summary block: a line of liker names, a line of forwarder names, up to three comment
     * lines and the open-all-comments text.
     */
    public RelativeLayout eventActCommentsinfoBottomLayout;
    public LinearLayout eventActLikenameLayout;
    public TextView eventActLikenameTv;
    public LinearLayout eventActForwardnameLayout;
    public TextView eventActForwardnameTv;
    public LinearLayout eventActCommentsnameLayout;
    public TextView eventActCommentsname1;
    public TextView eventActCommentsname2;
    public TextView eventActCommentsname3;
    public TextView eventActOpenallcomments;


    /**
     * Each findViewById returns null for an id absent from the inflated row; such a field just
     * stays null, except the four counters used below, whose absence makes initDrawablePadding
     * throw NullPointerException.
     */
    public EventFragmentViewHolder(View itemView) {
        super(itemView);
        eventUserpicLayout = (RelativeLayout) itemView.findViewById(R.id.event_userpic_layout);
        eventUserpicImg = (ImageView) itemView.findViewById(R.id.event_userpic_img);
        eventTagLayout = (LinearLayout) itemView.findViewById(R.id.event_tag_layout);
        eventTag1 = (TextView) itemView.findViewById(R.id.event_tag1);
        eventTag2 = (TextView) itemView.findViewById(R.id.event_tag2);
        eventTag3 = (TextView) itemView.findViewById(R.id.event_tag3);
        eventUsernameTv = (TextView) itemView.findViewById(R.id.event_username_tv);
        eventValidatedImg = (ImageView) itemView.findViewById(R.id.event_validated_img);
        eventCompanyname = (TextView) itemView.findViewById(R.id.event_companyname);
        eventCompanytitle = (TextView) itemView.findViewById(R.id.event_companytitle);
        event_main_layout = (RelativeLayout) itemView.findViewById(R.id.event_fragment_main_layout);
        eventTitle = (TextView) itemView.findViewById(R.id.event_title);
        eventTime = (TextView) itemView.findViewById(R.id.event_time);
        eventCity = (TextView) itemView.findViewById(R.id.event_city);
        eventLocation = (TextView) itemView.findViewById(R.id.event_location);
        eventNumbers = (TextView) itemView.findViewById(R.id.event_numbers);
        eventSpending = (TextView) itemView.findViewById(R.id.event_spending);
        eventDetails = (TextView) itemView.findViewById(R.id.event_details);
        eventGridView = (MyGridView) itemView.findViewById(R.id.event_gridview);
        eventContentTime = (TextView) itemView.findViewById(R.id.event_content_time);
        eventDeleted = (TextView) itemView.findViewById(R.id.event_deleted);
        eventBonusLayout = (RelativeLayout) itemView.findViewById(R.id.event_bonus_layout);
        eventBonusAnimTv = (TextView) itemView.findViewById(R.id.event_bonus_anim_tv);
        eventBonusTv = (TextView) itemView.findViewById(R.id.event_bonus_tv);
        eventLikeLayout = (RelativeLayout) itemView.findViewById(R.id.event_like_layout);
        eventLikeTv = (TextView) itemView.findViewById(R.id.event_like_tv);
        eventForwardLayout = (RelativeLayout) itemView.findViewById(R.id.event_forward_layout);
        eventForwardTv = (TextView) itemView.findViewById(R.id.event_forward_tv);
        eventCommentLayout = (RelativeLayout) itemView.findViewById(R.id.event_comment_layout);
        eventCommentTv = (TextView) itemView.findViewById(R.id.event_comment_tv);
        eventActCommentsinfoBottomLayout = (RelativeLayout) itemView.findViewById(R.id.event_act_commentsinfo_bottom_layout);
        eventActLikenameLayout = (LinearLayout) itemView.findViewById(R.id.event_act_likename_layout);
        eventActLikenameTv = (TextView) itemView.findViewById(R.id.event_act_likename_tv);
        eventActForwardnameLayout = (LinearLayout) itemView.findViewById(R.id.event_act_forwardname_layout);
        eventActForwardnameTv = (TextView) itemView.findViewById(R.id.event_act_forwardname_tv);
        eventActCommentsnameLayout = (LinearLayout) itemView.findViewById(R.id.event_act_commentsname_layout);
        eventActCommentsname1 = (TextView) itemView.findViewById(R.id.event_act_commentsname1);
        eventActCommentsname2 = (TextView) itemView.findViewById(R.id.event_act_commentsname2);
        eventActCommentsname3 = (TextView) itemView.findViewById(R.id.event_act_commentsname3);
        eventActOpenallcomments = (TextView) itemView.findViewById(R.id.event_act_openallcomments);

        // Must stay after the lookups above, because it dereferences eventBonusTv, eventLikeTv,
        // eventForwardTv and eventCommentTv.
        initDrawablePadding();

    }

    /**
     * Sets a gap of 5 between each counter's compound drawable and its text;
     * setCompoundDrawablePadding takes pixels, so at density 3.0 the gap is about 1.7dp and at
     * density 1.0 it is 5dp.
     */
    private void initDrawablePadding() {
        eventBonusTv.setCompoundDrawablePadding(5);
        eventLikeTv.setCompoundDrawablePadding(5);
        eventForwardTv.setCompoundDrawablePadding(5);
        eventCommentTv.setCompoundDrawablePadding(5);
    }
}
