/*
 * Backs a list under a single social post that shows one of four row sets, chosen by the integer
 * state: 1 for comments, 2 for forwards, 3 for likes and 4 for bonuses. Each non-empty set gets
 * one extra last row that acts as a load-more footer. The hosting screen pages data in through the
 * update methods, which append to the shared post model and clear needLoadMore when a page comes
 * back empty. It reads getLastCommentID as the paging cursor. Row binding fetches user profiles
 * asynchronously and posts results back through mainHandler, using view tags to drop results for
 * rows that were recycled meanwhile.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentBonus;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentForward;
import net.alvolia.meetyou.models.TiSocialContentLike;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.activities.BonusForSocialContentActivity;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.EventMainContentActivity;
import net.alvolia.meetyou.ui.activities.SocialMainContentActivity;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

/**
 * Holds no row objects of its own beyond commentList. Forwards, likes and bonuses are read
 * straight from the post model, so changes made elsewhere to those lists appear on the next
 * refresh.
 */
public class SocialMainContentListViewAdapter extends BaseAdapter {
    private Context context;
    /**
     * The post whose lists are displayed. The update methods append to its lists in place.
     */
    private TiSocialContent _content;
    private boolean isAnonymous;
    /**
     * Server comments followed by the current user's own comments. Rows in state 1 index this
     * list, not _content.comments.
     */
    private ArrayList<TiSocialContentComment> commentList;
    /**
     * Indexes only the current user's own comments by id. It stays null when the post has none,
     * and then no incoming comment is filtered.
     */
    private HashMap<Long, TiSocialContentComment> commentsById;
    /**
     * Row set selector: 1 comments, 2 forwards, 3 likes, 4 bonuses. Any other value yields zero
     * rows.
     */
    private int state;
    /**
     * Bound to the looper of the thread that constructs the adapter. Network and profile callbacks
     * post through it before touching views.
     */
    private Handler mainHandler;
    private TiDialogGlobal dialog;
    /**
     * One shared rotation used by the footer's spinner icon.
     */
    public RotateAnimation loadAnimation;
    /**
     * Decides whether the footer shows the spinner with a loading label or the end-of-data label.
     */
    private boolean needLoadMore;
    private long currentUserId;

    public SocialMainContentListViewAdapter(Context context, boolean isAnonymous, int state, TiSocialContent content) {
        this.context = context;
        this.isAnonymous = isAnonymous;
        this.state = state;

        currentUserId = LoginInfo.getInstance().userId;
        mainHandler = new Handler();
        // setData calls notifyDataSetChanged, so the fields it needs (context, state, mainHandler)
        // are assigned before it.
        setData(content);

        loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        // A linear interpolator keeps the spinner turning at constant speed instead of easing at
        // each turn.
        LinearInterpolator lir = new LinearInterpolator();
        loadAnimation.setInterpolator(lir);
    }

