/*
 * Screen for commenting on a social post or forwarding it, optionally doing the other action as
 * well. The post arrives through the static _content field, which goToSocialPostCommentActivity
 * sets just before launch. When it is absent, onCreate fetches the post by the CONTENT_ID extra
 * and runs init through a handler once it arrives. init binds views, listeners and the post
 * preview, and the send button's state follows updateSendEnabled. Sending fires sendComment and
 * forwardContent as independent requests: the one matching the screen's mode shows a toast,
 * finishes on success and clears isSubmitting, while the other runs silently.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.SocialCommentType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.ShareDialog;
import net.alvolia.meetyou.utils.Consts;

public class SocialPostCommentActivity extends SwipeBackActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Hand-off slot written just before startActivity and cleared in onCreate, so a later launch
     * cannot pick up a stale post.
     */
    public static TiSocialContent _content;
    private CheckBox syncCheckBox;
    private TextView syncText;
    private RelativeLayout syncBottomLayout;
    private RelativeLayout contentLayout;
    private ImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private EditText commentEdit;
    private TiToolbar toolbar;

    public boolean isNull = true;
    /**
     * Cached by CommentTextWatcher on each edit. Starting empty keeps send disabled in comment
     * mode until text is typed.
     */
    private String commentText = "";

    /**
     * True when the screen forwards the post; the comment then becomes the optional second action.
     */
    private boolean isForward;
    private TiSocialContent content;
    /**
     * Id a forward targets: the post's own id for original and other types, or the inner message's
     * id when the post is itself a forward.
     */
    private long contentId;

    /**
     * Only created on the fallback fetch path, so the fetched post can be posted back to the
     * thread that ran onCreate.
     */
    private Handler handler;

    /**
     * Blocks repeat sends. Only the request that shows a toast clears it, so the silent request
     * never resets it.
     */
    private boolean isSubmitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_comment_transmit);
        toolbar = (TiToolbar) findViewById(R.id.top_layout);
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setToolbarRightText("发送");

        // Stays disabled until forward mode or typed text enables it.
        toolbar.setRightEnabled(false);
        isForward = getIntent().getBooleanExtra("IS_FORWARD", false);
        long temp = getIntent().getLongExtra("CONTENT_ID", -1);

        // Takes the passed post and clears the static slot at once; from here on the post lives
        // only in the content field.
        content = _content;
        _content = null;

        // With no handed-off post, the post is fetched by id; the id is -1 when the extra is
        // missing.
        if (content == null) {
            handler = new Handler();
            SocialWorker.getContent(temp, new TiCallback() {
                @Override
                public void process(Object object) {
                    TiSocialContent result = (TiSocialContent) object;
                    handleContent(result);
                }

                public void handleContent(final TiSocialContent result) {
                    // init touches views, so the result is posted through handler. A null result
                    // means init never runs and no views are bound.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            content = result;
                            if (content != null) {
                                init();
                            }
                        }
                    });
                }
            });
        } else {
            init();
        }

    }

    private void init() {
        initFindView();
        initListener();
        loadData();
        // DISABLE_FORWARD hides the sync row and disables its checkbox, so the second action
        // cannot be chosen.
        if (getIntent().getBooleanExtra("DISABLE_FORWARD", false)) {
            syncBottomLayout.setVisibility(View.GONE);
            syncCheckBox.setEnabled(false);
        } else {
            syncBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initFindView() {
        syncCheckBox = (CheckBox) findViewById(R.id.cb_ct_sync);
        syncText = (TextView) findViewById(R.id.cb_ct_sync_text);
        syncBottomLayout = (RelativeLayout) findViewById(R.id.cb_ct_sync_bottomlayout);
        contentLayout = (RelativeLayout) findViewById(R.id.rl_ct_content);

        // Made visible here, but the isForward branch below sets the final visibility either way.
        if (content != null) {
            contentLayout.setVisibility(View.VISIBLE);
        }
        commentEdit = (EditText) findViewById(R.id.et_ct_comment);
        iconView = (ImageView) findViewById(R.id.iv_ct_icon);
        titleView = (TextView) findViewById(R.id.tv_ct_title);
        contentView = (TextView) findViewById(R.id.tv_ct_content);
        // Forward mode shows the preview and enables send at once, because an empty forward is
        // allowed. Comment mode hides the preview.
        if (isForward) {
            commentEdit.setHint(" 说说分享心得...");
            syncText.setText("同时评论");
            contentLayout.setVisibility(View.VISIBLE);
            toolbar.setRightEnabled(true);
            toolbar.setMidTitle("转发");
        } else {
            contentLayout.setVisibility(View.GONE);
        }

        // 1: own post, 2: forwarded post
        if (content.contentType == TiSocialContent.ORIGINALTYPE) {
            titleView.setText(TiUserInfoMap.get(content.getFromId()).getNickName());

            contentView.setText(content.message.content);
            contentId = content.contentId;
        } else if (content.contentType == TiSocialContent.FORWARDTYPE) {
            titleView.setText(TiUserInfoMap.get(content.forward.message.fromId).getNickName());
            contentView.setText(content.forward.message.content);
            // When the post is itself a forward, the forward targets the inner message's content
            // id rather than the wrapper's.
            contentId = content.forward.message.contentId;
        } else {
            // Any other type hides the text and forwards the post itself.
            contentView.setVisibility(View.INVISIBLE);
            contentId = content.contentId;
        }

    }

    private void initListener() {
        commentEdit.addTextChangedListener(new CommentTextWatcher());
        syncCheckBox.setOnCheckedChangeListener(this);
        syncBottomLayout.setOnClickListener(this);
        toolbar.setToolbarRightClickListener(this);
    }

    private void loadData() {
        // The default head image stays when the content type matches none of the cases below.
        iconView.setImageResource(R.drawable.img_defaulthead_nor);

        if (content != null) {
            switch (content.contentType) {
                // Each case prefers the thumbnail of the first attached image, built from the
                // thumb URL prefix, and falls back to the author's avatar.
                case TiSocialContent.ORIGINALTYPE:
                    if (content.message != null && content.message.urlList != null
                            && content.message.urlList.size() > 0) {
                        ImageLoader.getInstance().displayImage(
                                Consts.PREFIX_IMAGES_THUMB_URL + content.message.urlList
                                        .get(0), iconView);
                    } else
                        ImageLoader.getInstance().displayImage(TiUserInfoMap.get(content.getFromId())
                                .getAvatar(true), iconView);

                    break;
                // For a forwarded post, both the image and the fallback avatar come from the inner
                // forwarded message.
                case TiSocialContent.FORWARDTYPE:

                    if (content.forward != null && content.forward.message != null && content
                            .forward.message
                            .urlList != null
                            && content.forward.message.urlList.size() > 0) {
                        ImageLoader.getInstance().displayImage(
                                Consts.PREFIX_IMAGES_THUMB_URL + content.forward.message
                                        .urlList
                                        .get(0), iconView);
                    } else
                        ImageLoader.getInstance().displayImage(TiUserInfoMap.get(content.forward
                                .message.fromId).getAvatar(true), iconView);

                    break;
                // Event posts use the event's image list but the outer post's author for the
                // fallback avatar.
                case TiSocialContent.EVENTTYPE:
                    if (content.event != null && content.event.imgList != null && content
                            .event.imgList.size() > 0) {
                        ImageLoader.getInstance().displayImage(
                                Consts.PREFIX_IMAGES_THUMB_URL + content.event.imgList
                                        .get(0), iconView);
                    } else
                        ImageLoader.getInstance().displayImage(TiUserInfoMap.get(content
                                .getFromId()).getAvatar(true), iconView);

                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_ct_sync_bottomlayout:
                // Tapping the whole sync row toggles the checkbox. That fires onCheckedChanged,
                // which rechecks the send button.
                syncCheckBox.performClick();
                break;
            case R.id.toolbar_right_text:
                if (!isSubmitting) {
                    isSubmitting = true;
                    // In forward mode the forward reports to the user and the comment, if checked,
                    // runs silently; comment mode swaps the roles. Both requests send the same
                    // commentText and are not ordered relative to each other.
                    if (isForward) {
                        forwardContent(true);
                        if (syncCheckBox.isChecked()) {
                            sendComment(false);
                        }
                    } else {
                        sendComment(true);
                        if (syncCheckBox.isChecked())
                            forwardContent(false);
                    }
                }
                break;
        }
    }

    private void sendComment(final boolean isShowToast) {
        // Comments always target content.contentId, the wrapper's own id. Forwards use contentId
        // instead, which for a forwarded post is the inner message's id.
        SocialWorker.comment(SocialCommentType.COMMENT, content.contentId, commentText, new TiCallback() {
            @Override
            public void process(Object object) {
                TiSocialContentComment result = (TiSocialContentComment) object;
                handleComment(result);
            }

            public void handleComment(final TiSocialContentComment c) {
                // On success the shared post object gains the new comment and its first count goes
                // up by one. A local SOCIAL_CONTENT_UPDATE broadcast then carries the post's
                // social type and id.
                if (c != null) {
                    content.comments.add(c);
                    content.commentCounts[0]++;
                    TiMessage msg = new TiMessage((byte) 4);
                    msg.addHeader(TiHeaderType.Type, content.socialType);
                    msg.addHeader(TiHeaderType.Key, content.contentId);
                    TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                }
                // Toast and finish run through runOnUiThread. With isShowToast false nothing
                // happens here, which leaves isSubmitting to the other request.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowToast) {
                            if (c != null) {

                                Toast.makeText(SocialPostCommentActivity.this, "评论成功!", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(SocialPostCommentActivity.this, "评论失败,请稍后重试!", Toast.LENGTH_SHORT).show();
                            }
                            isSubmitting = false;
                        }
                    }
                });
            }
        });
    }

    private void forwardContent(final boolean isShowToast) {
        SocialWorker.comment(SocialCommentType.FORWARD, contentId, commentText, new TiCallback() {
            @Override
            public void process(Object object) {
                TiSocialContentComment result = (TiSocialContentComment) object;
                handleComment(result);
            }

            public void handleComment(final TiSocialContentComment c) {
                if (c != null) {
                    // The returned record's commentId is used as the id of the new forwarded post,
                    // which is then fetched.
                    SocialWorker.getContent(c.commentId, new TiCallback() {
                        @Override
                        public void process(Object object) {
                            TiSocialContent result = (TiSocialContent) object;
                            handleContent(result);
                        }

                        // The parameter shadows the content field, so the post being forwarded is
                        // reached through SocialPostCommentActivity.this.
                        public void handleContent(TiSocialContent content) {
                            if (content != null) {
                                // The fetched post takes the social type of the post being
                                // forwarded and is stored as the application's lastContent.
                                content.socialType = SocialPostCommentActivity.this.content.socialType;
                                HuiyouApplication.getInstance().lastContent = content;
                            }
                            // This broadcast goes out whether or not the fetch returned a post.
                            TiMessage msg = new TiMessage((byte) 3);
                            msg.addHeader(TiHeaderType.Type, SocialPostCommentActivity.this.content.socialType);
                            msg.addHeader((byte) 9, SocialPostCommentActivity.this.content.contentId);
                            TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                        }
                    });

                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowToast) {

                            if (c != null) {

                                Toast.makeText(SocialPostCommentActivity.this, "转发成功!", Toast.LENGTH_SHORT).show();
                                // finish runs only on success. After a failure the user stays on
                                // the screen with the text kept, and isSubmitting is cleared so
                                // they can send again.
                                finish();
                            } else {
                                Toast.makeText(SocialPostCommentActivity.this, "转发失败,请稍后重试!", Toast.LENGTH_SHORT).show();
                            }
                            isSubmitting = false;
                        }
                    }
                });
            }
        });
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling sync can change whether text is required.
        updateSendEnabled();
    }

    private void updateSendEnabled() {
        // Example: in forward mode with sync unchecked, send is enabled even with empty text. With
        // sync checked, or in comment mode, the text must not be blank after trim, so "  "
        // disables send.
        if (isForward && !syncCheckBox.isChecked()) {
            toolbar.setRightEnabled(true);
        } else {
            toolbar.setRightEnabled(!commentText.trim().equals(""));
        }
    }

    /**
     * For a transmit this shows a ShareDialog and starts no activity; otherwise it launches the
     * comment screen. In the launch branch isTransmit is false, so IS_FORWARD is always false
     * here. The post travels in _content, with CONTENT_ID as the fallback.
     */
    public static void goToSocialPostCommentActivity(Context context, TiSocialContent content, boolean isTransmit, boolean disTransmit) {
        if (isTransmit) {
            ShareDialog dialog = new ShareDialog(context, content);
            dialog.show();
        } else {
            Intent i = new Intent(context, SocialPostCommentActivity.class);
            i.putExtra("CONTENT_ID", content.contentId);
            i.putExtra("IS_FORWARD", isTransmit);
            i.putExtra("DISABLE_FORWARD", disTransmit);
            i.putExtra("SOCIAL_TYPE", content.socialType);
            // Set right before startActivity so the new activity's onCreate can claim it.
            _content = content;
            context.startActivity(i);
        }
    }

    class CommentTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Caches the whole text after every change; the send actions read commentText, not the
            // EditText.
            commentText = s.toString();
            updateSendEnabled();
        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    }

}
