/*
 * Comment and reply input bar for social posts that wraps a TiInput_Bar and records which post,
 * comment and user a new message targets. showTiSocial_InputBar stores the target and opens the
 * input; sending passes the text to SocialWorker, and on a non-null result it broadcasts a
 * SOCIAL_CONTENT_UPDATE message locally, then closes the bar. Closing saves the unsent text into
 * DraftCache, keyed by comment or by post. init attaches the keyboard workaround and the
 * hide-on-input-closed callback, setLayoutChanged enables root-height change notifications, and
 * dispose releases the workaround. Visibility is kept in a static flag that all instances share.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.ui.input.TiInput_Bar;
import com.brilerix.im.util.DraftCache;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.SocialCommentType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.utils.AndroidBug5497Workaround;

public class TiSocial_InputBar extends RelativeLayout {
    private TextView commentHint;
    private TiInput_Bar inputBar;
    private TextView nameText;

    /**
     * Static, so it reflects whichever instance last showed or hid; sendHideInput and
     * getIsVisibility both read this shared value.
     */
    private static boolean isShowing;
    private AndroidBug5497Workaround keyboardWorkaround;

    private View rootView;//这个布局的根布局
    private SocialInputBarChange changeListener;

    /**
     * Reset to 0 while the bar is hidden, so the first layout pass after showing reports a change
     * unless the root height is itself 0.
     */
    private int lastHeight;//根布局上次记录的高度

    private TiUserInfo replyUser;//回复的用户，评论时为null
    /**
     * The value -1 selects the plain comment call in sendComment, and any other value selects the
     * reply call that passes this id.
     */
    private long replyId;//回复的用户id，评论时为-1
    /**
     * When this is zero, hiding stores the draft under contentId; any other value stores it under
     * this comment id.
     */
    private long commentId;
    private  long contentId;
    private int socialType;
    /**
     * Set from the y argument of showTiSocial_InputBar; nothing in this class reads it.
     */
    public int targetY;
    public TiSocial_InputBar(Context context) {
        super(context);
        initFindView();
    }

    public TiSocial_InputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFindView();
    }

    public TiSocial_InputBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFindView();
    }

    private void initFindView() {
        LayoutInflater.from(getContext()).inflate(R.layout.tisocial_inputbar, this, true);

        commentHint = (TextView) findViewById(R.id.social_inputbar_comment);
        nameText = (TextView) findViewById(R.id.social_inputbar_name);
        inputBar = (TiInput_Bar) findViewById(R.id.social_inputbar_edit);

        setupSendEvent();
    }

    /**
     * 显示此输入框
     */
    public void showTiSocial_InputBar(TiUserInfo u, int y,long contentId,long commentId,int socialType) {

        replyUser = u;
        // A null user makes this a plain comment: the hint text changes and the name label is
        // hidden.
        replyId = u == null ? -1 : u.userId;
        this.contentId = contentId;
        this.commentId = commentId;
        this.socialType = socialType;
        targetY= y;
        if (replyUser == null) {
            commentHint.setText("评论:");
            nameText.setVisibility(GONE);
        } else {
            nameText.setVisibility(VISIBLE);
            commentHint.setText("回复:");
            nameText.setText(replyUser.getNickName());
        }

        setVisibility(VISIBLE);

        inputBar.requestFocus();
        inputBar.showInput();
        // The flag is set only after the bar is visible; hideTiSocial_InputBar does nothing while
        // it is false.
        isShowing = true;
    }
    public boolean getIsVisibility(){
        return this.isShowing;
    }
    public  TiInput_Bar getContentEdit(){
        return inputBar;
    }
    /**
     * 隐藏此输入框
     */
    public void hideTiSocial_InputBar() {

        // Runs only while the flag is set, so when both the send handler and the input-hidden
        // callback call this, the draft is saved once.
        if (inputBar != null &&isShowing ) {
            if(commentId==0)
                DraftCache.instance.contentCache.put(contentId,inputBar.getEditorText());
            else
                DraftCache.instance.commentCache.put(commentId,inputBar.getEditorText());
            inputBar.hideAllInput();
            // The editor is cleared after the draft is saved, so the draft keeps the text and the
            // editor starts empty the next time it opens.
            inputBar.setText("");
            setVisibility(GONE);
            isShowing = false;
        }
    }

    /**
     * 布局发生改变
     */
    public interface SocialInputBarChange {
        void change();
    }

    private void getLocations() {
    }

    /**
     * 注册根布局监听
     */
    private void registerLayoutListener() {
        // Each call registers a new listener, and rootView and changeListener must already be set,
        // which setLayoutChanged does before calling this.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getVisibility() == VISIBLE) {
                    // Notifies only when the root height differs from the last recorded value;
                    // e.g. the keyboard shrinking the root from 1800 to 1100 pixels gives one
                    // callback, and later passes at 1100 give none.
                    if (lastHeight != rootView.getHeight()) {
                        synchronized (TiSocial_InputBar.this) {
                            changeListener.change();
                            lastHeight = rootView.getHeight();
                        }
                    }
                } else {
                    lastHeight = 0;
                }
            }
        });
    }

    public void setLayoutChanged(View rootView, SocialInputBarChange change) {
        this.rootView = rootView;
        changeListener = change;

        registerLayoutListener();
    }

    public void init() {
        // The null check makes repeated init calls configure the bar only once; dispose clears the
        // field, so a later init sets it up again.
        if (keyboardWorkaround == null) {
            keyboardWorkaround = new AndroidBug5497Workaround(inputBar);
            inputBar.setShowSendButton(true);
            inputBar.setCompactMode(true);
            inputBar.setOnInputSourceHidden(new TiCallback<Boolean>() {
                @Override
                public void process(Boolean aBoolean) {
                    // The hide is posted to this view's message queue instead of running inside
                    // the callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            hideTiSocial_InputBar();
                        }
                    });
                }
            });
        }
    }

    private void setupSendEvent() {
        inputBar.setSendEvent(new TiInput_Bar.OnSendEvent() {
            @Override
            public void send(Editable messageText) {

                // The editor is cleared before hiding, so after a successful send the saved draft
                // is empty and replaces any older draft.
                sendComment(messageText.toString());
                inputBar.setEditorText("");

                hideTiSocial_InputBar();
            }
        });
    }


    /**
     * Sends the local MAIN_SOCIAL_INPUTBAR broadcast instead of hiding directly, and only while
     * the shared flag is set.
     */
    public static void sendHideInput() {
        if (isShowing)
            TiBroadcast.sendLocalBroadcast(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, null);
    }

    public void dispose() {
        if (keyboardWorkaround != null) {
            keyboardWorkaround.dispose();
            keyboardWorkaround = null;
        }
    }

    private void sendComment(String comment) {
        // The fields are copied into finals so the async callback builds its message for the post
        // targeted at send time, even if the bar has been reopened for another post before the
        // result arrives.
        final long contentId = this.contentId;
        final int socialType = this.socialType;
        if (replyId != -1) {
            SocialWorker.comment(SocialCommentType.COMMENT, contentId, replyId, comment, new TiCallback<TiSocialContentComment>() {
                @Override
                public void process(TiSocialContentComment c) {
                    // A null result sends no broadcast, so listeners hear only about comments that
                    // SocialWorker returned.
                    if (c != null) {
                        TiMessage msg = new TiMessage((byte) 8);
                        msg.addHeader(TiHeaderType.Type, socialType);
                        msg.addHeader(TiHeaderType.Key, contentId);
                        msg.addHeader((byte) 3, c.commentId);
                        msg.addHeader(TiHeaderType.From, c.fromId);
                        msg.addHeader(TiHeaderType.Description, c.comment);
                        msg.addHeader(TiHeaderType.Time, c.dateTime);
                        msg.addHeader(TiHeaderType.To, c.replyId);
                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                    }
                }
            });

        } else {
            SocialWorker.comment(SocialCommentType.COMMENT, contentId, comment, new TiCallback<TiSocialContentComment>() {
                @Override
                public void process(TiSocialContentComment c) {
                    if (c != null) {
                        TiMessage msg = new TiMessage((byte) 8);
                        msg.addHeader(TiHeaderType.Type, socialType);
                        msg.addHeader(TiHeaderType.Key, contentId);
                        msg.addHeader((byte) 3, c.commentId);
                        msg.addHeader(TiHeaderType.From, c.fromId);
                        msg.addHeader(TiHeaderType.Description, c.comment);
                        msg.addHeader(TiHeaderType.Time, c.dateTime);
                        msg.addHeader(TiHeaderType.To, c.replyId);
                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                    }
                }
            });
        }
    }

    /**
     * Consumes every touch, so taps on the bar never fall through to views underneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
