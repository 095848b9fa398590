/*
 * Lists social notifications in a RecyclerView, each row showing the sender, a type label with the
 * comment, a timestamp and a preview of the post it refers to. Binding loads sender details and
 * the post asynchronously. Each callback checks a tag on the holder before drawing, so a row
 * rebound to another notification in the meantime is left alone. Tapping a row opens the post or
 * event screen. A confirmed long press deletes the notification from the database, the list and
 * the view, then reports it through the delete callback.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.db.TiSocialNotifyDb;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialNotify;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.activities.EventMainContentActivity;
import net.alvolia.meetyou.ui.activities.SocialMainContentActivity;
import net.alvolia.meetyou.ui.activities.SocialNotifyActivity;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.holders.SocialNotifyHolder;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.DateFormatter;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class SocialNotifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<TiSocialNotify> notifies;
    private Handler handler;
    /**
     * Called after every deletion so the owner can react; it must be non-null before a deletion is
     * confirmed.
     */
    private SocialNotifyActivity.deleteCallback deleteListener;
    /**
     * Holds the dialog from the latest long press; its button listeners read this field, so they
     * act on whichever dialog was created last.
     */
    private TiDialogGlobal dialog;

    public SocialNotifyAdapter(Context context, ArrayList<TiSocialNotify> socialNotify_list, SocialNotifyActivity.deleteCallback callback){
        this.context = context;
        this.notifies = socialNotify_list;
        this.handler = new Handler();
        this.deleteListener = callback;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position becomes its own view type, so RecyclerView only reuses a holder for a row
        // at the same position it was created for.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_socialmessage, parent, false);
        return new SocialNotifyHolder(v);
    }

    /**
     * Indexed by notification type 0 to 3 through typeLabel.
     */
    private String[] typeLabels = {"打赏" , "评论", "转发", "点赞"};
    public void setData(ArrayList<TiSocialNotify> socialNotify_list){
        // The given list replaces the old one by reference, and every row is rebound.
        notifies = socialNotify_list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final SocialNotifyHolder holder = (SocialNotifyHolder)viewHolder;

        final TiSocialNotify notify = notifies.get(position);
        TiUserInfo u = TiUserInfoMap.get(notify.fromId);
        bindUser(holder, u);
        bindContent(holder, notify);

        // Just the label when the comment is null, otherwise label, colon and comment; the text
        // then goes through TiEmojiHelper.findEmoji with the value 22.
        String comment = typeLabel(notify.type) + (notify.comment == null ? "" : ": " + notify.comment);
        holder.socialmessageItemDesTv.setText(TiEmojiHelper.findEmoji(comment, context, 22));
        String time = DateFormatter.getTimestamp(notify.dateTime);
        holder.socialmessageItemTimeTv.setText(time);

        //设置长按点击事件，点击弹出对话框
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                // A new dialog is built on each long press; cancel only closes it, while confirm
                // removes the notification and dismisses it.
                dialog = new TiDialogGlobal(context, TiDialogGlobal.ONLYTITLE);
                dialog.setTiDialogTitle("确定清除该条消息?");
                dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dialogClose();
                    }
                });

                dialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeNotify(notify);
                        dialog.dismiss();
                    }
                });
                dialog.dialogShow();
                // Returning true consumes the long press.
                return true;
            }
        });
    }

    /**
     * The database record goes first, keyed by comment and content id; the index is taken before
     * the list removal because afterwards indexOf no longer finds the item.
     */
    private void removeNotify(TiSocialNotify notify){
        //从数据库删除消息
        deleteNotifyRecord(notify.commentId, notify.contentId);

        //删除
        int index = notifies.indexOf(notify);
        notifies.remove(notify);

        //通知列表刷新
        notifyItemRemoved(index);

        deleteListener.callback();
    }

    // 绑定用户信息
    private void bindUser(final SocialNotifyHolder holder, final TiUserInfo u){
        // The user id tag marks which user this holder currently shows; the load callback below
        // compares against it before rebinding.
        holder.socialmessageItemUsernameTv.setTag(u.getUserId());
        // A pending avatar load for a different URL is cancelled so it cannot overwrite this row,
        // and an unchanged URL is not loaded again.
        if (holder.socialmessageItemUserpicImg.getTag() != null && !holder.socialmessageItemUserpicImg.getTag().equals(u.getAvatar(true))) {
            ImageLoader.getInstance().cancelDisplayTask(holder.socialmessageItemUserpicImg);
        }
        if(u.needLoad == false) {
            String url = u.getAvatar(true);
            if (url == null || url.length() == 0) {
                holder.socialmessageItemUserpicImg.setImageResource(R.drawable.img_defaulthead_nor);
                holder.socialmessageItemUserpicImg.setTag(null);
            } else {
                if (holder.socialmessageItemUserpicImg.getTag() == null || !url.equals(holder.socialmessageItemUserpicImg.getTag())) {
                    ImageLoader.getInstance().displayImage(url, holder.socialmessageItemUserpicImg, Consts.USEROPTION);
                    holder.socialmessageItemUserpicImg.setTag(url);
                }
            }
            holder.socialmessageItemUsernameTv.setText(u.getNickName());
        } else {
            // While the user still needs loading, the default avatar and a placeholder name built
            // from the user id are shown.
            holder.socialmessageItemUserpicImg.setImageResource(R.drawable.img_defaulthead_nor);
            holder.socialmessageItemUserpicImg.setTag(null);
            holder.socialmessageItemUsernameTv.setText(u.getNickName());

            // 用户信息需加载：先显示占位，加载完成后重新绑定
            holder.socialmessageItemUsernameTv.setText("社群家 #" + u.getUserId());
            // The loaded user is posted to the handler and rebinds this holder only if its
            // username tag still holds that user's id; a null result is ignored.
            TiUserInfoMap.load(u.getUserId(), new TiCallback() {
                @Override
                public void process(Object object) {
                    onUserLoaded((TiUserInfo) object);
                }

                public void onUserLoaded(final TiUserInfo userInfo) {
                    if (holder.socialmessageItemUsernameTv == null || userInfo == null)
                        return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (((long) holder.socialmessageItemUsernameTv.getTag()) == userInfo.getUserId()) {
                                bindUser(holder, userInfo);
                            }
                        }
                    });
                }
            });
        }
    }

    // 绑定内容
    private void bindContent(final SocialNotifyHolder holder, final TiSocialNotify notify){
        // Both preview views start hidden, since the holder may still show them from an earlier
        // row.
        holder.socialmessageItemOriginalTv.setVisibility(View.GONE);
        holder.socialmessageItemOriginalImg.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first byte of socialContent picks the screen: 1 or 2 opens
                // SocialMainContentActivity, adding the anonymous extra when fromId is 0 or less,
                // and 16 opens EventMainContentActivity. Any other value, or an array shorter than
                // two bytes, does nothing.
                if(notify.socialContent != null && notify.socialContent.length > 1) {
                    byte b = notify.socialContent[0];
                    if(b == 1 || b == 2) {
                        if(notify.fromId > 0) {
                            Intent i = new Intent(context, SocialMainContentActivity.class);
                            i.putExtra("contentID", notify.contentId);
                            i.putExtra("CommentType", notify.type);
                            context.startActivity(i);
                        }else{
                            Intent i = new Intent(context, SocialMainContentActivity.class);
                            i.putExtra("anonymous" , true);
                            i.putExtra("contentID", notify.contentId);
                            i.putExtra("CommentType", notify.type);
                            context.startActivity(i);
                        }
                    } else if (b == 16) {
                        Intent i = new Intent(context, EventMainContentActivity.class);
                        i.putExtra("contentID", notify.contentId);
                        i.putExtra("CommentType", notify.type);
                        context.startActivity(i);
                    }
                }
            }
        }); // 点击列表内容跳转到评论页面
        holder.socialmessageItemOriginalTv.setTag(notify.commentId); // 评论ID，用于判断是否加载正确
        // Until the post arrives, the preview text comes from the message body, else from header
        // 2, else it stays empty but visible.
        if(notify.getContentMessage().getBody() != null)
        {
            holder.socialmessageItemOriginalTv.setVisibility(View.VISIBLE);
            holder.socialmessageItemOriginalTv.setText(TiEmojiHelper.findEmoji(notify.getContentMessage().getBody().getString(), context, 22));
        }
        else if (notify.getContentMessage().getHeader((byte) 2) != null)
        {
            holder.socialmessageItemOriginalTv.setVisibility(View.VISIBLE);
            holder.socialmessageItemOriginalTv.setText(TiEmojiHelper.findEmoji(notify.getContentMessage().getHeader((byte) 2).getString(), context, 22));
        }
        else
        {
            holder.socialmessageItemOriginalTv.setVisibility(View.VISIBLE);
            holder.socialmessageItemOriginalTv.setText("");
        }

        // The post is fetched by content id on every bind; the result is applied on the handler's
        // thread and only while the text view's tag still equals this notification's commentId.
        SocialWorker.getContent(notify.contentId, new TiCallback() {
            @Override
            public void process(Object object) {
                onContentLoaded((TiSocialContent) object);
            }

            public void onContentLoaded(final TiSocialContent result) {
                if(result != null || holder.socialmessageItemOriginalTv != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(((long)holder.socialmessageItemOriginalTv.getTag()) == notify.commentId && result != null ) {
                                // An original post with a non-empty first image URL shows its
                                // thumbnail, after cancelling any earlier load on that image view;
                                // an original post without images shows its text. A forward shows
                                // its own text, or a fixed label when that text is empty.
                                if(result.contentType == TiSocialContent.ORIGINALTYPE)
                                {
                                    if(result.message.urlList != null && result.message.urlList.size() > 0) {
                                        String pic = result.message.urlList.get(0);
                                        if(pic != null && pic.length() > 0)
                                        {
                                            holder.socialmessageItemOriginalImg.setVisibility(View.VISIBLE);
                                            if (holder.socialmessageItemOriginalImg.getTag() != null) {
                                                ImageLoader.getInstance().cancelDisplayTask(holder.socialmessageItemOriginalImg);
                                            }
                                            ImageLoader.getInstance().displayImage(Consts.PREFIX_IMAGES_THUMB_URL + pic, holder.socialmessageItemOriginalImg, Consts.THUMB_IMGOPTION);
                                            holder.socialmessageItemOriginalImg.setTag(pic);
                                        }
                                    }
                                    else
                                    {
                                        holder.socialmessageItemOriginalTv.setVisibility(View.VISIBLE);
                                        holder.socialmessageItemOriginalTv.setText(TiEmojiHelper.findEmoji(result.message.content, context, 22));
                                    }
                                } else if(result.contentType == TiSocialContent.FORWARDTYPE) {
                                    holder.socialmessageItemOriginalTv.setVisibility(View.VISIBLE);
                                    holder.socialmessageItemOriginalTv.setText(TiEmojiHelper.findEmoji(result.forward.content.isEmpty() ? "转发" : result.forward.content, context, 22));

                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void deleteNotifyRecord(long commentId, long contentId){
        TiSocialNotifyDb.deleteNotify(context, commentId, contentId);
    }

    @Override
    public int getItemCount() {
        return notifies.size();
    }

    private String typeLabel(int type) {
        // Any type outside 0 to 3 falls back to 0, so type 7 gets the first label.
        if (type < 0 || type >= 4){
            type = 0;
        }
        return typeLabels[type];
    }
}
