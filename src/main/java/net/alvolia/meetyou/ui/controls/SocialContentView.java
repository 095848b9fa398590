/*
 * Renders one social feed entry inside a RelativeLayout inflated from a single layout: an original
 * post, a forward with its quoted source, a deleted post, or an event, plus its like, forward and
 * comment summary. setContent is the entry point: it stores the content, picks the body binder by
 * content type, then wires the delete, comment, forward and like buttons and builds the comment
 * preview and the like and forward name lines. User details come from a shared user cache and may
 * arrive later through callbacks, so the name and avatar binders check view tags before writing,
 * which protects reused rows. Server actions go through a social worker class, and their results
 * are announced with local broadcasts rather than redrawn here. For the detail-page layout,
 * setMainContentStyle must run before setContent, because setContent and the body binders read
 * that flag while they run.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentLike;
import net.alvolia.meetyou.models.TiSocialContentMessage;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.SocialCommentType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.EventMainContentActivity;
import net.alvolia.meetyou.ui.activities.SocialMainContentActivity;
import net.alvolia.meetyou.ui.activities.SocialPostCommentActivity;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;
import net.alvolia.meetyou.utils.AmountUtils;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.DateFormatter;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class SocialContentView extends RelativeLayout{
    /**
     * The content last passed to setContent with a non-null value. The click listeners and body
     * binders read its type, id, social type, reward order and time from here, so it must be set
     * before setContentValue or setEventValue run.
     */
    private TiSocialContent _content;

    public RelativeLayout _userinfo_layout, _content_layout, _social_tag_layout;//原创、转发人信息、内容栏
    public RelativeLayout _commentsinfo_bottom_layout;//点赞、转发姓名栏
    public TextView _userName, _companyName, _companyTitle, _social_tag1, _social_tag2, _social_tag3;//用户信息栏
    public ImageView _userPic, _social_validated;//用户认证图标
    public TextView _content_tv, _content_time, _social_order_tv, content_limit, social_content_source, social_content_delete;
    public TiSocialGridView _socialGridView;
    public TextView _like_tv, _reward_tv, _transmit_tv, _comments_tv;//按钮
    public TextView likename_tv, forwardname_tv,//转发栏
            _openAllComments;
    private TextView commentDetail1, commentDetail2, commentDetail3;
    private LinearLayout commentDetailLayout;//所有评论显示栏

    //原创部分
    public RelativeLayout originalLayout;//原创用户信息栏、内容栏
    public TextView originalUsername, originalCompanyName, originalCompanyTitle, originalContentText, original_content_detail, originalContentLimit;
    public TiSocialGridView _originalSocialGridView;
    public ImageView original_social_fragment_validated;//原创认证
    //辅助部分
    private View emptyLayout, leftBlankView;//空布局，左侧竖线
    /**
     * Shared by every instance. It is set to true right before a body tap opens a detail activity,
     * and while it is true such taps start nothing. Nothing in this class sets it back to false.
     */
    public static boolean state;
    private RelativeLayout bodyLayout, commentLayout;//内容主体、评论栏
    private LinearLayout mainCommentLayout; //可折叠评论内容栏
    /**
     * Set only by setMainContentStyle and never cleared. When true, the view skips the action bar
     * wiring, the comment preview, the expand toggles and the open-detail taps.
     */
    private boolean mainContentStyle;
    private TextView eventTitle;
    /**
     * Created in initViews on the thread that builds the view, and used to bring comment-deletion
     * results back onto that thread's looper.
     */
    private Handler handler;
    private ImageView recommendIcon;
    /**
     * Set from the content on each setContent. When true, user taps are disabled; company, title,
     * tags and source are hidden; and the signed-in user's own name is replaced by a fixed
     * anonymised label.
     */
    private boolean anonymous;//匿名

    public SocialContentView(Context context) {
        super(context);
        initViews();
    }

    public SocialContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    /**
     * Inflates the layout with this view as the parent and attaches it, so v is this view and
     * every lookup below searches the inflated tree. Each field that the binders use is resolved
     * once here.
     */
    private void initViews()
    {
        handler = new Handler();

        View v= LayoutInflater.from(getContext()).inflate(R.layout.item_global_socialcontent,this);

        recommendIcon = (ImageView)v.findViewById(R.id.social_recommend_icon);

        _userinfo_layout = (RelativeLayout)v.findViewById(R.id.social_title_userinfo);
        _userName = (TextView) v.findViewById(R.id.complete_username);
        _userPic = (ImageView) v.findViewById(R.id.image_headerview_userpic);
        _companyName = (TextView) v.findViewById(R.id.social_companyname);
        _companyTitle = (TextView) v.findViewById(R.id.social_companytitle);
        _social_validated = (ImageView) v.findViewById(R.id.social_fragment_validated);
        _social_tag_layout = (RelativeLayout) v.findViewById(R.id.social_tag_layout);
        _social_tag1 = (TextView) v.findViewById(R.id.social_tag1);
        _social_tag2 = (TextView) v.findViewById(R.id.social_tag2);
        _social_tag3 = (TextView) v.findViewById(R.id.social_tag3);
        _content_time = (TextView) v.findViewById(R.id.content_time);
        social_content_delete = (TextView) v.findViewById(R.id.social_content_delete);
        social_content_source = (TextView) v.findViewById(R.id.social_content_source);

        _socialGridView = (TiSocialGridView)v.findViewById(R.id.social_gridview);

        _social_order_tv = (TextView) v.findViewById(R.id.socialorder_text);
        _content_tv = (TextView) v.findViewById(R.id.content_text);
        _content_layout = (RelativeLayout) v.findViewById(R.id.content_layout);

        content_limit = (TextView)v.findViewById(R.id.content_limit);
        _like_tv = (TextView) v.findViewById(R.id.socialcontent_like_tv);

        _reward_tv = (TextView)v.findViewById(R.id.reward_tv);

        _transmit_tv = (TextView) v.findViewById(R.id.socialtent_forward_tv);
        _comments_tv = (TextView) v.findViewById(R.id.comments_tv);

        leftBlankView = v.findViewById(R.id.social_body_left_blank);
        bodyLayout = (RelativeLayout)v.findViewById(R.id.social_body);
        originalLayout = (RelativeLayout) v.findViewById(R.id.original_layout);

        originalUsername = (TextView)v.findViewById(R.id.original_username);

        original_social_fragment_validated = (ImageView)v.findViewById(R.id.original_social_fragment_validated);

        originalCompanyName = (TextView) v.findViewById(R.id.social_original_companyname);
        originalCompanyTitle = (TextView) v.findViewById(R.id.social_original_companytitle);

        originalContentText = (TextView)v.findViewById(R.id.original_content_text);
        original_content_detail = (TextView)v.findViewById(R.id.original_content_detail);
        originalContentLimit = (TextView)v.findViewById(R.id.original_content_limit);

        _originalSocialGridView = (TiSocialGridView)v.findViewById(R.id.original_social_gridview);

        commentLayout = (RelativeLayout) v.findViewById(R.id.social_comment);
        mainCommentLayout = (LinearLayout)v.findViewById(R.id.social_main_comment);

        /*********************** commentsLayout *********************/
        _commentsinfo_bottom_layout = (RelativeLayout)v.findViewById(R.id.commentsinfo_bottom_layout);

        likename_tv = (TextView) v.findViewById(R.id.likename_tv);
        // LinkMovementMethod is needed so the ClickableSpan user names that setUserNamesText puts
        // into these text views can receive taps.
        likename_tv.setMovementMethod(LinkMovementMethod.getInstance());
        forwardname_tv = (TextView) v.findViewById(R.id.forwardname_tv);
        forwardname_tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Opens the forward list. For a forward, the list belongs to the source content, so the
        // source id is sent instead of the forward's own id. It reads _content at tap time, so it
        // follows whichever content was bound last.
        forwardname_tv.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SocialMainContentActivity.class);
                intent.putExtra("anonymous" ,anonymous);
                intent.putExtra("CommentType", SocialCommentType.FORWARD);
                if(_content.contentType == TiSocialContent.FORWARDTYPE){
                    intent.putExtra("contentID",_content.forward.sourceContentId);
                }else {
                    intent.putExtra("contentID",_content.contentId);
                }
                v.getContext().startActivity(intent);
            }
        });
        // These three fixed detail views are only ever hidden by setContent; the visible preview
        // goes into commentDetailLayout as inflated rows.
        commentDetail1 = (TextView) v.findViewById(R.id.social_comment_detail1);
        commentDetail1.setMovementMethod(LinkMovementMethod.getInstance());
        commentDetail2 = (TextView) v.findViewById(R.id.social_comment_detail2);
        commentDetail2.setMovementMethod(LinkMovementMethod.getInstance());
        commentDetail3 = (TextView) v.findViewById(R.id.social_comment_detail3);
        commentDetail3.setMovementMethod(LinkMovementMethod.getInstance());
        /**** 添加评论栏 ********/
        commentDetailLayout = (LinearLayout)v.findViewById(R.id.social_comment_detaillayout);
        _openAllComments = (TextView)v.findViewById(R.id.openallcomments);

        emptyLayout = v.findViewById(R.id.social_empty_layout);

        // Looked up on this view directly, which is the same tree as v because the inflate
        // attached the layout to this.
        eventTitle = (TextView)findViewById(R.id.social_event_title);
    }

    /**
     * Lets a container show or hide the vertical line to the left of the body; setMainContentStyle
     * also hides it.
     */
    public void hideLeftBlank()
    {
        leftBlankView.setVisibility(GONE);
    }
    public void showLeftBlank()
    {
        leftBlankView.setVisibility(VISIBLE);
    }
    /**
     * Binds a content item to the whole view. A null content leaves every view as it was, except
     * the recommend icon, which is always hidden first. Original and deleted posts bind their own
     * message and hide the quoted block. Forwards bind the forward record, then put the source
     * message into the quoted block. Events bind the event. Any other type binds no body.
     */
    public void setContent(final TiSocialContent content)
    {
        recommendIcon.setVisibility(GONE);
        if(content != null)
        {
            _content = content;
            // The event title is hidden on every bind and shown again only by setEventValue.
            eventTitle.setVisibility(GONE);
            // The anonymous flag is set before any binder runs, because bindUserInfo and
            // setUserNamesText read it when deciding what to show.
            setAnonymous(_content.socialType == TiSocialType.ANONYMOUSSOCIAL || content.anomymous);
            switch (content.contentType)
            {
                case TiSocialContent.ORIGINALTYPE:
                case TiSocialContent.DELETEDTYPE:
                    setContentValue(content.message);
                    originalLayout.setVisibility(GONE);
                    break;
                case TiSocialContent.FORWARDTYPE:
                    setContentValue(content.forward);
                    setOriginContent(content.forward.message);
                    break;
                case TiSocialContent.EVENTTYPE:
                    setEventValue(content.event);
                    break;
            }
            //自己的内容可删除
            if(content.getFromId() == LoginInfo.getInstance().userId) {
                social_content_delete.setVisibility(VISIBLE);
                social_content_delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final TiDialogGlobal dialogGlobal = new TiDialogGlobal(getContext(), TiDialogGlobal.ONLYTITLE);
                        dialogGlobal.setTiDialogTitle("要删除内容吗？");
                        dialogGlobal.setLeftTextAndClickListener("取消", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogGlobal.dismiss();
                            }
                        });
                        dialogGlobal.setRightTextAndClickListener("删除", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Forwards are removed through the comment-deletion call, which
                                // gets the content type, the forward's own id and the source
                                // content id. Other types use the content-deletion call keyed by
                                // social type. In both cases a non-null result sends a content
                                // update broadcast with the social type and content id. The dialog
                                // stays open until the server replies.
                                if (content.contentType != TiSocialContent.FORWARDTYPE) {
                                    SocialWorker.deleteContent(_content.socialType, content.contentId, new TiCallback<Long>() {
                                        @Override
                                        public void process(Long result) {
                                            if (result != null) {
                                                TiMessage msg = new TiMessage((byte) 5);
                                                msg.addHeader(TiHeaderType.Type, _content.socialType);
                                                msg.addHeader(TiHeaderType.Key, content.contentId);
                                                TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                                            }
                                            dialogGlobal.dismiss();
                                        }
                                    });
                                } else {
                                    SocialWorker.deleteComment(_content.contentType, content.contentId, content.forward.sourceContentId, new TiCallback<Long>() {
                                        @Override
                                        public void process(Long result) {
                                            if (result != null) {
                                                TiMessage msg = new TiMessage((byte) 5);
                                                msg.addHeader(TiHeaderType.Type, _content.socialType);
                                                msg.addHeader(TiHeaderType.Key, content.contentId);
                                                TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                                            }
                                            dialogGlobal.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                        dialogGlobal.show();
                    }
                });
            }
            else
            {
                social_content_delete.setVisibility(GONE);
            }

            //底部 评论按钮
            if(!mainContentStyle) {
                _comments_tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Works out where the input bar should appear. It uses the window y of the
                        // summary block when the comment section is showing, otherwise the y of
                        // the comment button, then adds that view's height and a gap. The density
                        // is truncated to an int before multiplying, so at density 2.75 the gap is
                        // 2 * 10 = 20 px; a view at y 800 with height 60 gives 880.
                        int[] l = new int[2];
                        int h;
                        if (commentLayout.getVisibility() == VISIBLE) {
                            _commentsinfo_bottom_layout.getLocationInWindow(l);
                            h = _commentsinfo_bottom_layout.getHeight() + (int) Consts.getDensity(v.getContext()) * 10;
                        } else {
                            _comments_tv.getLocationInWindow(l);
                            h = _comments_tv.getHeight() + (int) Consts.getDensity(v.getContext()) * 10;
                        }

                        // The broadcast carries -1 under header 1, where the reply path puts the
                        // commenter's id. Header 9 holds the computed y, then come the content id,
                        // 0 under header 3 (where a reply puts the comment id) and the social
                        // type.
                        TiMessage m = new TiMessage((byte) 1);
                        m.addHeader((byte) 1, -1);//Toid
                        m.addHeader((byte) 9, l[1] + h);
                        m.addHeader(TiHeaderType.Key, content.contentId);//CommentId or ContentId
                        m.addHeader((byte) 3, 0L);
                        m.addHeader(TiHeaderType.Type, content.socialType);
                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, m);
                    }
                });
                // commentCounts is indexed 0 for comments, 1 for forwards and 2 for likes
                // throughout this class. A zero count shows the text label instead of the number.
                if (content.commentCounts[0] > 0) {
                    _comments_tv.setText(String.valueOf(content.commentCounts[0]));
                } else {
                    _comments_tv.setText("评论");
                }
                //原内容已删除时不显示转发
                if (content.forward != null && content.forward.message != null && content.forward.message.isDeleted) {
                    _transmit_tv.setVisibility(GONE);
                } else {
                    _transmit_tv.setVisibility(VISIBLE);
                    _transmit_tv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialPostCommentActivity.goToSocialPostCommentActivity(getContext(), content, true, false);
                        }
                    });

                    if (content.commentCounts[1] > 0) {
                        _transmit_tv.setText(String.valueOf(content.commentCounts[1]));
                    } else {
                        _transmit_tv.setText("转发");
                    }
                }
                //点赞
                long likedId = 0;
                if (content.likes != null && content.likes.size() > 0) {
                    for (TiSocialContentLike like : content.likes) {
                        if (like.fromId == LoginInfo.getInstance().userId) {
                            likedId = like.commentId;
                            break;
                        }
                    }
                }
                final long finalLikedId = likedId;
                if (finalLikedId > 0) {
                    _like_tv.setSelected(true);
                } else {
                    _like_tv.setSelected(false);
                }
                _like_tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap decision uses the id captured at bind time. Unliking removes the
                        // user's entry from likes and decrements the like count. Liking appends a
                        // like built from the returned comment and increments the count. Neither
                        // path touches the button; both only send a content update broadcast, so
                        // the button and count change only when the view is bound again.
                        if (finalLikedId > 0) {
                            //取消赞
                            SocialWorker.deleteComment(SocialCommentType.LIKE, finalLikedId, content.contentId, new TiCallback<Long>() {
                                @Override
                                public void process(Long aLong) {
                                    if (aLong != null) {
                                        int pos = -1;
                                        for (int i = 0; i < content.likes.size(); i++) {
                                            if (content.likes.get(i).fromId == LoginInfo.getInstance().userId) {
                                                pos = i;
                                                break;
                                            }
                                        }
                                        if (pos >= 0) {
                                            content.likes.remove(pos);
                                        }
                                        content.commentCounts[2]--;
                                        TiMessage ms = new TiMessage((byte) 4);
                                        ms.addHeader(TiHeaderType.Type, _content.socialType);
                                        ms.addHeader(TiHeaderType.Key, content.contentId);
                                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, ms);
                                    }
                                }
                            });
                        } else {
                            //点赞
                            SocialWorker.comment(SocialCommentType.LIKE, content.contentId, null, new TiCallback<TiSocialContentComment>() {
                                @Override
                                public void process(TiSocialContentComment tiSocialContentComment) {
                                    if (tiSocialContentComment != null) {
                                        content.commentCounts[2]++;
                                        TiSocialContentLike like = new TiSocialContentLike();
                                        like.fromId = tiSocialContentComment.fromId;
                                        like.commentId = tiSocialContentComment.commentId;
                                        like.dateTime = tiSocialContentComment.dateTime;
                                        content.likes.add(like);

                                        TiMessage ms = new TiMessage((byte) 4);
                                        ms.addHeader(TiHeaderType.Type, _content.socialType);
                                        ms.addHeader(TiHeaderType.Key, content.contentId);
                                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, ms);
                                    }
                                }
                            });
                        }
                    }
                });
                if (content.commentCounts[2] > 0) {
                    _like_tv.setText(String.valueOf(content.commentCounts[2]));
                } else {
                    _like_tv.setText("赞");
                }
                //评论
                boolean isShow = false;
                //设置大tib_comments的可见性，根据评论、赞、转发全无设为Gone

                commentDetail1.setVisibility(GONE);
                commentDetail2.setVisibility(GONE);
                commentDetail3.setVisibility(GONE);
                // The fixed detail views are hidden and the dynamic list is cleared, so a reused
                // view keeps no rows from earlier content.
                commentDetailLayout.removeAllViews();
                final TextView[] tv = {commentDetail1, commentDetail2, commentDetail3};

                // Builds the preview list in order. First comes an accepted reward comment,
                // matched by order string. Next come the leading comments other than that one,
                // until the list holds three. Last comes every entry of mycomments except the
                // accepted one.
                ArrayList<TiSocialContentComment> tempComments = new ArrayList<TiSocialContentComment>();
                //已采纳的悬赏评论排在最前
                if (content.socialOrder != null && content.socialOrder.accepted) {
                    for (TiSocialContentComment comment : content.comments) {
                        if (comment.orderString != null && comment.orderString.equals(content.socialOrder.orderString)) {
                            tempComments.add(comment);//Add AcceptComment
                            break;
                        }
                    }
                    // Falls back to mycomments only when comments held no accepted match.
                    if (tempComments.size() == 0) {
                        for (TiSocialContentComment comment : content.mycomments) {
                            if (comment.orderString != null && comment.orderString.equals(content.socialOrder.orderString)) {
                                tempComments.add(comment);
                                break;
                            }
                        }
                    }
                }
                if (content.comments != null && content.comments.size() > 0) {
                    // Only the first three indices of comments are scanned. For example, with an
                    // accepted comment already first and six comments, indices 0 and 1 are added
                    // and the loop stops at size 3. mycomments is then appended with no cap.
                    for (int i = 0; i < (content.comments.size() < 3 ? content.comments.size() : 3); i++) {
                        TiSocialContentComment comment = content.comments.get(i);
                        if (content.socialOrder == null || !content.socialOrder.accepted
                                || comment.orderString == null || !comment.orderString.equals(content.socialOrder.orderString)) {
                            tempComments.add(comment);
                            if (tempComments.size() == 3)
                                break;
                        }
                    }
                }
                if (content.mycomments != null && content.mycomments.size() > 0) {
                    for (int i = 0; i < content.mycomments.size(); i++) {
                        TiSocialContentComment comment = content.mycomments.get(i);
                        if (content.socialOrder == null || !content.socialOrder.accepted
                                || comment.orderString == null || !comment.orderString.equals(content.socialOrder.orderString)) {
                            tempComments.add(comment);
                        }
                    }
                }

                if (tempComments.size() > 0) {
                    isShow = true;
                    showCommentViews(commentDetailLayout,content, tempComments);
                }
                //评论大于3条时显示查看全部
                if (content.comments.size() > 3) {
                    //更新评论数
                    _openAllComments.setText("查看全部" + content.commentCounts[0] + "条评论");
                    _openAllComments.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Event content opens the event page through that activity's static
                            // field; other content opens the social detail page with the anonymous
                            // flag. Both pass the content id and the comment tab.
                            Intent i;
                            if(content.contentType == TiSocialContent.EVENTTYPE)
                            {
                                EventMainContentActivity._eventContent = _content;
                                i  = new Intent(v.getContext(), EventMainContentActivity.class);
                                i.putExtra("CommentType", SocialCommentType.COMMENT);
                                i.putExtra("contentID",content.contentId);
                            }
                            else
                            {
                                // The content is handed over through the detail activity's static
                                // field, set just before the activity is started.
                                SocialMainContentActivity._mainContent = content;
                                i  = new Intent(v.getContext(), SocialMainContentActivity.class);
                                i.putExtra("anonymous", anonymous);
                                i.putExtra("CommentType", SocialCommentType.COMMENT);
                                i.putExtra("contentID",content.contentId);
                            }
                            v.getContext().startActivity(i);
                        }
                    });
                    _openAllComments.setVisibility(VISIBLE);
                } else {
                    _openAllComments.setVisibility(GONE);
                }
                //显示点赞

                if (content.likes != null && content.likes.size() > 0) {

                    ArrayList<Long> userArray = new ArrayList<Long>();

                    for (int i = 0; i < content.likes.size() && i < 3; i++) {
                        userArray.add(content.likes.get(i).fromId);
                    }

                    loadUserNames(likename_tv,null, userArray, content.commentCounts[2]);
                    likename_tv.setVisibility(VISIBLE);
                    isShow = true;
                    likename_tv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Skips opening the like list while the contact detail activity's
                            // static dialog is showing.
                            if (ContactDetailActivity._zhihuiDialog == null || !ContactDetailActivity._zhihuiDialog.isShowing()) {
                                Intent i;
                                if(content.contentType == TiSocialContent.EVENTTYPE)
                                {
                                    EventMainContentActivity._eventContent = _content;
                                    i  = new Intent(v.getContext(), EventMainContentActivity.class);
                                    i.putExtra("CommentType", SocialCommentType.LIKE);
                                    i.putExtra("contentID",content.contentId);
                                }
                                else {
                                    SocialMainContentActivity._mainContent = content;
                                    i  = new Intent(v.getContext(), SocialMainContentActivity.class);
                                    i.putExtra("anonymous", anonymous);
                                    i.putExtra("CommentType", SocialCommentType.LIKE);
                                    i.putExtra("contentID",content.contentId);
                                }
                                v.getContext().startActivity(i);
                            }
                        }
                    });
                } else {
                    likename_tv.setVisibility(GONE);
                }

                //转发
                if (_content.socialType == TiSocialType.SOCIAL) {
                    if (content.forwards != null && content.forwards.size() > 0) {

                        ArrayList<Long> userArray = new ArrayList<Long>();
                        for (int i = 0; i < content.forwards.size() && i < 3; i++) {
                            userArray.add(content.forwards.get(i).fromId);
                        }
                        loadUserNames(forwardname_tv,null, userArray, content.commentCounts[1]);
                        forwardname_tv.setVisibility(VISIBLE);
                        isShow = true;
                    } else {
                        forwardname_tv.setVisibility(GONE);
                    }
                } else {
                    forwardname_tv.setVisibility(GONE);
                }
                //是否显示链接栏
                if (isShow) {
                    commentLayout.setVisibility(VISIBLE);
                } else {
                    commentLayout.setVisibility(GONE);
                }
            }
        }
    }
    //填充评论列表
    private void showCommentViews(LinearLayout commentDetailLayout, final TiSocialContent content, final ArrayList<TiSocialContentComment> tempComments )
    {
        if(commentDetailLayout.getChildCount() != 0)
            commentDetailLayout.removeAllViews();
        for(int i = 0; i< tempComments.size(); i++)
        {
            final int commentIndex = i;
            final View v = LayoutInflater.from(getContext()).inflate(R.layout.item_socialcomment_text,null);
            final TextView tv = (TextView)v.findViewById(R.id.social_comment_detail4);
            final ImageView iv = (ImageView)v.findViewById(R.id.social_comment_bonus_iv);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            ArrayList<Long> userArray = new ArrayList<>();
            ArrayList<SpannableStringBuilder> comments = new ArrayList<>();
            userArray.add(tempComments.get(i).fromId);
            // A replyId of 0 means a plain comment, so the names list holds one user; otherwise it
            // holds two, which setUserNamesText renders as a reply.
            if(tempComments.get(i).replyId !=0)
                userArray.add(tempComments.get(i).replyId);
            SpannableStringBuilder ssb = new SpannableStringBuilder(tempComments.get(i).comment);
            comments.add(ssb);
            loadUserNames(tv,comments, userArray, content.commentCounts[0]);

            final long fromId = tempComments.get(i).fromId;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContactDetailActivity._zhihuiDialog == null || !ContactDetailActivity._zhihuiDialog.isShowing()) {
                        // Ownership is checked at tap time against the signed-in user id.
                        if(tempComments.get(commentIndex).fromId == LoginInfo.getInstance().userId){
                            final TiDialogGlobal dialogGlobal = new TiDialogGlobal(getContext(), TiDialogGlobal.ONLYTITLE);
                            dialogGlobal.setTiDialogTitle("要删除内容吗？");
                            dialogGlobal.setLeftTextAndClickListener("取消", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogGlobal.dismiss();
                                }
                            });
                            dialogGlobal.setRightTextAndClickListener("删除", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is dismissed right after sending, not after the
                                    // reply. Only a positive result counts as success, and the
                                    // local update is posted to the handler. That update
                                    // decrements the comment count and removes the first matching
                                    // comment by id from comments and from mycomments. Each loop
                                    // breaks right after removing, so it never continues over a
                                    // changed list, and a content update broadcast follows.
                                    SocialWorker.deleteComment(SocialCommentType.COMMENT, tempComments.get(commentIndex).commentId, content.contentId, new TiCallback<Long>() {
                                        @Override
                                        public void process(Long aLong) {
                                            if (aLong != null && aLong > 0) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        content.commentCounts[0]--;
                                                        for (TiSocialContentComment comment : content.comments) {
                                                            if (tempComments.get(commentIndex).commentId == comment.commentId) {
                                                                content.comments.remove(comment);
                                                                break;
                                                            }
                                                        }
                                                        for (TiSocialContentComment comment : content.mycomments) {
                                                            if (tempComments.get(commentIndex).commentId == comment.commentId) {
                                                                content.mycomments.remove(comment);
                                                                break;
                                                            }
                                                        }
                                                        TiMessage ms = new TiMessage((byte) 4);
                                                        ms.addHeader(TiHeaderType.Type, _content.socialType);
                                                        ms.addHeader(TiHeaderType.Key, content.contentId);
                                                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, ms);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    dialogGlobal.dismiss();
                                }
                            });
                            dialogGlobal.show();
                        }else {
                            // Reply request: the input bar position is the row's window y plus its
                            // height, the recipient is the commenter, and header 3 carries the
                            // comment being replied to.
                            int[] l = new int[2];
                            tv.getLocationInWindow(l);

                            TiMessage m = new TiMessage((byte) 1);
                            m.addHeader((byte) 1, fromId);//Toid
                            m.addHeader((byte) 9, l[1] + tv.getHeight());
                            m.addHeader(TiHeaderType.Key, content.contentId);//CommentId or ContentId
                            m.addHeader(TiHeaderType.Type, content.socialType);
                            m.addHeader((byte) 3, tempComments.get(commentIndex).commentId);
                            TiBroadcast.sendLocalBroadcast(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, m);
                        }
                    }
                }
            });
            // Rows whose order string equals the content's reward order string get the bonus
            // marker.
            if (content.socialOrder != null && content.socialOrder.orderString != null &&
                    tempComments.get(i).orderString != null && tempComments.get(i).orderString.equals(content.socialOrder.orderString)) {
                showBonusIcon(tv,iv);
            }
            // The text view gets wrap-content params before the row is added to the list layout.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutParams);
            commentDetailLayout.addView(v);
        }
    }
    /**
     * Resolves each user id through the user cache into list, in the same order as array, and
     * renders at once with whatever is cached. The counter starts at 1 and gains one for each user
     * that still needs loading. Each load callback stores its result in its slot and decrements
     * the counter, and the final decrement after the loop releases the starting 1. Whoever brings
     * it to 0 renders again, so the last render happens after all loads finish. A null or empty
     * array renders nothing.
     */
    private void loadUserNames(final TextView textView,final ArrayList<SpannableStringBuilder> comments, ArrayList<Long> array, final Integer commentCount)
    {
        if(array != null && array.size() > 0)
        {
            final TiUserInfo[] list = new TiUserInfo[array.size()];
            final AtomicInteger count = new AtomicInteger(1);
            int task = 0;
            for(int i=0;i<array.size();i++)
            {
                final TiUserInfo u = TiUserInfoMap.get(array.get(i));
                list[i] = u;
                if(u.needLoad)
                {
                    count.incrementAndGet();
                    task++;
                    final int slot = i;
                    TiUserInfoMap.load(u.userId, new TiCallback<TiUserInfo>() {
                        @Override
                        public void process(TiUserInfo userInfo) {
                            list[slot] = userInfo;
                            // A render triggered from a callback is posted to the text view, so
                            // the text is set on that view's thread.
                            if(count.decrementAndGet() == 0)
                            {
                                if(textView != null){
                                    textView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setUserNamesText(textView,comments,list,commentCount);
                                            textView.invalidate();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
            setUserNamesText(textView,comments,list,commentCount);
            // Example: with two users needing a load, the counter goes from 1 to 3. If both
            // callbacks finish first it drops to 1, and this decrement reaches 0 and renders here.
            // If none has finished, a later callback reaches 0 instead.
            if(task > 0){
                if(count.decrementAndGet() == 0)
                {
                    setUserNamesText(textView,comments,list,commentCount);
                }
            }
        }
    }
    /**
     * Puts a transparent drawable, sized like the small bonus icon, at the end of the text to hold
     * room for it, and shows the separate bonus ImageView in the row.
     */
    private void showBonusIcon(TextView tv, ImageView iv)
    {
        Drawable drable= getResources().getDrawable(R.drawable.ic_social_comment_bonus_small);
        Drawable draw= getResources().getDrawable(R.color.ti_transparent);
        draw.setBounds(0, 0, drable.getMinimumWidth(), drable.getMinimumHeight());
        tv.setCompoundDrawables(null, null, draw, null);
        iv.setVisibility(View.VISIBLE);
    }
    /**
     * Builds the text from the names in list; each name is a clickable link-coloured span, without
     * underline, that opens that user's contact page. With comments, the first name is followed by
     * the reply word when a second name exists, and the last name by a colon and the first
     * comment's text. Without comments, names are joined by commas, a space follows the last, and
     * a total comes after. Under three names the total is their own count, so two likers give A，B
     * 2人; otherwise it is commentCount, giving A，B，C 等10人.
     */
    private void setUserNamesText(final TextView textView, final ArrayList<SpannableStringBuilder> comments,final TiUserInfo[] list, final Integer commentCount)
    {
        if(textView != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            for(int i=0;i<list.length;i++)
            {
                final TiUserInfo u = list[i];
                SpannableStringBuilder name_span = TiEmojiHelper.findEmoji(u.getNickName(), getContext(), 15);
                //匿名
                if(anonymous && u.getUserId()== LoginInfo.getInstance().userId){
                    name_span.clear();
                    name_span.append("自己(已匿名)");
                }
                ssb.append(name_span);
                // The span covers exactly the text just appended, from the builder length minus
                // the name length to the end.
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ContactDetailActivity.goToContactDetailActivity(getContext(), u);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(textView.getContext(), R.color.link_color));
                        ds.setUnderlineText(false);
                    }
                }, ssb.length() - name_span.length(), ssb.length(), 0);
                //如果只有一个人评论，显示为评论：如果有多个人评论显示为“回复”。
                if (i==0 && comments!= null && list.length>1){
                    ssb.append("回复");}

                if (i == list.length - 1) {
                    if (comments != null) {
                        ssb.append("：");
                        ssb.append(TiEmojiHelper.findEmoji(comments.get(0)!=null?comments.get(0).toString():"", getContext(), 19));
                    }else{
                        ssb.append(" ");
                    }
                } else {
                    if(comments == null){
                        ssb.append("，");
                    }
                }
            }
            if (comments  == null){
                if(list.length<3){
                    ssb.append(String.valueOf(list.length));
                    ssb.append("人");
                }else{
                    ssb.append("等");
                    ssb.append(commentCount.toString());
                    ssb.append("人");
                }
            }
            textView.setText(ssb);
        }
    }
    /**
     * Binds the author row, reward amount, text, images and time of a post message. It requires
     * _content to be set, because the reward and time come from it rather than from the message.
     * Taps on the text and image grid are routed to the content layout's click, which opens the
     * detail page in list style. Long presses open the copy or report menu.
     */
    public void setContentValue(final TiSocialContentMessage content)
    {
        _userinfo_layout.setVisibility(VISIBLE);

        bindUserById(content.fromId, _userPic, _userName,_companyName,_companyTitle,_social_tag1,_social_tag2,_social_tag3,_social_validated, 20);

        View.OnClickListener onClick = new View.OnClickListener() {
            public void onClick(View v) {
                    // The detail page opens only in list style and only while the shared state
                    // flag is false. The flag is set first, so repeat taps open nothing more.
                    if(!mainContentStyle) {
                        SocialMainContentActivity._mainContent = _content;
                        Intent i = new Intent(v.getContext(), SocialMainContentActivity.class);
                        i.putExtra("anonymous", anonymous);
                        i.putExtra("CommentType", -1);
                        i.putExtra("contentID",content.contentId);
                        if(!state) {
                            state = true;
                            v.getContext().startActivity(i);
                        }
                    }
            }
        };
        _content_layout.setOnClickListener(onClick);
        //悬赏
        if (_content.socialOrder != null&&_content.socialOrder.amount>0) {
            _social_order_tv.setVisibility(VISIBLE);
            _social_order_tv.setText(AmountUtils.getBanlanceString(_content.socialOrder.amount)+"元");
        } else {
            _social_order_tv.setVisibility(GONE);
        }

        if (content.content != null && content.content.length() > 0) {
            _content_tv.setText(TiEmojiHelper.findEmoji(content.content, getContext(), 22));
            _content_tv.setVisibility(VISIBLE);

            _content_tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showReportMenu(v,new long[]{content.fromId,content.contentId});
                    return true;
                }
            });
            _content_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _content_layout.performClick();
                }
            });
            /***** 全文收起 *****/
            if(!mainContentStyle){
                if(content.isExpend == 0){
                    content_limit.setText("全文");
                    _content_tv.post(new Runnable() {
                        @Override
                        public void run() {
                            _content_tv.setMaxLines(5);
                            if(_content_tv.getLineCount()>5){
                                content_limit.setVisibility(VISIBLE);
                            }else{
                                content_limit.setVisibility(GONE);
                            }
                        }
                    });
                }else{
                    content_limit.setText("收起");
                    _content_tv.post(new Runnable() {
                        @Override
                        public void run() {
                            _content_tv.setMaxLines(Integer.MAX_VALUE);
                            if(_content_tv.getLineCount()>5){
                                content_limit.setVisibility(VISIBLE);
                            }else{
                                content_limit.setVisibility(GONE);
                            }
                        }
                    });
                }
                // Switches between five lines and unlimited, then flips isExpend with 1 - value,
                // so 0 becomes 1 and 1 becomes 0.
                content_limit.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(content.isExpend == 0){
                            content_limit.setText("收起");
                            _content_tv.setMaxLines(Integer.MAX_VALUE);
                        }else{
                            content_limit.setText("全文");
                            _content_tv.setMaxLines(5);
                        }
                        content.isExpend = 1 - content.isExpend;
                    }
                });
            }else{
                _content_tv.setMaxLines(Integer.MAX_VALUE);
            }
        } else {
            _content_tv.setVisibility(GONE);
            content_limit.setVisibility(GONE);
        }

        // The grid's long press passes no view, so the menu offers only reporting.
        _socialGridView.setImagePaths(content.urlList);
        _socialGridView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _content_layout.performClick();
            }
        });
        _socialGridView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showReportMenu(null,new long[]{content.fromId,content.contentId});
                return true;
            }
        });

        _content_time.setText(Consts.getStandardTimeStamp(_content.dateTime));
    }
    /**
     * Fills the quoted block of a forward with the source message. A null source still shows the
     * block, bound to a blank placeholder user with id 0 that needs no loading, and leaves text,
     * images and listeners as they were. Otherwise, taps open the source in the detail page with
     * no preloaded content. The text gets the same five-line toggle as the main text, keyed to the
     * source's own isExpend.
     */
    public void setOriginContent(final TiSocialContentMessage content)
    {
        if(content == null)
        {
            originalLayout.setVisibility(VISIBLE);
            TiUserInfo emptyUserInfo = new TiUserInfo();
            emptyUserInfo.needLoad = false;
            emptyUserInfo.userId = 0;
            emptyUserInfo.nickName = "";
            // The tag is set before binding because bindUserInfo writes the name only when the tag
            // holds a user with the same id.
            originalUsername.setTag(emptyUserInfo);
            bindUserInfo(emptyUserInfo,null,originalUsername,originalCompanyName,originalCompanyTitle,null,null,null,original_social_fragment_validated, 20);
        }
        else
        {
            bindUserById(content.fromId,null,originalUsername, originalCompanyName,originalCompanyTitle,null,null,null,original_social_fragment_validated, 20);
            originalLayout.setVisibility(VISIBLE);
            View.OnClickListener onClick = new View.OnClickListener() {
                public void onClick(View v) {
                    SocialMainContentActivity._mainContent = null;
                    Intent i = new Intent(v.getContext(), SocialMainContentActivity.class);
                    i.putExtra("contentID",content.contentId);
                    v.getContext().startActivity(i);
                }
            };
            if(content.content != null && content.content.length() > 0)
            {
                originalContentText.setText(TiEmojiHelper.findEmoji(content.content,getContext(), 22));
                originalContentText.setVisibility(VISIBLE);

                originalContentText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showReportMenu(v,new long[]{content.fromId,content.contentId});
                        return true;
                    }
                });
                originalContentText.setOnClickListener(onClick);
                if(!mainContentStyle) {
                    // Runs after layout, so the line count reflects the width and max lines just
                    // set.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (content.isExpend == 0) {
                                originalContentLimit.setText("全文");
                                originalContentText.setMaxLines(5);
                            } else {
                                originalContentLimit.setText("收起");
                                originalContentText.setMaxLines(Integer.MAX_VALUE);
                            }
                            if (originalContentText.getLineCount() > 5) {
                                originalContentLimit.setVisibility(VISIBLE);
                            } else {
                                originalContentLimit.setVisibility(GONE);
                            }
                        }
                    });
                    originalContentLimit.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(content.isExpend == 0){
                                originalContentLimit.setText("收起");
                                originalContentText.setMaxLines(Integer.MAX_VALUE);
                            }else{
                                originalContentLimit.setText("全文");
                                originalContentText.setMaxLines(5);
                            }
                            content.isExpend = 1 - content.isExpend;
                        }
                    });
                }
            }
            else
            {
                originalContentText.setVisibility(GONE);
                originalContentLimit.setVisibility(GONE);
            }

            originalLayout.setOnClickListener(onClick);

            _originalSocialGridView.setImagePaths(content.urlList);
            _originalSocialGridView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    originalLayout.performClick();
                }
            });
            _originalSocialGridView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showReportMenu(null,new long[]{content.fromId,content.contentId});
                    return true;
                }
            });
        }
    }
    /**
     * Binds an event into the author row and the quoted block: the title above, a multi-line
     * summary as the block text, the event images in the quoted grid, and the posting time. A null
     * event only shows the author row. In list style, taps open the event page through the shared
     * state flag; in main-content style no open-page listener is set.
     */
    public void setEventValue(final TiSocialContentEvent event)
    {
        _userinfo_layout.setVisibility(VISIBLE);

        if(event != null)
        {
            bindUserById(event.fromId, _userPic, _userName,_companyName,_companyTitle,_social_tag1,_social_tag2,_social_tag3,_social_validated, 20);
            originalLayout.setVisibility(VISIBLE);
            if(!mainContentStyle) {
                View.OnClickListener onClick = new View.OnClickListener() {
                    public void onClick(View v) {
                        EventMainContentActivity._eventContent = _content;
                        Intent i = new Intent(v.getContext(), EventMainContentActivity.class);
                        i.putExtra("CommentType", -1);
                        i.putExtra("contentID",_content.contentId);

                        if (!state){
                            state = true;
                            v.getContext().startActivity(i);
                        }
                    }
                };
                originalLayout.setOnClickListener(onClick);
                originalContentText.setOnClickListener(onClick);
            }
            // The summary lines are time range, city, place, headcount and fee. A max signup of 0
            // shows as unlimited, and a null or empty fee shows as none. Details are added only in
            // main-content style; in list style the detail line shows a prompt to tap instead.
            StringBuilder builder = new StringBuilder();

            builder.append(TiEmojiHelper.findEmoji("时间: " + DateFormatter.getTimestamp(event.startDate) + " ~ " + DateFormatter.getTimestamp(event.endDate), getContext(), 20));
            builder.append("\n");
            builder.append("城市: ");
            builder.append(TiEmojiHelper.findEmoji(event.city + "", getContext(), 20));
            builder.append("\n");
            builder.append("地点: ");
            builder.append(TiEmojiHelper.findEmoji(event.location + "", getContext(), 20));
            builder.append("\n");

            builder.append("人数: ");
            if (event.maxSignUp == 0) {
                builder.append("不限");
            } else {
                builder.append(TiEmojiHelper.findEmoji(event.maxSignUp + "", getContext(), 20));
            }
            builder.append("\n");

            builder.append("费用: ");
            if (event.spending != null && !event.spending.isEmpty()) {
                builder.append(TiEmojiHelper.findEmoji(event.spending + "", getContext(), 20));
            } else {
                builder.append("无");
            }
            if(!mainContentStyle) {
                original_content_detail.setText("点击查看详情");
            }else{
                builder.append("\n");
                builder.append("详情: ");
                if (event.details != null && !event.details.isEmpty()) {
                    builder.append(TiEmojiHelper.findEmoji(event.details + "", getContext(), 20));
                } else {
                    builder.append("无");
                }
            }

            originalContentText.setText(builder.toString());
            originalContentText.setVisibility(VISIBLE);
            original_content_detail.setVisibility(VISIBLE);
            original_content_detail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    originalContentText.performClick();
                }
            });
            originalContentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showReportMenu(v,new long[]{event.fromId,event.contentId});
                    return true;
                }
            });
            // Event text is never cut to five lines, unlike post text.
            originalContentText.setMaxLines(Integer.MAX_VALUE);

            // The event subject goes into the title view that setContent hides on every bind.
            eventTitle.setText(TiEmojiHelper.findEmoji(event.subject+"", getContext(), 22));
            eventTitle.setVisibility(VISIBLE);
            _originalSocialGridView.setImagePaths(event.imgList);

            _originalSocialGridView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    originalLayout.performClick();
                }
            });
            _originalSocialGridView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showReportMenu(null,new long[]{event.fromId,event.contentId});
                    return true;
                }
            });
            _content_time.setText(Consts.getStandardTimeStamp(_content.dateTime));
        }
    }
    /**
     * Only stores the flag. Views already bound are not redrawn, so it must be set before binding.
     */
    public void setAnonymous(boolean anonymous)
    {
        this.anonymous = anonymous;
    }

    /**
     * Binds a user from the cache at once, then refreshes when the cache entry needs loading. The
     * name view is first tagged with the exact cached object. The load callback rebinds only while
     * the tag is still that object, so a row reused for another user is not overwritten, and the
     * rebind is posted to this view's thread.
     */
    private void bindUserById(final long fromId,
                              final ImageView userPic,
                              final TextView userName,
                              final TextView companyName,
                              final TextView companyTitle,
                              final TextView social_tag1,
                              final TextView social_tag2,
                              final TextView social_tag3,
                              final ImageView social_validated,
                              final int defaultEmojiSize)

    {
        final TiUserInfo u = TiUserInfoMap.get(fromId);
        userName.setTag(u);
        bindUserInfo(u,userPic,userName,companyName,companyTitle,social_tag1,social_tag2,social_tag3,social_validated,defaultEmojiSize);
        if(u.needLoad)
        {
            TiUserInfoMap.load(fromId, new TiCallback<TiUserInfo>() {
                @Override
                public void process(final TiUserInfo userInfo) {
                    //控件未被复用时才刷新
                    if(userName != null && userName.getTag() == u)
                        post(new Runnable() {
                            @Override
                            public void run() {
                                bindUserInfo(userInfo,userPic,userName,companyName,companyTitle,social_tag1,social_tag2,social_tag3,social_validated,20);
                            }
                        });
                }
            });
        }
    }
    /**
     * Writes avatar, name, company, title, verified mark, tags and source into the given views;
     * userPic and the tag views may be null. The name branch runs only when the name view's tag is
     * a user with the same id as u, so callers tag it first.
     */
    private void bindUserInfo(final TiUserInfo u,final ImageView userPic, final TextView userName, TextView companyName, TextView companyTitle, TextView social_tag1, TextView social_tag2, TextView social_tag3, ImageView social_validated, int defaultEmojiSize)
    {
        if(u != null) {
            if(userPic != null) {
                if(!anonymous) {
                    userPic.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContactDetailActivity.goToContactDetailActivity(getContext(), u);
                        }
                    });
                }else{
                    userPic.setOnClickListener(null);
                }
                // The avatar view's tag holds the id of the user whose avatar was last requested.
                // When the tag is missing or differs, the pending load is cancelled and the
                // default head is shown, so a reused view never keeps another user's picture. The
                // same user keeps the current image while reloading. The tag is then cleared and
                // set again only when there is an avatar URL.
                if (userPic.getTag() == null) {
                    ImageLoader.getInstance().cancelDisplayTask(userPic);
                    userPic.setImageResource(R.drawable.img_defaulthead_nor);
                }else if((long)userPic.getTag() != u.userId){
                    ImageLoader.getInstance().cancelDisplayTask(userPic);
                    userPic.setImageResource(R.drawable.img_defaulthead_nor);
                }
                userPic.setTag(null);

                if (u.getAvatar(true) != null) {
                    ImageLoader.getInstance().displayImage(u.getAvatar(true), userPic, Consts.ROUNDIMGOPTION);
                    userPic.setTag(u.userId);
                }
            }
            if(userName != null && userName.getTag() != null && ((TiUserInfo)userName.getTag()).userId == u.userId) {
                if(!anonymous) {
                    userName.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContactDetailActivity.goToContactDetailActivity(getContext(), u);
                        }
                    });
                }else{
                    userName.setOnClickListener(null);
                }
                if(anonymous && u.userId == LoginInfo.getInstance().userId)
                {
                    userName.setText("自己(已匿名)");
                }
                else {
                    userName.setText(TiEmojiHelper.findEmoji(u.getNickName(), userName.getContext(), 15));
                }

                // Company, title and the verified mark are hidden for anonymous content or when
                // the field is empty.
                if(!anonymous && u.mainCompanyName != null && u.mainCompanyName.length() > 0) {
                    companyName.setVisibility(VISIBLE);
                    companyName.setText(TiEmojiHelper.findEmoji(u.mainCompanyName, userName.getContext(), 15));
                }else{
                    companyName.setVisibility(GONE);
                }

                if(!anonymous && u.mainCompanyTitle != null && u.mainCompanyTitle.length() > 0) {
                    companyTitle.setVisibility(VISIBLE);
                    companyTitle.setText(TiEmojiHelper.findEmoji(u.mainCompanyTitle, userName.getContext(), 15));
                }else{
                    companyTitle.setVisibility(GONE);
                }

                if (!anonymous && u.isValidated) {
                    social_validated.setVisibility(VISIBLE);
                }else{
                    social_validated.setVisibility(GONE);
                }
                // Tags apply only where tag views were passed: tag 1 shows residence, tag 2 the
                // industry label, and tag 3 is always hidden.
                if(!anonymous && social_tag1 != null){
                    if(u.resident != null && u.resident.length() > 0){
                        social_tag1.setVisibility(VISIBLE);
                        social_tag1.setText(u.resident);
                    }else{
                        social_tag1.setVisibility(GONE);
                    }
                    if(u.industry != null){
                        social_tag2.setVisibility(VISIBLE);
                        social_tag2.setText(u.industry.labelName);
                    }else{
                        social_tag2.setVisibility(GONE);
                    }
                    social_tag3.setVisibility(GONE);
                }
                else if(social_tag1 != null){
                    social_tag1.setVisibility(GONE);
                    social_tag2.setVisibility(GONE);
                    social_tag3.setVisibility(GONE);
                }

                // The source line belongs to the top author row only. It is hidden first, then
                // shown for other users' non-anonymous content with their room name, or else their
                // main guild's name. With no main guild id the first guild is used, so guilds 7
                // and 9 give guild 7's name. If no guild matches, nothing is shown.
                if(userName == _userName)
                    social_content_source.setVisibility(GONE);
                if(userName == _userName && u.getId() != LoginInfo.getInstance().userId && !anonymous) {
                    if (u.roomInfo != null) {
                        social_content_source.setVisibility(VISIBLE);
                        social_content_source.setText("来自:" + u.roomInfo.roomName);
                    } else if (u.guilds != null && u.guilds.size() > 0) {
                        long guildId = u.mainGuildId != null ? u.mainGuildId : u.guilds.get(0).getId();
                        for (TiGuildInfo g : u.guilds) {
                            if (g.getId() == guildId) {
                                social_content_source.setVisibility(VISIBLE);
                                social_content_source.setText("来自:" + g.getName());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Switches to the detail-page layout: sets the flag, hides the comment section, the
     * collapsible comments and the left line, and shows full text without toggles. Call it before
     * setContent, which checks the flag and leaves these settings as they are.
     */
    public void setMainContentStyle()
    {
        mainContentStyle = true;
        commentLayout.setVisibility(GONE);
        mainCommentLayout.setVisibility(GONE);
        leftBlankView.setVisibility(GONE);
        _content_tv.setMaxLines(Integer.MAX_VALUE);
        originalContentText.setMaxLines(Integer.MAX_VALUE);
        //不显示全文
        content_limit.setVisibility(GONE);
        originalContentLimit.setVisibility(GONE);
    }
    /**
     * Fetches the content again by id and copies the fetched fields onto the existing object in
     * place, so every holder of that object sees them. Fields that are not copied, such as
     * socialOrder, mycomments, forwards and socialType, keep their old values. The callback always
     * receives the original object, unchanged when the fetch returns null.
     */
    public static void updateSocialContent(final TiSocialContent content, final TiCallback<TiSocialContent> callback)
    {
        SocialWorker.getContent(content.contentId, new TiCallback<TiSocialContent>() {
            @Override
            public void process(TiSocialContent result) {
                if(result != null)
                {
                    content.contentType = result.contentType;
                    content.commentCounts = result.commentCounts;
                    content.comments = result.comments;
                    content.forward = result.forward;
                    content.likes = result.likes;
                    content.bonuses = result.bonuses;

                    content.message = result.message;
                    content.forward = result.forward;
                    content.event = result.event;
                }
                callback.process(content);
            }
        });
    }
    /**
     * Long-press menu. With no view (the image grids) it offers report only; with a text view it
     * offers copy and report; any other view shows nothing. ids holds the author id, then the
     * content id. Reporting needs the logged-on flag; without it a failure toast shows at once.
     */
    private void showReportMenu(final View v, final long[] ids)
    {
        if(v == null)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setItems(new String[]{"举报"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case 0:
                            if(HuiyouApplication.LOGON_STATUS) {
                                final TiProgressDialog progressDialog = new TiProgressDialog(getContext(), "举报中");
                                progressDialog.show();
                                // A progress dialog stays up until the result arrives. The result
                                // is posted to this view, so the toast and dismissal run on its
                                // thread, and a null result counts as failure.
                                SocialWorker.reportContent(ids[0],ids[1],new TiCallback<Boolean>(){
                                        @Override
                                        public void process(final Boolean aBoolean) {
                                            SocialContentView.this.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (aBoolean != null && aBoolean)
                                                        HuiyouApplication.getInstance().shortToast("已举报");
                                                    else
                                                        HuiyouApplication.getInstance().shortToast("举报失败");
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                            }
                            else
                            {
                                HuiyouApplication.getInstance().shortToast("举报失败，未连接服务器");
                            }
                            break;
                    }
                }
            });
            builder.show();
        }
        else if(v instanceof TextView)
        {
            //文字内容可复制
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setItems(new String[]{"复制","举报"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case 0:
                            // Copies the view's current text as a plain string, without its spans.
                            Consts.ClipBoardHelper(v.getContext(), ((TextView)v).getText().toString());
                            break;
                        case 1:
                            if(HuiyouApplication.LOGON_STATUS) {
                                final TiProgressDialog progressDialog = new TiProgressDialog(getContext(), "举报中");
                                progressDialog.show();
                                SocialWorker.reportContent(ids[0],ids[1],new TiCallback<Boolean>(){
                                    @Override
                                    public void process(final Boolean aBoolean) {
                                        SocialContentView.this.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (aBoolean != null && aBoolean)
                                                    HuiyouApplication.getInstance().shortToast("已举报");
                                                else
                                                    HuiyouApplication.getInstance().shortToast("举报失败");
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            }
                            else
                            {
                                HuiyouApplication.getInstance().shortToast("举报失败，未连接服务器");
                            }
                            break;
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Shows only the user header for a profile-style entry. It tags the name view so bindUserInfo
     * will write it, switches to main-content style, hides the body and shows the recommend icon.
     * A later setContent hides the icon again but leaves the body hidden.
     */
    public void setUserInfo(TiUserInfo userInfo) {
        _userinfo_layout.setVisibility(VISIBLE);
        _userName.setTag(userInfo);
        bindUserInfo(userInfo,_userPic,_userName,_companyName,_companyTitle,_social_tag1,_social_tag2,_social_tag3,_social_validated, 20);
        setMainContentStyle();
        bodyLayout.setVisibility(GONE);
        recommendIcon.setVisibility(VISIBLE);
    }

}
