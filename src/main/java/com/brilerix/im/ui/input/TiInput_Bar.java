/*
 * The chat input bar: a text editor, a send button, a voice toggle, and two bottom panels for
 * emotions and attachments that share one surface container. Click handlers switch among four
 * states: soft keyboard, emotion panel, attachment panel and voice mode. Opening one state closes
 * the others, and the shared flags record which one is active. A text watcher converts emoji in
 * typed text and, when an "@" is typed, asks a listener to pick a user. The chosen user is later
 * put back as an image span through setText. Sending goes through OnSendEvent, triggered either by
 * the send button or by the Enter key, depending on showSendButton.
 */
package com.brilerix.im.ui.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.AndroidBug5497Workaround;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class TiInput_Bar extends LinearLayout {
    protected static final String TAG = TiInput_Bar.class.getName();
    private View barView;
    private ImageView voiceButton; // 语音
    private ImageView attachmentButton; // 输入附件类型菜单
    private ImageView emotionButton; // 表情
    private Button sendButton; //发送消息的按钮
    /**
     * Shown only in compact mode, where it takes the place of the hidden voice and attachment
     * buttons.
     */
    private final Button fakeSendButton;
    private View surface;
    private TiInput_Panel panel; //这是表情画板
    private TiInput_Attachment attachmentPanel; //这是附件画板（图片，视频，相机，名片，红包按钮）
    private EditText editor;
    private Button voiceBarButton;
    private OnSendEvent sendEvent;
    private TiInput_Pannel_EmotionItem.OnClickCallback emotionCallback;
    private Context context;
    TiCallback<Boolean> onInputSourceHidden;

    /**
     * These flags record which input source is open. getSurfacePopup and getInputPopup report them
     * to callers.
     */
    private boolean emotionShowing = false;
    private boolean moreShowing = false;
    private boolean inputShowing = false;
    private boolean voiceMode = false;
    /**
     * Stays null until a panel is first opened, and is then set from the root view's shape at that
     * moment.
     */
    private Boolean landscape;
    private boolean showSendButton;
    private boolean popEnabled = true;

    public TiInput_Bar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        barView = LayoutInflater.from(context).inflate(R.layout.input_main_bar, this);
        voiceButton = (ImageView) barView.findViewById(R.id.inputbar_voice_message_button);
        attachmentButton = (ImageView) barView.findViewById(R.id.inputbar_attachment_button);
        emotionButton = (ImageView) barView.findViewById(R.id.inputbar_emotion_button);
        sendButton = (Button) barView.findViewById(R.id.inputbar_send_button);
        fakeSendButton = (Button) barView.findViewById(R.id.inputbar_send_button_fake);
        surface = barView.findViewById(R.id.inputbar_pannel_surface);
        panel = (TiInput_Panel) barView.findViewById(R.id.inputbar_emotionpannel);
        attachmentPanel = (TiInput_Attachment) barView.findViewById(R.id.inputbar_attachmentpannel);
        editor = (EditText) barView.findViewById(R.id.inputbar_message_editor);
        voiceBarButton = (Button) barView.findViewById(R.id.inputbar_voice_bar_button);
        bindListeners();
    }

    /**
     * Compact mode hides the voice and attachment entries and shows the fake send button; the
     * other mode reverses all three.
     */
    public void setCompactMode(boolean compact) {
        if (compact) {
            voiceButton.setVisibility(GONE);
            attachmentButton.setVisibility(GONE);
            fakeSendButton.setVisibility(VISIBLE);
        } else {
            voiceButton.setVisibility(VISIBLE);
            attachmentButton.setVisibility(VISIBLE);
            fakeSendButton.setVisibility(GONE);
        }
    }

    public void setOnInputSourceHidden(TiCallback<Boolean> onInputSourceHidden) {
        this.onInputSourceHidden = onInputSourceHidden;
    }

    /**
     * Tells the registered callback, if there is one, that the input source was hidden, always
     * passing true.
     */
    public void inputSourceHidden() {
        if (onInputSourceHidden != null) onInputSourceHidden.process(true);
    }

    public void setPopEnable(boolean p) {
        // 是否可以调出输入法
        this.popEnabled = p;
    }

    /**
     * Exactly one send button is active at a time. If the bar's button is used, the emotion
     * panel's own send button is switched off, and the reverse.
     */
    public void setShowSendButton(boolean showSendButton) {
        this.showSendButton = showSendButton;
        panel.setShowSendButton(!showSendButton);
    }

    public void setOnAtChar(TiInput_OnTextAt onTextAt) {
        this.textAtListener = onTextAt;
    }

    /**
     * Called when an "@" is typed. insertPoint is the offset of the "@" and insertCount is the
     * length of the inserted text, which is 1.
     */
    public interface TiInput_OnTextAt {
        /**
         * insertpoint 是插入点
         * @param insertPoint
         */
        void selectUser(int insertPoint, int insertCount);
    }

    private TiInput_OnTextAt textAtListener; //@user的事件监听

    private void bindListeners() {

        // Sends only when a listener is set, the text is not empty, and the bar is in send-button
        // mode.
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (sendEvent != null && editor.getText().length() > 0 && showSendButton) {
                    sendEvent.send(editor.getText());
                }
            }
        });

        // In the other mode, pressing Enter sends instead. The key is consumed only when it
        // actually sends, so otherwise it falls through to normal editing.
        editor.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && sendEvent != null && editor.getText().length() > 0
                        && !showSendButton) {
                    sendEvent.send(editor.getText());
                    return true;
                }
                return false;
            }
        });

        // Zero or more is treated as an emotion to insert at the cursor. A negative id acts as a
        // backspace, fed to the editor as a delete key press.
        emotionCallback = new TiInput_Pannel_EmotionItem.OnClickCallback() {

            @Override
            public void onClick(int resId) {
                if (resId >= 0) {
                    insertEmotion(TiInput_Panel_Grid.getSpan(context, resId));
                } else {
                    KeyEvent newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    editor.onKeyDown(KeyEvent.KEYCODE_DEL, newEvent);
                }
            }
        };
        panel.setCallback(emotionCallback);
        panel.setSendButtonClick(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendEvent.send(editor.getText());
            }
        });
        editor.addTextChangedListener(textWatcher);
        // The emotion button toggles. Opening it picks the orientation, shows the emotion panel on
        // the shared surface, hides the attachment panel, resets the attachment button icon and
        // hides the keyboard. Closing it brings the keyboard back in portrait, or just hides the
        // surface in landscape.
        emotionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emotionShowing == false) {

                    // The orientation is worked out from the root view's shape: wider than tall
                    // counts as landscape.
                    if (getRootView().getWidth() > getRootView().getHeight()) {
                        landscape = true;
                    } else {
                        landscape = false;
                    }
                    panel.init(landscape);
                    emotionShowing = true;
                    panel.setVisibility(VISIBLE);
                    attachmentPanel.setVisibility(GONE);
                    surface.setVisibility(VISIBLE);
                    emotionButton.setImageResource(R.drawable.inputbar_emotion_press);

                    if (moreShowing == true) {
                        moreShowing = false;
                        attachmentButton.setImageResource(R.drawable.selector_inputbar_more);
                    }
                    inputShowing = true;
                    hideInput();
                } else { // emotionShowing == true
                    // landscape can be unboxed safely here, because emotionShowing only becomes
                    // true in the branch above, which always sets it.
                    if (landscape == false) {
                        showInput();
                    } else {
                        hideSurface();
                    }
                    emotionShowing = false;
                }
            }
        });
        attachmentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the emotion toggle for the attachment panel. It also leaves voice mode,
                // so the editor is visible again.
                if (moreShowing == false) {
                    if (getRootView().getWidth() > getRootView().getHeight()) {
                        landscape = true;
                    } else {
                        landscape = false;
                    }
                    attachmentPanel.init(landscape);
                    moreShowing = true;
                    exitVoiceMode();
                    panel.setVisibility(GONE);
                    attachmentPanel.setVisibility(VISIBLE);
                    surface.setVisibility(VISIBLE);
                    attachmentButton.setImageResource(R.drawable.inputbar_more_pressed);
                    if (emotionShowing == true) {
                        emotionShowing = false;
                        emotionButton.setImageResource(R.drawable.selector_inputbar_emotion);
                    }
                    inputShowing = true;
                    hideInput();
                } else { // moreShowing == true
                    moreShowing = false;
                    if (landscape == false) {
                        showInput();
                    } else {
                        hideSurface();
                    }
                }

            }

        });

        voiceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (voiceMode) {
                    exitVoiceMode();
                } else {
                    enterVoiceMode();
                }
            }

        });
    }

    /**
     * Replaces the editor, emotion button and send button with the hold-to-talk button. Any open
     * keyboard or panel is closed first.
     */
    private void enterVoiceMode() {
        voiceMode = true;
        voiceButton.setImageResource(R.drawable.selector_inputbar_keyboard);
        hideAllInput();
        emotionButton.setVisibility(GONE);
        voiceBarButton.setVisibility(VISIBLE);
        editor.setVisibility(GONE);
        sendButton.setVisibility(GONE);
    }

    private void exitVoiceMode() {
        voiceMode = false;
        voiceButton.setImageResource(R.drawable.selector_inputbar_voice);
        voiceBarButton.setVisibility(GONE);
        emotionButton.setVisibility(VISIBLE);
        editor.setVisibility(VISIBLE);
        // The send button comes back only if text is waiting and the bar is in send-button mode.
        if (editor.getText().length() > 0 && showSendButton) {
            sendButton.setVisibility(VISIBLE);
        }
    }

    /**
     * For each edit, the inserted substring is start to start+count. A lone "@" opens user
     * selection only at the start of the text or after a character that is not a letter or digit.
     * For example, "a@" does nothing, while " @" or "@" at offset 0 calls selectUser(offset, 1).
     * Any other edit goes to emoji conversion instead.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int start, int before, int count) {

            String abc = arg0.subSequence(start, start + count).toString();

            if (textAtListener != null && abc.equals("@")) {
                if ((start > 0)) {
                    if (!arg0.subSequence(start - 1, start).toString().matches("[a-zA-Z0-9]")) {
                        textAtListener.selectUser(start, count);
                    }
                } else {
                    textAtListener.selectUser(start, count);
                }
            } else {
                // 说明没有@ 插入情况
                editor.removeTextChangedListener(textWatcher);

                // The watcher is detached first so that spans added while scanning the changed
                // range do not trigger this callback again. The cast relies on the editor's text
                // being a SpannableStringBuilder.
                TiEmojiHelper.findEmoji((SpannableStringBuilder) editor.getText(), start, count, context, 24);

                editor.addTextChangedListener(textWatcher);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // Shows the send button, and enables the panel's send button, only while the editor
            // holds text.
            boolean enb = editor.getText().length() > 0;
            sendButton.setVisibility(showSendButton & enb ?  VISIBLE : GONE);
            panel.setSendButtonEnable(enb);
        }
    };

    /**
     * Inserts at the cursor, or at the end when there is no selection, because getSelectionStart
     * returns a negative value then. The watcher is detached so the inserted span is not scanned
     * again or taken for an "@". The text is now non-empty, so both send buttons are turned on
     * right away.
     */
    public void insertEmotion(CharSequence emotion) {
        synchronized (editor) {
            editor.removeTextChangedListener(textWatcher);
            SpannableStringBuilder ori = (SpannableStringBuilder) editor.getText();
            int index = editor.getSelectionStart() < 0 ? editor.getText().length() : editor.getSelectionStart();
            ori.insert(index, emotion);
            sendButton.setVisibility(showSendButton ? VISIBLE: GONE);
            panel.setSendButtonEnable(true);
            editor.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Hides the soft keyboard for this view's window and clears inputShowing.
     */
    public void hideInput() {
        inputShowing = false;
        InputMethodManager imm = getInputMethodManager();
        // 隐藏软件盘
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Does nothing while popping is disabled. Otherwise it closes both panels. In portrait, when
     * AndroidBug5497Workaround reports a positive height, it re-shows the now-empty surface and
     * switches the window to ADJUST_PAN. It then focuses the editor and forces the keyboard open.
     */
    public void showInput() {
        if (popEnabled) {
            inputShowing = true;
            hideSurface();
            if (getRootView().getWidth() <= getRootView().getHeight() && AndroidBug5497Workaround.getHeight() > 0) {
                surface.setVisibility(VISIBLE);
                if (getContext() instanceof Activity) {
                    Activity a = (Activity) getContext();
                    a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }

            editor.requestFocus();
            InputMethodManager imm = getInputMethodManager();
            imm.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
        }
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setEditorOnClickListener(OnClickListener l) {
        editor.setOnClickListener(l);
    }

    public void setSendEvent(OnSendEvent event) {
        this.sendEvent = event;
    }

    public interface OnSendEvent {
        void send(Editable text);
    }

    public String getEditorText() {
        return editor.getText().toString().trim();
    }

    public int getEditorSelection() {
        return editor.getSelectionStart();
    }

    public void setEditorText(String txt) {
        editor.setText(txt);
    }

    /**
     * True while either the emotion or the attachment panel is open.
     */
    public boolean getSurfacePopup() {
        return emotionShowing || moreShowing;
    }

    public void setEditorFocus() {
        editor.requestFocus();
    }

    /**
     * Closes both panels and the surface, resets both button icons, and clears their flags. It
     * does not touch the keyboard.
     */
    public void hideSurface() {
        emotionShowing = false;
        moreShowing = false;
        emotionButton.setImageResource(R.drawable.selector_inputbar_emotion);
        attachmentButton.setImageResource(R.drawable.selector_inputbar_more);
        panel.setVisibility(GONE);
        attachmentPanel.setVisibility(GONE);
        surface.setVisibility(GONE);
    }

    public View getSurface() {
        return surface;
    }

    public boolean getInputPopup() {
        return inputShowing;
    }

    /**
     * Closes whichever source inputShowing marks as open: the keyboard, or otherwise the panels.
     */
    public void hideAllInput() {
        if (inputShowing) {
            hideInput();
        } else {
            hideSurface();
        }
    }

    public void setVoiceEvent(OnTouchListener l) {
        voiceBarButton.setOnTouchListener(l);
    }

    /**
     * Draws the text as a rounded tag. With a density of 2 and a text width of 100, contentSize is
     * 28 and height is 44, so the bitmap is 128 by 44. The rectangle runs from x 7 to 121, and the
     * text starts at x 14 on baseline 36, which is 44 - 8.
     */
    public static Bitmap createBitmap(Context context,String text){
        int contentSize = (int) (14 * Consts.getDensity(context));
        Paint paint = new Paint();
        paint.setTextSize(contentSize);
        int textWidth =  (int)paint.measureText(text);
        int height =  (int) (22 * Consts.getDensity(context));

        Bitmap bitmap = Bitmap.createBitmap(textWidth + contentSize, height, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        Paint rectPaint = new Paint();
        RectF rectF =  new RectF(contentSize / 4, 0, contentSize * 3 / 4 + textWidth , height);
        float roundPx = 2 * Consts.getDensity(context);
        rectPaint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        rectPaint.setColor(ContextCompat.getColor(context,R.color.hint_color));
        canvas.drawRoundRect(rectF, roundPx, roundPx, rectPaint);

        Paint textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(context,R.color.text_username));
        textPaint.setTextSize(contentSize);
        textPaint.setAntiAlias(true);
        canvas.drawText(text, contentSize / 2, height - (height - contentSize) / 2, textPaint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bitmap;
    }

    /**
     * An image span that also carries the id of the mentioned user, so callers can recover it from
     * the editor's spans.
     */
    public class TiImageSpan extends ImageSpan{
        public long userId;
        public TiImageSpan(Context context,Bitmap b) {
            super(context, b);
        }
    }

    public void setText(final TiUserInfo userInfo, final int start, final int count){

        post(new Runnable() {
            @Override
            public void run() {
                editor.removeTextChangedListener(textWatcher);

                SpannableStringBuilder ssb = new SpannableStringBuilder("@");

                ssb.append(userInfo.getNickName());

                TiImageSpan imgSpan = new TiImageSpan(getContext(), createBitmap(getContext(), ssb.toString()));

                ssb.append(" ");
                imgSpan.userId = userInfo.userId;
                // The span covers the trailing space too, so the whole inserted run displays as
                // one tag.
                ssb.setSpan(imgSpan, 0, ssb.length(), 0);

                editor.setText(editor.getText().replace(start, start + count, ssb));
                editor.setSelection(start+ssb.length());
                editor.addTextChangedListener(textWatcher);
            }
        });
    }

    /**
     * Null is ignored. Otherwise it replaces the text and moves the cursor to the end.
     */
    public void setText(String msg){
        if (msg!=null){
            editor.setText(msg);
            editor.setSelection(msg.length());
        }
    }


}
