/*
 * Shows a social content screen with a pull-to-refresh list, a bottom action bar, a pinned bar and
 * a comment header, each with counters for bonus, like, forward and comments. onCreate sets the
 * layout, creates a handler and initFindView looks up every view, then builds a SocialContentView
 * and inflates the comment header. Only lookups and construction take place here; no data is bound
 * and no listeners are set.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableListView;
import net.alvolia.meetyou.ui.controls.SocialContentView;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class SocialContentMainActivity extends AppCompatActivity{
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private TiToolbar toolbar;
    private LinearLayout bottomLayout;
    /**
     * The pinned bar repeats the four counters, so the same counts appear in three places: bottom
     * bar, pinned bar and comment header.
     */
    private RelativeLayout pinnedLayout;
    private RelativeLayout likeLayout;
    private RelativeLayout forwardLayout;
    private RelativeLayout commentsLayout;
    private RelativeLayout bonusLayout;
    private SocialContentView socialContentView;
    /**
     * Inflated on its own in initHeaderView, apart from the activity layout.
     */
    private View commentsHeader;
    private TextView bonusAnimText;
    private TextView bonusBottomText;
    private TextView likeBottomText;
    private TextView forwardBottomText;
    private TextView commentsBottomText;
    private TextView bonusPinnedText;
    private TextView likePinnedText;
    private TextView commentsPinnedText;
    private TextView forwardPinnedText;
    private View pinnedBottomLine;
    private TextView headerCommentsText;
    private TextView headerForwardText;
    private TextView headerLikeText;
    private TextView headerBonusText;
    private View headerBottomLine;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_content_main);

        // Created on the main thread, so anything posted to it runs there.
        handler = new Handler();

        // Every view field stays null until this call has run.
        initFindView();

    }

    private void initFindView(){
        toolbar = (TiToolbar) this.findViewById(R.id.act_socialcontent_top_layout);
        refreshLayout = (PullToRefreshLayout) this.findViewById(R.id.act_socialcontent_refresh_layout);
        listView = (PullableListView) this.findViewById(R.id.act_socialcontent__listview);
        bottomLayout = (LinearLayout) this.findViewById(R.id.act_socialcontent_bottom_layout);
        bonusLayout = (RelativeLayout) this.findViewById(R.id.act_socialcontent_bonus_layout);
        bonusAnimText = (TextView) this.findViewById(R.id.act_socialcontent_bonus_anim_tv);
        bonusBottomText = (TextView) this.findViewById(R.id.act_socialcontent_bonus_bottom_tv);
        likeLayout = (RelativeLayout) this.findViewById(R.id.act_socialcontent_like_layout);
        likeBottomText = (TextView) this.findViewById(R.id.act_socialcontent_like_bottom_tv);
        forwardLayout = (RelativeLayout) this.findViewById(R.id.act_socialcontent_forward_layout);
        forwardBottomText = (TextView) this.findViewById(R.id.act_socialcontent_forward_bottom_tv);
        commentsLayout = (RelativeLayout) this.findViewById(R.id.act_socialcontent_comments_layout);
        commentsBottomText = (TextView) this.findViewById(R.id.act_socialcontent_comments_bottom_tv);
        pinnedLayout = (RelativeLayout) this.findViewById(R.id.act_socialcontent_pinnedlayout);
        bonusPinnedText = (TextView) this.findViewById(R.id.act_socialcontent_bonus_pinned);
        likePinnedText = (TextView) this.findViewById(R.id.act_socialcontent_like_pinned);
        commentsPinnedText = (TextView) this.findViewById(R.id.act_socialcontent_comments_pinned);
        forwardPinnedText = (TextView) this.findViewById(R.id.act_socialcontent_forward_pinned);
        // A plain View, not a TextView, since it only serves as a line.
        pinnedBottomLine = this.findViewById(R.id.act_socialcontent_bottom_line_anim_pinned);

        // Neither of these two calls reads the fields found above, so their order relative to the
        // lookups does not matter.
        initContentView();
        initHeaderView();

    }

    private void initContentView(){
        // Built with this activity as context but not added to any layout here.
        this.socialContentView = new SocialContentView(this);
    }

    private void initHeaderView(){
        // With a null root the header has no parent yet, so its layout params take effect only
        // once it is attached.
        commentsHeader = View.inflate(this,R.layout.item_communitycomments_header,null);
        // Looked up inside the header, so these ids resolve within the header layout and not in
        // the activity's content.
        headerCommentsText = (TextView) commentsHeader.findViewById(R.id.comments);
        headerForwardText = (TextView) commentsHeader.findViewById(R.id.forward);
        headerLikeText = (TextView) commentsHeader.findViewById(R.id.like);
        headerBonusText = (TextView) commentsHeader.findViewById(R.id.bonus);
        headerBottomLine = commentsHeader.findViewById(R.id.bottom_line);
    }

}
