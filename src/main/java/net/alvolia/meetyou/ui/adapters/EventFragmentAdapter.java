/*
 * Feeds a RecyclerView with event posts followed by one footer row, which shows either a loading
 * spinner or a no-more-data label. Each post row is filled from the post's event record: author,
 * schedule, place, limits, images, counters, liker names and up to three comment previews.
 * Profiles still marked needLoad are fetched through TiUserInfoMap.load. When the result arrives,
 * the row is rebound through the handler, but only if a tag on the target view still names the
 * same user, post or comment. Likes and deletion go through SocialWorker and the delete dialog. A
 * successful like change refetches the post and swaps it into place. The list is set with
 * addHeaderList, grown with addFooterList or addHeaderItem, and the footer's look is switched with
 * setNeedLoadMore.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentForward;
import net.alvolia.meetyou.models.TiSocialContentLike;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.SocialCommentType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.EventMainContentActivity;
import net.alvolia.meetyou.ui.activities.ImagePagerActivity;
import net.alvolia.meetyou.ui.activities.SocialPostCommentActivity;
import net.alvolia.meetyou.ui.controls.MyImageView;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.holders.EventFragmentViewHolder;
import net.alvolia.meetyou.ui.holders.SocialLoadingHolder;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.DateFormatter;

/**
 * Position contents.size() is reserved for the footer, and every smaller position maps one-to-one
 * onto an entry of contents.
 */