    /**
     * Replaces the displayed post and rebuilds commentList from scratch. If mycomments is null,
     * commentsById keeps whatever map an earlier call built.
     */
    public void setData(TiSocialContent content) {
        this._content = content;
        commentList = new ArrayList<>();
        commentList.addAll(this._content.comments);
        if (this._content.mycomments != null) {
            commentList.addAll(this._content.mycomments);
            commentsById = new HashMap<>();
            for (TiSocialContentComment c : content.mycomments) {
                commentsById.put(c.commentId, c);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends one page of server comments. An empty page, or one where every comment is already
     * among the user's own, ends paging.
     */
    public void updateSocialComments(ArrayList<TiSocialContentComment> comments) {
        ArrayList<TiSocialContentComment> list = filterNewComments(comments);
        if (list.size() > 0) {
            // Inserts at the current server-comment count, which is right before the user's own
            // comments. This must run before the add to _content.comments changes that count. For
            // example, with 4 server and 2 own comments, new ones go in at index 4.
            commentList.addAll(_content.comments.size(), list);
            _content.comments.addAll(list);
        } else {
            needLoadMore = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps a comment unless its id matches one of the user's own comments, which already appear
     * in commentList. Example: own ids {7}, incoming {5, 7, 9} gives {5, 9}.
     */
    private ArrayList<TiSocialContentComment> filterNewComments(ArrayList<TiSocialContentComment> comments) {
        ArrayList<TiSocialContentComment> tempList = new ArrayList<>();
        for (TiSocialContentComment c : comments) {
            if (commentsById == null || !commentsById.containsKey(c.commentId)) {
                tempList.add(c);
            }
        }
        return tempList;
    }

    /**
     * Forwards need no duplicate filter. The page is appended as given, and an empty page stops
     * further loading.
     */
    public void updateSoicalForward(ArrayList<TiSocialContentForward> forwards) {
        if (forwards.size() > 0) {
            _content.forwards.addAll(forwards);
        } else {
            needLoadMore = false;
        }
        notifyDataSetChanged();
    }

    public void updateSocialLike(ArrayList<TiSocialContentLike> likes) {
        if (likes.size() > 0) {
            _content.likes.addAll(likes);
        } else {
            needLoadMore = false;
        }
        notifyDataSetChanged();
    }

    public void updateSoicalBonus(ArrayList<TiSocialContentBonus> bonuses) {
        if (bonuses.size() > 0) {
            _content.bonuses.addAll(bonuses);
        } else {
            needLoadMore = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Switches the row set. Paging is re-enabled only when more than nine rows, footer included,
     * are present. For example, 9 items give a count of 10 and enable it; 8 items give 9 and
     * disable it.
     */
    public void setState(int state) {
        this.state = state;
        notifyDataSetChanged();
        setNeedMore(getCount() > 9);
    }

    /**
     * Removes every matching comment from commentList and returns nothing.
     * _content.comments is left unchanged, and the list is not refreshed.
     */
    public void removeComment(long commentId) {
        for (int i = 0; i < commentList.size(); i++) {
            if (commentList.get(i).commentId == commentId) {
                commentList.remove(i);
            }
        }
    }

    @Override
    public int getCount() {
        int i = 0;
        switch (state) {
            case 1:
                i = commentList == null || commentList.size() == 0 ? 0 : commentList.size() + 1;
                break;
            case 2:
                i = _content.forwards == null || _content.forwards.size() == 0 ? 0 : _content.forwards.size() + 1;
                break;
            case 3:
                i = _content.likes == null || _content.likes.size() == 0 ? 0 : _content.likes.size() + 1;
                break;
            case 4:
                i = _content.bonuses == null || _content.bonuses.size() == 0 ? 0 : _content.bonuses.size() + 1;
                break;
            default:
                break;
        }
        return i;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself. Callers get data by position through the adapter's own
        // lists, not through this value.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The last row is always the footer and is inflated fresh each time. It carries no
        // ViewHolder tag, which is why the item branch below re-inflates when handed a recycled
        // footer.
        if (position == getCount() - 1) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent, false);
            if (position == 0) {
                // A footer at position 0 shows the load-more container with the pull icon hidden
                // and an empty label.
                convertView.findViewById(R.id.loadmore_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
                TextView t = (TextView) convertView.findViewById(R.id.loadstate_tv);
                t.setText("");
            } else {
                convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
                if (needLoadMore) {
                    ((TextView) convertView.findViewById(R.id.loadstate_tv)).setText("加载中...");
                    // The spinner runs only while more data is expected. Otherwise the icon is
                    // hidden and the end-of-data label is shown.
                    convertView.findViewById(R.id.loading_icon).setAnimation(loadAnimation);
                } else {
                    convertView.findViewById(R.id.loading_icon).setVisibility(View.GONE);
                    ((TextView) convertView.findViewById(R.id.loadstate_tv)).setText("没有更多数据!");
                }
            }
        } else {
            // Builds a fresh row and caches its child views in a ViewHolder whenever the recycled
            // view is missing or is not an item row.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = View.inflate(parent.getContext(), R.layout.item_comments, null);
                ViewHolder holder = new ViewHolder();
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_comments_layout);
                holder._userPic = (ImageView) convertView.findViewById(R.id.comments_item_userpic);
                holder._userName = (TextView) convertView.findViewById(R.id.complete_username);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.contentText = (TextView) convertView.findViewById(R.id.comments_content);
                holder.praiseCountText = (TextView) convertView.findViewById(R.id.praisecount);
                holder.payBonusText = (TextView) convertView.findViewById(R.id.pay_bonus_tv);
                holder.payedBonusIcon = (ImageView) convertView.findViewById(R.id.payed_bonus_iv);
                holder.payedBonusText = (TextView) convertView.findViewById(R.id.payed_bonus_tv);
                convertView.setTag(holder);
            }
            final ViewHolder _holder = (ViewHolder) convertView.getTag();
            // Rows are recycled, so click handlers, the reply tag and bonus labels left by the row
            // this view showed before are cleared here. Each branch below turns on only what its
            // own row needs.
            convertView.setOnClickListener(null);
            _holder.itemLayout.setOnClickListener(null);
            _holder.contentText.setOnClickListener(null);
            _holder.contentText.setTag(null);
            _holder.payBonusText.setVisibility(View.GONE);
            _holder.payedBonusIcon.setVisibility(View.GONE);
            _holder.payedBonusText.setVisibility(View.GONE);

            // Comments and forwards show text. Likes show only user and time. Bonuses show the
            // count field instead of text.
            if (state == 1 || state == 2) {
                _holder.praiseCountText.setVisibility(View.GONE);
                _holder.contentText.setVisibility(View.VISIBLE);
            } else {
                _holder.contentText.setVisibility(View.GONE);
                if (state == 4) {
                    _holder.praiseCountText.setVisibility(View.VISIBLE);
                } else {
                    _holder.praiseCountText.setVisibility(View.GONE);
                }
            }
            switch (state) {
                case 1:
                    final TiSocialContentComment comment = commentList.get(position);
                    // One listener serves the text, the row and the layout. On one's own comment
                    // it offers deletion. On anyone else's it asks the input bar to open a reply.
                    View.OnClickListener click = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Compares with the live login id at click time, not with the
                            // currentUserId captured at construction.
                            if (comment.fromId == LoginInfo.getInstance().userId) {
                                final TiDialogGlobal dialogGlobal = new TiDialogGlobal(context, TiDialogGlobal.ONLYTITLE);
                                dialogGlobal.setTiDialogTitle("要删除内容吗？");
                                dialogGlobal.setLeftTextAndClickListener("取消", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogGlobal.dismiss();
                                    }
                                });
                                dialogGlobal.setRightTextAndClickListener("删除", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Deletion is delegated to whichever of the two host
                                        // activities owns this adapter. Any other context only
                                        // closes the dialog.
                                        if (context instanceof SocialMainContentActivity) {
                                            ((SocialMainContentActivity) context).deletedComments(state, comment.commentId);
                                        } else if (context instanceof EventMainContentActivity) {
                                            ((EventMainContentActivity) context).deletedComments(state, comment.commentId);
                                        }
                                        dialogGlobal.dismiss();
                                    }
                                });
                                dialogGlobal.show();
                            } else {
                                // Passes the window y of the comment text's bottom edge,
                                // location[1] plus the view height, so the input bar can position
                                // itself under the tapped comment.
                                int[] location = new int[2];
                                _holder.contentText.getLocationInWindow(location);
                                sendCommentClickBroadcast(comment.commentId, comment.fromId, location[1] + _holder.contentText.getHeight());
                            }
                        }
                    };
                    bindUser(_holder, comment.fromId);
                    // A replyId of 0 marks a plain comment. Any other value is the id of the user
                    // being replied to.
                    if (comment.replyId == 0) {
                        String commentStr = comment.comment;
                        _holder.contentText.setText(TiEmojiHelper.findEmoji(commentStr, context,22));
                    } else {
                        TiUserInfo u = TiUserInfoMap.get(comment.replyId);
                        // The tag records which reply target this view is showing, so a late
                        // profile load can tell whether the row was since rebound.
                        _holder.contentText.setTag(comment.replyId);
                        // Without LinkMovementMethod the ClickableSpan on the replied-to name
                        // would not receive taps.
                        _holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
                        // While the profile is missing, the text is still set right away below,
                        // and the load callback rebuilds it once the name is known.
                        if (u.needLoad) {
                            TiUserInfoMap.load(u.userId, new TiCallback() {
                                @Override
                                public void process(Object o) {
                                    applyUserInfo((TiUserInfo) o);
                                }

                                public void applyUserInfo(final TiUserInfo tiUserInfo) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Applies the loaded name only if the view still shows
                                            // a reply to the same user. The reset at the top of
                                            // getView clears the tag for plain comments.
                                            if (_holder.contentText.getTag() != null && ((long) _holder.contentText.getTag()) == comment.replyId) {
                                                _holder.contentText.setText(buildReplyText(_holder.contentText, tiUserInfo.userId, comment.comment));
                                                _holder.contentText.invalidate();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        _holder.contentText.setText(buildReplyText(_holder.contentText, u.userId, comment.comment));
                    }
                    _holder.timeText.setText(Consts.getStandardTimeStamp(comment.dateTime));
                    _holder.contentText.setOnClickListener(click);
                    convertView.setOnClickListener(click);
                    _holder.itemLayout.setOnClickListener(click);

                    // Bonus labels apply only to posts with an order. Once it is accepted, the
                    // comment whose orderString equals the order's is marked accepted. Other
                    // comments with an orderString are marked thanked. Comments without one give
                    // the post author a thank button.
                    if (_content.socialOrder != null) {
                        if (_content.socialOrder.accepted) {
                            if (comment.orderString != null) {
                                if (comment.orderString.equals(_content.socialOrder.orderString)) {
                                    _holder.payedBonusIcon.setVisibility(View.VISIBLE);
                                    _holder.payedBonusText.setVisibility(View.VISIBLE);
                                    _holder.payedBonusText.setText("已采纳");
                                } else {
                                    _holder.payedBonusText.setVisibility(View.VISIBLE);
                                    _holder.payedBonusText.setText("已感谢");
                                }
                            } else {
                                if (_content.getFromId() == LoginInfo.getInstance().userId) {
                                    _holder.payBonusText.setVisibility(View.VISIBLE);
                                    _holder.payBonusText.setText("感谢");
                                    _holder.payBonusText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showAcceptOrThankDialog(comment.commentId, false);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Before acceptance only the post author sees a button. It offers
                            // accept while the post is within the time limit, and thank after
                            // that.
                            if (_content.getFromId() == LoginInfo.getInstance().userId) {
                                // an answer can only be accepted within seven days of posting
                                boolean accept = System.currentTimeMillis() - _content.dateTime < 604800000L ? true : false;
                                _holder.payBonusText.setVisibility(View.VISIBLE);
                                _holder.payBonusText.setText(accept ? "采纳" : "感谢");
                                _holder.payBonusText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showAcceptOrThankDialog(comment.commentId, accept);
                                    }
                                });
                            }
                        }
                    }
                    break;
                case 2:
                    bindUser(_holder, _content.forwards.get(position).fromId);
                    _holder.contentText.setText(TiEmojiHelper.findEmoji(_content.forwards.get(position).content, context,22));
                    _holder.timeText.setText(Consts.getStandardTimeStamp(_content.forwards.get(position).dateTime));
                    break;
                case 3:
                    bindUser(_holder, _content.likes.get(position).fromId);
                    _holder.timeText.setText(Consts.getStandardTimeStamp(_content.likes.get(position).dateTime));
                    break;
                case 4:
                    // In the bonus state the entry's commentId value is shown in the count field
                    // followed by the word bonus.
                    bindUser(_holder, _content.bonuses.get(position).fromId);
                    _holder.praiseCountText.setText(_content.bonuses.get(position).commentId + " bonus");
                    _holder.timeText.setText(Consts.getStandardTimeStamp(_content.bonuses.get(position).dateTime));
                    break;
                default:
                    break;
            }
            // Long press opens the copy and report menu only for comments and forwards. Returning
            // true consumes the long press, so the row's click does not also fire.
            View.OnLongClickListener longClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    switch (state) {
                        case 1:
                            // Looks the row up again by position when the press happens, using the
                            // position captured when the row was bound.
                            showItemMenu(_holder.contentText, false, commentList.get(position));
                            break;
                        case 2:
                            showItemMenu(_holder.contentText, true, _content.forwards.get(position));
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            };
            convertView.setOnLongClickListener(longClick);
            _holder.itemLayout.setOnLongClickListener(longClick);
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView _userPic;
        public TextView _userName, contentText, timeText, praiseCountText;
        public RelativeLayout itemLayout;
        public TextView payBonusText, payedBonusText;
        public ImageView payedBonusIcon;
    }

    /**
     * Lets the host read the current row set, for example to choose which page to request next.
     */
    public int get_state() {
        return state;
    }

    /**
     * Gives the paging cursor for the current row set: the last server comment's id, the last
     * forward's contentId, or the last like's or bonus's commentId. It is 0 when the set is empty.
     * The user's own comments are not used, since the cursor reads _content.comments.
     */
    public long getLastCommentID() {
        long l;
        if (getCount() == 0) {
            l = 0;
        } else {
            switch (state) {
                case 1:
                    l = _content.comments.isEmpty() ? 0 : _content.comments.get(_content.comments.size() - 1).commentId;
                    break;
                case 2:
                    l = _content.forwards.get(_content.forwards.size() - 1).contentId;
                    break;
                case 3:
                    l = _content.likes.get(_content.likes.size() - 1).commentId;
                    break;
                case 4:
                    l = _content.bonuses.get(_content.bonuses.size() - 1).commentId;
                    break;
                default:
                    l = Long.MAX_VALUE;
                    break;
            }

        }
        return l;
    }

    /**
     * Also refreshes the list so the footer label and spinner switch at once.
     */
    public void setNeedMore(boolean needLoadMore) {
        this.needLoadMore = needLoadMore;
        notifyDataSetChanged();
    }

    public boolean getNeedLoadMore() {
        return needLoadMore;
    }

    /**
     * Fills the name and avatar for one user id. It captures the profile entry as it is at bind
     * time, and the name click opens that profile unless the post is anonymous.
     */
    private void bindUser(final ViewHolder holder, final long fromId) {

        final TiUserInfo u = TiUserInfoMap.get(fromId);
        holder._userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAnonymous) {
                    ContactDetailActivity.goToContactDetailActivity(context, u);
                }
            }
        });

        // The picture tag holds the URL last requested for this view. A pending load for another
        // URL is cancelled before rebinding so an older image cannot land on a reused row, and the
        // same URL is not requested twice.
        if (holder._userPic.getTag() != null && (u.needLoad || !holder._userPic.getTag().equals(u.getAvatar(true)))) {
            ImageLoader.getInstance().cancelDisplayTask(holder._userPic);
        }
        if (!u.needLoad) {
            holder._userName.setTag(fromId);
            // On an anonymous post the current user's own rows show a fixed self label instead of
            // a nickname.
            if (isAnonymous && fromId == LoginInfo.getInstance().userId) {
                holder._userName.setText("自己(已匿名)");
            } else {
                holder._userName.setText(TiEmojiHelper.findEmoji(u.getNickName(), context,15));
            }
            final String urlPic = u.getAvatar(true);
            // An empty or missing avatar URL shows the default head and clears the tag, so the
            // next bind with a real URL always starts a load.
            if (urlPic == null || urlPic.length() <= 0) {
                holder._userPic.setImageResource(R.drawable.img_defaulthead_nor);
                holder._userPic.setTag(null);
            } else {
                if (holder._userPic.getTag() == null || !urlPic.equals(holder._userPic.getTag())) {
                    ImageLoader.getInstance().displayImage(urlPic, holder._userPic, Consts.USEROPTION);
                    holder._userPic.setTag(urlPic);
                }
            }
        } else {
            // Until the profile arrives, the row shows the default head and a placeholder name
            // built from the id. The name tag records which id this row is waiting for.
            holder._userPic.setImageResource(R.drawable.img_defaulthead_nor);
            holder._userPic.setTag(null);
            holder._userName.setText("社群家 #" + fromId);
            holder._userName.setTag(fromId);
            TiUserInfoMap.load(fromId, new TiCallback() {
                @Override
                public void process(Object o) {
                    applyUserInfo((TiUserInfo) o);
                }

                public void applyUserInfo(final TiUserInfo userInfo) {
                    if (userInfo != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Rebinds only if the row still waits for the same id. A row
                                // recycled for another user has a different tag and is left alone.
                                if (holder._userName != null && ((long) holder._userName.getTag()) == fromId) {
                                    bindUser(holder, userInfo.getUserId());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Offers copy and report for a row's text. Copy takes the view's current text, including the
     * reply prefix. Report needs a server connection and picks the call by row kind.
     */
    private void showItemMenu(final View v, final boolean isForward, final Object obj) {
        if (v instanceof TextView) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setItems(new String[]{"复制", "举报"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Consts.ClipBoardHelper(v.getContext(), ((TextView) v).getText().toString());
                            break;
                        case 1:
                            // When not connected, the report fails at once with a toast and no
                            // request is sent.
                            if (HuiyouApplication.LOGON_STATUS) {
                                if (!isForward && obj instanceof TiSocialContentComment) {
                                    final TiProgressDialog progressDialog = new TiProgressDialog(context, "举报中");
                                    progressDialog.show();
                                    TiSocialContentComment comment = (TiSocialContentComment) obj;
                                    // Reports by sender, post and comment id. The progress dialog
                                    // closes on the handler thread whatever the result, and a null
                                    // result counts as failure.
                                    SocialWorker.reportComment(comment.fromId, _content.contentId, comment.commentId, new TiCallback<Boolean>() {
                                        @Override
                                        public void process(final Boolean aBoolean) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (aBoolean != null && aBoolean) {
                                                        HuiyouApplication.getInstance().shortToast("已举报");
                                                    } else {
                                                        HuiyouApplication.getInstance().shortToast("举报失败");
                                                    }
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                } else if (isForward && obj instanceof TiSocialContentForward) {
                                    final TiProgressDialog progressDialog = new TiProgressDialog(context, "举报中");
                                    progressDialog.show();
                                    TiSocialContentForward forward = (TiSocialContentForward) obj;
                                    // A forward is reported with its own contentId in the place
                                    // where a comment id goes.
                                    SocialWorker.reportForward(forward.fromId, _content.contentId, forward.contentId, new TiCallback<Boolean>() {
                                        @Override
                                        public void process(final Boolean aBoolean) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (aBoolean != null && aBoolean) {
                                                        HuiyouApplication.getInstance().shortToast("已举报");
                                                    } else {
                                                        HuiyouApplication.getInstance().shortToast("举报失败");
                                                    }
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                }

                            } else {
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
     * Packs the reply target into a local broadcast for the post's input bar: sender id, on-screen
     * height, post key, social type and comment id, each under its own header key.
     */
    private void sendCommentClickBroadcast(long commentId, long from, int height) {
        TiMessage msg = new TiMessage(TiRequestMethod.Service);
        msg.addHeader((byte) 1, from);
        msg.addHeader((byte) 9, height);
        msg.addHeader(TiHeaderType.Key, _content.contentId);
        msg.addHeader(TiHeaderType.Type, _content.socialType);
        msg.addHeader((byte) 3, commentId);
        TiBroadcast.sendLocalBroadcast(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, msg);
    }

    /**
     * Builds the reply prefix, a tappable name and the emoji-rendered comment. Example: with the
     * three-character prefix and the name Ann, the builder holds 6 characters and the span covers
     * 3 to 6.
     */
    private SpannableStringBuilder buildReplyText(final TextView v, final long replyId, String comment) {
        SpannableStringBuilder ssb = new SpannableStringBuilder("回复 ");
        String name = TiUserInfoMap.get(replyId).getNickName();
        // Checks against LoginInfo.userInfo rather than userId. On anonymous posts the replaced
        // self label is what gets the span.
        if (isAnonymous && replyId == LoginInfo.getInstance().userInfo.getUserId()) {
            name = "自己(已匿名)";
        }
        ssb.append(name);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ContactDetailActivity.goToContactDetailActivity(v.getContext(), TiUserInfoMap.get(replyId));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link drawing, then recolours it with the app link colour and
                // removes the underline.
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(v.getContext(), R.color.link_color));
                ds.setUnderlineText(false);
            }
        }, ssb.length() - name.length(), ssb.length(), 0);
        ssb.append(TiEmojiHelper.findEmoji(" : " + comment, context,22));
        return ssb;
    }

    /**
     * One dialog serves both actions, and the flag picks title, button text and outcome. It is
     * stored in a field that its own listeners read back, so only the latest one shown is
     * reachable from them.
     */
    private void showAcceptOrThankDialog(final long commentId, final boolean accept) {
        dialog = new TiDialogGlobal(context, TiDialogGlobal.ONLYTITLE);
        dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dialogClose();
            }
        });
        dialog.setTiDialogTitle(!accept ? "感谢他的热心帮助" : "你确定采纳此答案吗?");
        dialog.setRightTextAndClickListener(accept ? "确定" : "发感谢费", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog before starting the action, so the follow-up screen or request
                // does not run under an open dialog.
                dialog.dialogClose();
                if (accept) {
                    acceptComment(commentId);
                } else {
                    showBonusPage(commentId);
                }
            }
        });
        dialog.dialogShow();
    }

    /**
     * Sends the acceptance with the post's current order string. On success it marks the chosen
     * comment and the order as accepted locally, on the handler thread.
     */
    private void acceptComment(final long commentId) {
        BonusProcessor.socialCommentAccept(_content.contentId, commentId, _content.socialOrder.orderString, new TiCallback<Boolean>() {
            @Override
            public void process(final Boolean aBoolean) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (aBoolean) {
                            HuiyouApplication.getInstance().shortToast("采纳成功");
                            notifySocialOrderItem(commentId, _content.socialOrder.orderString);
                        } else {
                            HuiyouApplication.getInstance().shortToast("采纳失败，请重试");
                        }
                    }
                });
            }
        });
    }

    private void showBonusPage(final long commentId) {
        // Opens the bonus screen for this comment, casting the context to the post activity that
        // launches it.
        BonusForSocialContentActivity.goToBonusForSocialActivity((SocialMainContentActivity) context, commentId, 3);
    }

    /**
     * Stamps the order string on the first comment with the id and marks the order accepted, which
     * switches every comment row to the accepted or thanked labels. It then broadcasts the post id
     * so other screens can refresh. The comment objects are shared with _content's lists, so the
     * stamp shows there too.
     */
    public void notifySocialOrderItem(long commentId, String orderString) {
        for (TiSocialContentComment comment : commentList) {
            if (comment.commentId == commentId) {
                comment.orderString = orderString;
                break;
            }
        }
        _content.socialOrder.accepted = true;
        notifyDataSetChanged();
        TiMessage msg = new TiMessage(TiRequestMethod.Data);
        msg.addHeader(TiHeaderType.Key, _content.contentId);
        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
    }
}
