/*
 * Shows one row per event participant with an avatar, a name, and either a "待评价" button for
 * unrated users or a star level for rated ones, and sends ratings through
 * SocialWorker.eventEvaluation. Tapping a row opens a star dialog for that one user, while
 * allFiveEvaluation sends a 5 for every unrated user in one request. Both paths write the new
 * evaluation into the shared eventUsers objects only after the callback reports success, and they
 * switch to the handler's thread before touching views. Every dialog uses the context captured in
 * onCreateViewHolder, so a row must have been created before any dialog is built.
 */
package net.alvolia.meetyou.ui.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContentEventUser;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.holders.AddEventCommentHolder;
import net.alvolia.meetyou.utils.Consts;

/**
 * 初始化添加评价
 */
public class AddEventCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private long contentId = 0;
    /**
     * Held by reference from the caller, so ratings written into these objects on success are also
     * seen by the caller.
     */
    private ArrayList<TiSocialContentEventUser> eventUsers = null;
    /**
     * Null until the first onCreateViewHolder call, which is the only place it is set; all dialogs
     * and the progress dialog need it.
     */
    private Context context = null;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the adapter;
     * network callbacks use it to show toasts and refresh rows there.
     */
    private Handler handler = null;
    private ProgressDialog progressDialog;
    /**
     * Kept as a field because the button listeners read it when clicked, to close the dialog or
     * read its chosen level.
     */
    private TiDialogGlobal dialog;

    public AddEventCommentAdapter(long contentIdEntity, ArrayList<TiSocialContentEventUser> _list) {
        contentId = contentIdEntity;
        this.eventUsers = _list;
        this.handler = new Handler();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = (LayoutInflater.from(parent.getContext())).inflate(R.layout.item_commentstar, parent, false);
        return (new AddEventCommentHolder(v));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int i) {
        if (holder1 instanceof AddEventCommentHolder) {
            final AddEventCommentHolder holder = (AddEventCommentHolder) holder1;
            final TiSocialContentEventUser u = this.eventUsers.get(i);

            // Holders are recycled, so the star view, the button and both click listeners are
            // reset first; otherwise a rated row could keep an earlier row's button and listener.
            holder.mainListViewItemCommentStar.setVisibility(View.GONE);
            holder.mainListViewItemButton.setVisibility(View.GONE);
            holder.mainListViewItemButton.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);

            // The tag holds the raw pictureURL, without the thumbnail prefix, that was last
            // requested for this view, so rebinding the same user does not restart the load.
            // Cancelling first stops an older request on a recycled view from overwriting the new
            // image.
            if (u.pictureURL != null && u.pictureURL.length() > 0) {
                if (holder.mainListViewItemImage.getTag() == null
                        || holder.mainListViewItemImage.getTag().toString().equals(u.pictureURL) == false) {
                    ImageLoader.getInstance().cancelDisplayTask(holder.mainListViewItemImage);
                    ImageLoader.getInstance().displayImage(Consts.PREFIX_AVATAR_THUMB_URL + u.pictureURL,
                            holder.mainListViewItemImage, Consts.USEROPTION);
                    holder.mainListViewItemImage.setTag(u.pictureURL);
                }
            } else {
                // With no picture, cancel any pending load so it cannot replace the default head,
                // and clear the tag so a later URL always starts a load.
                ImageLoader.getInstance().cancelDisplayTask(holder.mainListViewItemImage);
                holder.mainListViewItemImage.setImageResource(R.drawable.img_defaulthead_nor);
                holder.mainListViewItemImage.setTag(null);
            }

            holder.mainListViewItemName.setText(u.nickName);

            // An evaluation of 0 means not yet rated and shows the button; a positive value such
            // as 4 shows the star view at level 4; a negative value leaves both hidden.
            if (u.evaluation == 0) {
                holder.mainListViewItemButton.setVisibility(View.VISIBLE);
                holder.mainListViewItemButton.setText("待评价");
                holder.mainListViewItemButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showEvaluationDialog(holder, u);
                    }
                });
                // Tapping anywhere on an unrated row does the same as tapping its button.
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        holder.mainListViewItemButton.performClick();
                    }
                });
            } else if (u.evaluation > 0) {
                holder.mainListViewItemCommentStar.setVisibility(View.VISIBLE);
                holder.mainListViewItemCommentStar.setCommentLevel(u.evaluation);
            }
        }
    }

    private void showEvaluationDialog(final AddEventCommentHolder holder,
                                      final TiSocialContentEventUser u) {
        // Cancel only closes the dialog; confirm sends the chosen level for this single userId and
        // closes the dialog at once, without waiting for the server.
        dialog = null;
        dialog = new TiDialogGlobal(context, TiDialogGlobal.COMMENTSTAR);
        dialog.setTiDialogTitle("评价");
        dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dialogClose();
            }
        });
        dialog.setRightTextAndClickListener("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<Long> id = new ArrayList<Long>();
                id.add(u.userId);
                final int level = dialog.getDialogCommentLevel();
                SocialWorker.eventEvaluation(contentId, id, level, new TiCallback<Boolean>() {

                    @Override
                    public void process(final Boolean aBoolean) {
                        // The callback may run off the main thread, so toasts and
                        // notifyItemChanged are posted through the handler.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // A null result counts as a failure, like false; the row stays
                                // unrated, so the button remains for a retry.
                                if (aBoolean != null && aBoolean == true) {
                                    HuiyouApplication.getInstance().shortToast("评价成功!");
                                    // The level is captured when the request was sent.
                                    u.evaluation = level;
                                    // The position is looked up again instead of using the bound
                                    // index, because rows may have moved since binding; if the
                                    // user is gone, nothing is refreshed.
                                    int pos = eventUsers.indexOf(u);
                                    if (pos >= 0) {
                                        notifyItemChanged(pos);
                                    }
                                } else {
                                    HuiyouApplication.getInstance().shortToast("评价失败,请重试!");
                                }
                            }
                        });
                    }
                });
                dialog.dialogClose();
            }
        });
        dialog.show();
    }

    // 全部给五星
    public void allFiveEvaluation() {
        // After confirmation, rates every user whose evaluation is 0 with 5 stars in a single
        // request; users who are already rated are left unchanged.
        dialog = null;
        dialog = new TiDialogGlobal(context, TiDialogGlobal.NOR);
        dialog.setTiDialogTitle("五星评价");
        dialog.setContentMessage("对还未评价的人全部给予五星评价");
        dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dialogClose();
            }
        });
        dialog.setRightTextAndClickListener("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.startRingAnim();
                final ArrayList<Long> temp = new ArrayList<Long>();
                // Collects ids of unrated users only; for example, evaluations [0, 3, 0] yield the
                // first and third userIds.
                for (TiSocialContentEventUser u : eventUsers) {
                    if (u.evaluation == 0) {
                        temp.add(u.userId);
                    }
                }
                // With nothing to send, it reports that everyone is rated and closes without a
                // network call.
                if (temp.size() == 0) {// 全部评价完毕
                    HuiyouApplication.getInstance().shortToast("全部人都已评价");
                    dialog.dialogClose();
                    return;
                }
                // The progress dialog stays up until the callback runs and is dismissed there,
                // whether the request succeeds or fails.
                showProgress();
                SocialWorker.eventEvaluation(contentId, temp, 5, new TiCallback<Boolean>() {

                    @Override
                    public void process(final Boolean aBoolean) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (aBoolean != null && aBoolean == true) {

                                    HuiyouApplication.getInstance().shortToast("全部好评成功!");
                                    // On success, each user whose id was in the sent batch is set
                                    // to 5 locally; several rows may change, so the whole list is
                                    // refreshed.
                                    for (TiSocialContentEventUser u : eventUsers) {
                                        for (Long l : temp) {
                                            if (l == u.userId) {
                                                u.evaluation = 5;
                                            }
                                        }
                                    }
                                    notifyDataSetChanged();
                                } else {
                                    HuiyouApplication.getInstance().shortToast("全部好评失败!");
                                }
                                dismissProgress();
                            }
                        });
                    }
                });
                dialog.dialogClose();
            }
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return eventUsers.size();
    }

    /**
     * Each call creates a new ProgressDialog and replaces the field; it can be cancelled with back
     * but not by touching outside it.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("评价中");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Does nothing if no progress dialog exists or it is already hidden, for example after the
     * user cancelled it with back.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