public class EventFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static TiSocialContent tempContent = null;
    /**
     * Points to the most recently constructed adapter, because each constructor call overwrites
     * this shared static field.
     */
    public static EventFragmentAdapter instance;
    /**
     * openContentDetail starts the detail activity only while this is true. Clicking any user-name
     * span sets it to false before opening that user's profile.
     */
    public boolean isJumpSocialEvent;
    private Context context;
    private ArrayList<TiSocialContent> contents;
    /**
     * Bound to the looper of the thread that constructs the adapter. Callbacks from TiUserInfoMap,
     * SocialWorker and the delete dialog post through it, so views and contents are touched on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Read once at construction. It decides which posts show the delete button and whether the
     * current user's like is already present on a post.
     */
    private long currentUserId;
    /**
     * Chooses the footer's appearance in onBindViewHolder: a spinner while true, a no-more-data
     * label while false.
     */
    private boolean needLoadMore;
    /**
     * Holds the dialog opened by confirmDeleteContent, so its button listeners can start its
     * animation or close it.
     */
    private TiDialogGlobal dialog;

    public EventFragmentAdapter(Context context) {
        this.context = context;
        this.instance = this;
        // Starts empty, so getItemCount returns 0 and no footer is shown until data is supplied.
        this.contents = new ArrayList<>();
        currentUserId = LoginInfo.getInstance().userId;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the footer and type 0 marks a post. With 5 posts, positions 0 to 4 are type
        // 0 and position 5 is type 1.
        return position == contents.size() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // One extra slot holds the footer: 5 posts give 6 items. An empty list gives 0, so an
        // empty feed shows no footer at all.
        return contents.size() > 0 ? contents.size() + 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The layout follows the type from getItemViewType: the load-more layout for the footer,
        // the event item layout for a post.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent, false);
            holder = new SocialLoadingHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_event, parent, false);
            holder = new EventFragmentViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Both the position and the holder class are checked, so a footer holder is never cast as
        // a post holder or the reverse.
        if (position == contents.size() && viewHolder instanceof SocialLoadingHolder) {
            // While more data is expected, the spinner is shown and animated. Otherwise its
            // animation is cleared and the image hidden, so a rebound footer stops spinning and
            // shows only the no-more-data text.
            if (needLoadMore) {
                ((SocialLoadingHolder) viewHolder).relaLayout.setVisibility(View.VISIBLE);
                ((SocialLoadingHolder) viewHolder).loading_img.setVisibility(View.VISIBLE);
                ((SocialLoadingHolder) viewHolder).loading_img.setAnimation(((SocialLoadingHolder) viewHolder).loadAnimation);
                ((SocialLoadingHolder) viewHolder).loading_tv.setText("加载中...");
            } else {
                ((SocialLoadingHolder) viewHolder).relaLayout.setVisibility(View.VISIBLE);
                ((SocialLoadingHolder) viewHolder).loading_img.setAnimation(null);
                ((SocialLoadingHolder) viewHolder).loading_img.setVisibility(View.GONE);
                ((SocialLoadingHolder) viewHolder).loading_tv.setText("没有更多数据...");
            }
        } else if (position < contents.size() && viewHolder instanceof EventFragmentViewHolder) {
            // Everything below binds one post. All click listeners capture this post object, not
            // the position, so they still act on the right post after items shift.
            EventFragmentViewHolder holder = (EventFragmentViewHolder) viewHolder;
            final TiSocialContent content = contents.get(position);
            final TiSocialContentEvent event = content.event;
            // Only posts carrying an event record are filled in. For any other post, the row's
            // views are not touched.
            if (event != null) {
                // A non-positive fromId skips the author section. bindUser also returns at once
                // when the map has no entry and returns null.
                if (event.fromId > 0) {
                    TiUserInfo u = TiUserInfoMap.get(event.fromId);

                    bindUser(holder, u);
                }

                holder.eventTitle.setText(event.subject);
                // The start and end timestamps are joined as "start - end" and placed into the
                // event_time format string.
                holder.eventTime.setText(String.format(context.getString(R.string.event_time),DateFormatter.getTimestamp(event.startDate)+" - "+DateFormatter.getTimestamp(event.endDate)));
                holder.eventCity.setText(String.format(context.getString(R.string.event_city),event.city));
                holder.eventLocation.setText(String.format(context.getString(R.string.event_location),event.location));
                // A negative maxSignUp stands for no limit and gets a fixed label. Zero or more is
                // formatted into event_maxsignup.
                if (event.maxSignUp>=0){
                    holder.eventNumbers.setText(String.format(context.getString(R.string.event_maxsignup),event.maxSignUp));
                }else{
                    holder.eventNumbers.setText("人数:不限");
                }
                // A null spending or details value gets a fixed placeholder label instead of the
                // formatted string.
                if (event.spending!=null){
                    holder.eventSpending.setText(String.format(context.getString(R.string.event_spending),event.spending));
                }else{
                    holder.eventSpending.setText("花费:无");
                }
                if (event.details!=null){
                    holder.eventDetails.setText(String.format(context.getString(R.string.event_details),event.details));
                }else{
                    holder.eventDetails.setText("详情:无");
                }
                //img list
                if (event.imgList != null && event.imgList.size() != 0) {
                    holder.eventGridView.setVisibility(View.VISIBLE);
                    // One, two or four images use two columns, so four make a 2x2 block. Three or
                    // five and up use three columns: six images fill two rows of three.
                    if (event.imgList.size() == 1 || event.imgList.size() == 2 || event.imgList.size() == 4) {
                        holder.eventGridView.setNumColumns(2);
                    } else {
                        holder.eventGridView.setNumColumns(3);
                    }

                    // A fresh grid adapter is built on every bind, so the grid always reflects
                    // this post's image list.
                    holder.eventGridView.setAdapter(new ImageGridAdapter(event.imgList));
                } else {
                    holder.eventGridView.setVisibility(View.GONE);
                }

                // A dateTime of zero or less leaves the time text as the view already had it.
                if (content.dateTime > 0) {
                    holder.eventContentTime.setText(DateFormatter.getTimestamp(content.dateTime));
                }
                
                // Only the author sees the delete button. confirmDeleteContent looks the post up
                // again by object when deletion succeeds.
                if (event.fromId == currentUserId) {
                    holder.eventDeleted.setVisibility(View.VISIBLE);
                    holder.eventDeleted.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDeleteContent(content, holder.getAdapterPosition());
                        }
                    });
                } else {
                    holder.eventDeleted.setVisibility(View.GONE);
                }

                // From their use here, commentCounts[0] holds the comment count, [1] the forward
                // count and [3] the like count. A zero count shows a fixed word instead of a
                // number.
                if (content.commentCounts[0] > 0) {
                    holder.eventCommentTv.setText("" + content.commentCounts[0]);
                } else {
                    holder.eventCommentTv.setText("评论");
                }
                holder.eventCommentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCommentPost(false, content);
                    }
                });
                // Taps on the counter text are forwarded to its layout, so both trigger the same
                // handler.
                holder.eventCommentTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.eventCommentLayout.performClick();
                    }
                });
                if (content.commentCounts[1] > 0) {
                    holder.eventForwardTv.setText("" + content.commentCounts[1]);
                } else {
                    holder.eventForwardTv.setText("转发");
                }
                // Forwarding only shows a toast here; no request is made.
                holder.eventForwardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HuiyouApplication.getInstance().shortToast("转发");
                    }
                });

                // The like counter shows a fixed word when commentCounts[3] is 0. Otherwise it
                // shows the size of the loaded likes list.
                holder.eventLikeTv.setText(content.commentCounts[3] == 0 ? "赞" : "" + content.likes.size());
                // commentId keeps the id of the current user's own like, which deleteComment needs
                // to remove it. It stays -1 when that like is absent.
                long commentId = -1;
                boolean isLike = false;
                // The scan stops at the first like whose fromId equals the current user.
                for (int i = 0; i < content.likes.size(); i++) {
                    if (currentUserId == content.likes.get(i).fromId) {
                        isLike = true;
                        commentId = content.likes.get(i).commentId;
                        break;
                    }
                }
                // Selected state marks an existing like. Tapping then deletes it by its comment
                // id, and a non-null returned id refetches the post through notifyListData.
                if (isLike) {
                    final long finalCommentId = commentId;
                    holder.eventLikeTv.setSelected(true);
                    holder.eventLikeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialWorker.deleteComment(SocialCommentType.LIKE, finalCommentId, content.contentId, new TiCallback() {
                                @Override
                                public void process(Object o) {
                                    onLikeDeleted((Long) o);
                                }

                                private void onLikeDeleted(Long id) {
                                    if (id != null) {
                                        notifyListData(content);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // With no own like, tapping sends a LIKE comment with no text. A non-null
                    // returned comment refetches the post so counters and names update.
                    holder.eventLikeTv.setSelected(false);
                    holder.eventLikeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SocialWorker.comment(SocialCommentType.LIKE, content.contentId, null, new TiCallback() {

                                @Override
                                public void process(Object o) {
                                    onLikeAdded((TiSocialContentComment) o);
                                }

                                private void onLikeAdded(TiSocialContentComment c) {
                                    if (c != null) {
                                        notifyListData(content);
                                    }
                                }
                            });
                        }
                    });
                }
                // Taps on the like text are forwarded to its layout so both share the current like
                // or unlike handler.
                holder.eventLikeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.eventLikeLayout.performClick();
                    }
                });

                // likers
                holder.eventActCommentsinfoBottomLayout.setVisibility(View.GONE);
                // The shared bottom container was hidden just above. It is shown here if there are
                // likers, and again below if there are comments.
                if (content.likes != null && content.likes.size() > 0) {
                    holder.eventActCommentsinfoBottomLayout.setVisibility(View.VISIBLE);
                    holder.eventActLikenameLayout.setVisibility(View.VISIBLE);
                    // Passing null for the forward list makes bindLikeForwardNames take only its
                    // like branch.
                    bindLikeForwardNames(content.contentId, content.likes, null, holder.eventActLikenameTv);
                } else {
                    holder.eventActLikenameLayout.setVisibility(View.GONE);
                }

                // comments
                if (content.comments != null && content.comments.size() > 0) {
                    holder.eventActCommentsinfoBottomLayout.setVisibility(View.VISIBLE);
                    holder.eventActCommentsnameLayout.setVisibility(View.VISIBLE);
                    // Up to three comments are previewed. One or two hide the unused lines and the
                    // open-all link. With three or more, all three lines and the open-all link
                    // show; 7 comments show the first three plus the link.
                    switch (content.comments.size()) {
                        case 1:
                            holder.eventActCommentsname1.setVisibility(View.VISIBLE);
                            bindCommentName(content.comments.get(0), holder.eventActCommentsname1);
                            holder.eventActCommentsname2.setVisibility(View.GONE);
                            holder.eventActCommentsname3.setVisibility(View.GONE);
                            holder.eventActOpenallcomments.setVisibility(View.GONE);
                            break;

                        case 2:
                            holder.eventActCommentsname1.setVisibility(View.VISIBLE);
                            holder.eventActCommentsname2.setVisibility(View.VISIBLE);
                            bindCommentName(content.comments.get(0), holder.eventActCommentsname1);
                            bindCommentName(content.comments.get(1), holder.eventActCommentsname2);
                            holder.eventActCommentsname3.setVisibility(View.GONE);
                            holder.eventActOpenallcomments.setVisibility(View.GONE);
                            break;

                        default:
                            holder.eventActCommentsname1.setVisibility(View.VISIBLE);
                            holder.eventActCommentsname2.setVisibility(View.VISIBLE);
                            holder.eventActCommentsname3.setVisibility(View.VISIBLE);
                            bindCommentName(content.comments.get(0), holder.eventActCommentsname1);
                            bindCommentName(content.comments.get(1), holder.eventActCommentsname2);
                            bindCommentName(content.comments.get(2), holder.eventActCommentsname3);
                            holder.eventActOpenallcomments.setVisibility(View.VISIBLE);
                            break;
                    }

                } else {
                    holder.eventActCommentsnameLayout.setVisibility(View.GONE);
                }

                // Open-all opens the post detail with the COMMENT type, while a tap on the main
                // layout passes -1.
                holder.eventActOpenallcomments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContentDetail(content.contentId, SocialCommentType.COMMENT);
                    }
                });

                holder.event_main_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContentDetail(content.contentId, -1);
                    }
                });
            }
        }

    }

    /**
     * Binds the author header of a row. A null user is ignored. A loaded user fills name, avatar,
     * badge, company and tags. A user still marked needLoad gets a placeholder name and is
     * fetched, then bound again.
     */
    private void bindUser(EventFragmentViewHolder holder, final TiUserInfo u) {
        if (u != null) {
            if (!u.needLoad) {
                holder.eventUsernameTv.setText(u.getNickName());
                // The user id stored as the name's tag lets the asynchronous load below detect
                // whether the holder now shows someone else.
                holder.eventUsernameTv.setTag(u.getUserId());
                String urlPic = u.getAvatar(true);
                // Any load still pending on a recycled avatar view for another URL is cancelled
                // first, so it cannot land on this user's row.
                if (holder.eventUserpicImg.getTag() != null && !holder.eventUserpicImg.getTag().equals(urlPic)) {

                    ImageLoader.getInstance().cancelDisplayTask(holder.eventUserpicImg);

                }
                if (urlPic != null) {
                    // The avatar tag holds the URL last requested, so rebinding the same user does
                    // not start another load of the same picture.
                    if (holder.eventUserpicImg.getTag() == null || !urlPic.equals(holder.eventUserpicImg.getTag())) {
                        ImageLoader.getInstance().displayImage(urlPic, holder.eventUserpicImg, Consts.USEROPTION);

                        holder.eventUserpicImg.setTag(urlPic);
                    }
                } else {
                    // With no avatar URL, the default head is shown and the tag cleared, so the
                    // next non-null URL always triggers a load.
                    holder.eventUserpicImg.setImageResource(R.drawable.img_defaulthead_nor);
                    holder.eventUserpicImg.setTag(null);
                }
                holder.eventUserpicImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the contact screen for the user this row was bound with. A tap on
                        // the name is forwarded to this avatar listener.
                        ContactDetailActivity.goToContactDetailActivity(v.getContext(), u);
                    }
                });
                holder.eventUsernameTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.eventUserpicImg.performClick();
                    }
                });

                // The badge, company name and company title each show only when set; empty strings
                // count as unset.
                if (u.isValidated) {
                    holder.eventValidatedImg.setVisibility(View.VISIBLE);
                } else {
                    holder.eventValidatedImg.setVisibility(View.GONE);
                }
                if (u.mainCompanyName != null && !u.mainCompanyName.equals("")) {
                    holder.eventCompanyname.setVisibility(View.VISIBLE);
                    holder.eventCompanyname.setText(u.mainCompanyName);
                } else {
                    holder.eventCompanyname.setVisibility(View.GONE);
                }
                if (u.mainCompanyTitle != null && !u.mainCompanyTitle.equals("")) {
                    holder.eventCompanytitle.setVisibility(View.VISIBLE);
                    holder.eventCompanytitle.setText(u.mainCompanyTitle);
                } else {
                    holder.eventCompanytitle.setVisibility(View.GONE);
                }

                // The tag area starts hidden and is shown only when a residence or an industry
                // exists. All three tag views are hidden before the present ones are revealed.
                holder.eventTagLayout.setVisibility(View.GONE);
                if (u.resident != null || u.industry != null) {
                    holder.eventTagLayout.setVisibility(View.VISIBLE);
                    holder.eventTag1.setVisibility(View.GONE);
                    holder.eventTag2.setVisibility(View.GONE);
                    holder.eventTag3.setVisibility(View.GONE);

                    if (u.resident != null) {
                        holder.eventTag1.setVisibility(View.VISIBLE);
                        // Only the part after the last '-' is shown: "A-B-C" becomes "C". Without
                        // a '-', lastIndexOf returns -1, so the whole string is kept.
                        holder.eventTag1.setText(u.resident.substring(u.resident.lastIndexOf('-') + 1));
                    }

                    if (u.industry != null) {
                        holder.eventTag2.setVisibility(View.VISIBLE);
                        holder.eventTag2.setText(u.industry.labelName);
                    }

                }


            } else {
                // While the profile loads, the name shows a placeholder with the user id.
                holder.eventUsernameTv.setText("社群家 #" + u.getUserId());
                holder.eventUsernameTv.setTag(u.getUserId());
                TiUserInfoMap.load(u.userId, new TiCallback() {
                    @Override
                    public void process(Object o) {
                        onUserLoaded((TiUserInfo) o);
                    }

                    private void onUserLoaded(final TiUserInfo userInfo) {
                        if (holder != null || userInfo != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The name tag was set to this user's id before the load. If
                                    // the holder was rebound to another author meanwhile, the ids
                                    // differ and the result is dropped. bindUser does nothing when
                                    // the loaded info is null.
                                    if ((Long) holder.eventUsernameTv.getTag() == u.getUserId()) {
                                        bindUser(holder, userInfo);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds a clickable list of up to three liker names plus a count suffix, or the same for
     * forwarders if no likes are given. Names whose profiles need loading are appended when their
     * loads finish, so they come after the ones already loaded.
     */
    private void bindLikeForwardNames(final long contentId, final ArrayList<TiSocialContentLike> likeList, final ArrayList<TiSocialContentForward> forwardList, final TextView view) {

        // LinkMovementMethod is what lets the ClickableSpans in this text receive taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // The post id stored as the tag lets late callbacks check that the view still belongs to
        // this post before writing to it.
        view.setTag(contentId);

        final SpannableStringBuilder ssb = new SpannableStringBuilder();

        // The count starts at 1 as a guard for the synchronous pass, and each pending load adds 1.
        // With one of three likers still loading: 1 becomes 2, the decrement after the loop leaves
        // 1, and the load's own decrement to 0 writes the summary.
        final AtomicInteger count = new AtomicInteger(1);
        if (likeList != null && likeList.size() > 0) {
            int index = 0;
            // At most three names are listed. Larger lists are summarised by the total in
            // setLikeSummary.
            if (likeList.size() <= 3) {
                index = likeList.size();
            } else {
                index = 3;
            }
            for (int i = 0; i < index; i++) {
                final TiUserInfo u = TiUserInfoMap.get(likeList.get(i).fromId);
                // A user missing from the map, or one with userId 0, is skipped without touching
                // the counter.
                if (u != null && u.userId != 0) {

                    if (!u.needLoad) {
                        appendLikerName(likeList, ssb, i, u);
                    } else {
                        final int finalI = i;
                        count.incrementAndGet();
                        TiUserInfoMap.load(u.userId, new TiCallback() {
                            @Override
                            public void process(Object o) {
                                onLikeUserLoaded((TiUserInfo) o);
                            }

                            private void onLikeUserLoaded(final TiUserInfo userInfo) {
                                // A null load result posts nothing and leaves the counter
                                // unchanged.
                                if (userInfo != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (contentId == (Long) view.getTag()) {
                                                appendLikerName(likeList, ssb, finalI, userInfo);
                                                if (count.decrementAndGet() == 0) {
                                                    setLikeSummary(likeList, view, ssb);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }

            // This decrement cancels the initial 1. It reaches 0 here only when no load is
            // pending, and the summary is then written at once.
            if (count.decrementAndGet() == 0) {
                if (contentId == (Long) view.getTag()) {
                    setLikeSummary(likeList, view, ssb);
                }
            }

        } else if (forwardList != null && forwardList.size() > 0) {
            int index = 0;
            if (forwardList.size() <= 3) {
                index = forwardList.size();
            } else {
                index = 3;
            }
            for (int i = 0; i < index; i++) {

                // Same counting scheme as the like branch, applied to forwarders.
                final TiUserInfo u = TiUserInfoMap.get(forwardList.get(i).fromId);

                if (!u.needLoad) {
                    appendForwarderName(forwardList, ssb, i, u);

                } else {
                    count.incrementAndGet();
                    final int finalI = i;
                    TiUserInfoMap.load(u.userId, new TiCallback() {
                        @Override
                        public void process(Object o) {
                            onForwardUserLoaded((TiUserInfo) o);
                        }

                        private void onForwardUserLoaded(final TiUserInfo userInfo) {
                            if (userInfo != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (contentId == (Long) view.getTag()) {
                                            appendForwarderName(forwardList, ssb, finalI, userInfo);
                                            if (count.decrementAndGet() == 0) {
                                                setForwardSummary(forwardList, view, ssb);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // Reaches 0 only when no forwarder load is still pending.
            if (count.decrementAndGet() == 0) {
                if (contentId == (Long) view.getTag()) {
                    setForwardSummary(forwardList, view, ssb);
                }
            }
        }
    }

    /**
     * Finishes forwarder text: up to three forwarders get a plain "forwarded" suffix, while 8 get
     * a suffix carrying the total 8. The text is set through the handler.
     */
    private void setForwardSummary(ArrayList<TiSocialContentForward> forwardList, final TextView view, final SpannableStringBuilder ssb) {
        if (forwardList.size() <= 3) {
            ssb.append("转发了消息");
        } else {
            ssb.append("等" + forwardList.size() + "人转发了消息");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setText(ssb);
            }
        });
    }

    /**
     * Appends the liker total: 2 likers give " 2人", 5 give " 等5人". Setting the text goes through
     * the handler, so the view is written on the handler's thread.
     */
    private void setLikeSummary(ArrayList<TiSocialContentLike> likeList, final TextView view, final SpannableStringBuilder ssb) {
        if (likeList.size() <= 3) {
            ssb.append(" " + likeList.size() + "人");
        } else {
            ssb.append(" 等" + likeList.size() + "人");
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setText(ssb);
            }
        });
    }

    /**
     * Appends one forwarder name and makes just that name clickable. A comma follows unless i is
     * the list's last index.
     */
    private void appendForwarderName(ArrayList<TiSocialContentForward> forwardList, SpannableStringBuilder ssb, int i, final TiUserInfo u) {
        String name = u.getNickName();
        ssb.append(name);
        ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            isJumpSocialEvent = false;
                            goToUserDetail(u);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(ContextCompat.getColor(context, R.color.text_username));
                            ds.setUnderlineText(false);
                        }
                    }
                , ssb.length() - name.length(), ssb.length(), 0);
        // The separator depends on the index in the full list. In a list longer than three, the
        // third listed name also gets a comma.
        if (i != forwardList.size() - 1) {
            ssb.append(",");
        }
    }

    /**
     * Same as appendForwarderName but for likers, separated by a comma and a space.
     */
    private void appendLikerName(ArrayList<TiSocialContentLike> likeList, SpannableStringBuilder ssb, int i, final TiUserInfo u) {
        String name = u.getNickName();
        ssb.append(name);
        ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            isJumpSocialEvent = false;
                            goToUserDetail(u);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Draws the name in the username colour without the default link
                            // underline.
                            super.updateDrawState(ds);
                            ds.setColor(ContextCompat.getColor(context, R.color.text_username));
                            ds.setUnderlineText(false);
                        }
                    }
                , ssb.length() - name.length(), ssb.length(), 0);
        // For a list of five likers, all three listed names are followed by ", ", since none has
        // index 4.
        if (i != likeList.size() - 1) {
            ssb.append(", ");
        }
    }

    /**
     * Fills one comment preview as a clickable author name followed by ":" and the comment text.
     * If the author's profile still needs loading, the view keeps its previous text until the
     * load's callback binds it again.
     */
    private void bindCommentName(final TiSocialContentComment comment, final TextView commentTextView) {
        commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The comment object itself is the tag, and the callback compares by identity, so a view
        // rebound to another comment ignores the late result.
        commentTextView.setTag(comment);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        TiUserInfo u = TiUserInfoMap.get(comment.fromId);
        // A missing profile or userId 0 leaves the view's text untouched.
        if (u != null && u.userId != 0) {

            if (u.needLoad) {
                TiUserInfoMap.load(comment.fromId, new TiCallback() {

                    @Override
                    public void process(Object o) {
                        onCommentUserLoaded((TiUserInfo) o);
                    }

                    private void onCommentUserLoaded(final TiUserInfo userInfo) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (commentTextView.getTag() == comment) {
                                    // Rebinding reads the profile from the map again rather than
                                    // using the callback's argument.
                                    bindCommentName(comment, commentTextView);
                                }
                            }
                        });
                    }
                });

            } else {
                String name = u.getNickName();
                ssb.append(name);
                ssb.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        isJumpSocialEvent = false;
                        goToUserDetail(u);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(context, R.color.text_username));
                        ds.setUnderlineText(false);
                    }

                }, 0, ssb.length(), 0);
                // The colon and comment text are added after the span is set, so they are not
                // clickable.
                ssb.append(":" + comment.comment);
                commentTextView.setText(ssb);
            }
        }
    }

    private void openContentDetail(long contentID, int commentType) {
        // Starts the detail screen only while isJumpSocialEvent is true. The type extra is -1 for
        // a plain row tap and COMMENT for the open-all link.
        if (isJumpSocialEvent) {
            Intent i = new Intent(context, EventMainContentActivity.class);
            i.putExtra("CommentType", commentType);
            i.putExtra("contentID", contentID);
            context.startActivity(i);
        }
    }

    private void goToUserDetail(TiUserInfo userInfo) {
        ContactDetailActivity.goToContactDetailActivity(context, userInfo);
    }

    private void openCommentPost(boolean isTransmit, TiSocialContent content) {
        // isTransmit is false from the comment button. The fourth argument is always false here.
        SocialPostCommentActivity.goToSocialPostCommentActivity(context, content, isTransmit, false);
    }

    /**
     * Replaces the data with the given list. The old list object is emptied first, and the adapter
     * keeps the passed list itself, so later appends and removals change that list too.
     */
    public void addHeaderList(ArrayList<TiSocialContent> list) {
        contents.clear();
        contents = list;
        notifyDataSetChanged();
    }

    public void addFooterList(ArrayList<TiSocialContent> list) {
        // Appends new posts after the current last one and refreshes the whole list, footer
        // included.
        contents.addAll(contents.size(), list);
        notifyDataSetChanged();
    }

    public void addHeaderItem(TiSocialContent c) {
        // Inserts a post at the top. Only that insertion is announced, so existing rows slide down
        // by one.
        contents.add(0, c);
        notifyItemInserted(0);
    }

    /**
     * Requires at least one post, since an empty list makes get(-1) throw.
     */
    public long getLoadLastID() {
        return contents.get(contents.size() - 1).contentId;
    }

    /**
     * Stores the footer mode and rebinds the last item, which is the footer whenever posts exist.
     */
    public void setNeedLoadMore(boolean bool) {
        this.needLoadMore = bool;
        notifyItemChanged(getItemCount() - 1);
    }

    public boolean getNeedLoadMore() {
        return needLoadMore;
    }

    /**
     * Asks for confirmation before deleting. Confirming starts the dialog's ring animation and
     * calls deletedSocial. On success, a toast is shown through the handler and the post is
     * removed from the list.
     */
    private void confirmDeleteContent(final TiSocialContent content, final int position) {
        dialog = new TiDialogGlobal(context, TiDialogGlobal.NOR);
        dialog.setTiDialogTitle("删除内容");
        dialog.setContentMessage("删除后无法恢复!");
        dialog.setRightTextAndClickListener("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.startRingAnim();
                dialog.deletedSocial(content, new TiDialogGlobal.TiDialogCallback() {
                    @Override
                    public void callback() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                HuiyouApplication.getInstance().shortToast("删除成功!");
                                // The index is looked up again when the delete succeeds, and
                                // computed before removeItemSocial removes the item, so it matches
                                // the row shown at that moment.
                                removeItemSocial(content, contents.indexOf(content));
                            }
                        });

                    }
                });
            }
        });
        dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dialogClose();
            }
        });
        dialog.dialogShow();
    }

    /**
     * Removes the post by object. A position of -1, as indexOf gives for an absent post, falls
     * back to a full refresh instead of an item animation.
     */
    public void removeItemSocial(TiSocialContent content, int position) {
        contents.remove(content);
        if (position == -1) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * Linear scan over all posts. With duplicate ids the last match wins, and the result is null
     * when none match.
     */
    public TiSocialContent getTiSocialContentEventFromList(long contentID) {
        TiSocialContent c = null;
        for (TiSocialContent temp : contents) {
            if (temp.contentId == contentID) {
                c = temp;
            }
        }
        return c;
    }

    /**
     * Refetches a post from the server and swaps the fresh copy into its current slot.
     */
    public void notifyListData(final TiSocialContent content) {
        if (content != null) {
            SocialWorker.getContent(content.contentId, new TiCallback() {
                @Override
                public void process(Object o) {
                    onContentLoaded((TiSocialContent) o);
                }

                private void onContentLoaded(final TiSocialContent result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The slot is found from the old object at callback time, so the
                            // refresh lands in the right row even if posts shifted. If the list
                            // was replaced or the fetch returned null, nothing changes.
                            int index = contents.indexOf(content);
                            if (index >= 0 && result != null) {
                                contents.set(index, result);
                                notifyItemChanged(index);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Grid adapter for a post's images. It holds relative image paths, which are prefixed with the
     * thumbnail base URL when shown.
     */
    class ImageGridAdapter extends BaseAdapter {

        private ArrayList<String> imageUrls;

        public ImageGridAdapter(ArrayList<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by their position; the URL is read directly in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            View itemView = convertView;
            // A recycled cell is reused as is; a new MyImageView is created only when none is
            // offered.
            if (itemView == null) {
                itemView = new MyImageView(parent.getContext());
            }
            ((MyImageView) itemView).setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Only position 0 cancels a display task still pending on its view before the next
            // load starts.
            if (position == 0) {
                ImageLoader.getInstance().cancelDisplayTask((MyImageView) itemView);
            }
            ImageLoader.getInstance().displayImage(Consts.PREFIX_IMAGES_THUMB_URL + imageUrls.get(position), (MyImageView) itemView, Consts.THUMB_IMGOPTION);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the pager with the whole path list and the tapped index, so it can
                    // start on the image that was touched.
                    Intent i = new Intent(v.getContext(), ImagePagerActivity.class);
                    i.putExtra("_url_list", imageUrls);
                    i.putExtra("position", position);
                    v.getContext().startActivity(i);
                }

            });
            return itemView;
        }
    }
}
