/*
 * Animates a voice message's icon while it plays. play(true) restarts at the first of the five
 * pictures and posts nextFrame, which steps one picture every 300 ms and posts itself again while
 * playing is true. play(false) stops the chain and shows the last picture. The view's detach and
 * attach stop and resume the chain, so no frames are posted for a view off screen.
 */
package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

/**
 * 聊天消息中的语音Item。While playing, the icon steps through the five voice pictures.
 */
public class Item_Chat_Message_Voice extends RelativeLayout {
    /**
     * Played in this order while the message plays; the last picture is also the idle icon.
     */
    private static final int[] VOICE_ICONS = new int[]{R.drawable.pic_voice_0, R.drawable.pic_voice_1,
            R.drawable.pic_voice_2, R.drawable.pic_voice_3, R.drawable.pic_voice_4};
    /**
     * Delay between two pictures, in milliseconds.
     */
    private static final int FRAME_DELAY = 300;

    private ImageView voiceImage;
    private TextView lengthText;
    private boolean playing;
    /**
     * Index into VOICE_ICONS of the picture shown now.
     */
    private int frame;

    public Item_Chat_Message_Voice(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFindView();
    }

    public Item_Chat_Message_Voice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFindView();
    }

    private void initFindView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_chat_message_voice, this, true);
        voiceImage = (ImageView) findViewById(R.id.chat_message_voice_image);
        lengthText = (TextView) findViewById(R.id.chat_message_voice_length);
        // Before any play, the row shows the idle (last) picture.
        voiceImage.setImageResource(VOICE_ICONS[VOICE_ICONS.length - 1]);
    }

    private Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                // Wraps around the five pictures: 0, 1, 2, 3, 4, then back to 0.
                frame = (frame + 1) % VOICE_ICONS.length;
                voiceImage.setImageResource(VOICE_ICONS[frame]);
                // Re-posts itself, so the chain lasts until playing turns false or the callback is
                // removed.
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    /**
     * Starts or stops the playing animation; stopping shows the full icon again.
     */
    public void play(boolean play) {
        // A repeated call changes nothing, so a second chain is never posted.
        if (play == playing) {
            return;
        }
        playing = play;
        // Clears any pending frame first, so only one chain is ever queued.
        removeCallbacks(nextFrame);
        if (play) {
            frame = 0;
            voiceImage.setImageResource(VOICE_ICONS[frame]);
            postDelayed(nextFrame, FRAME_DELAY);
        } else {
            voiceImage.setImageResource(VOICE_ICONS[VOICE_ICONS.length - 1]);
        }
    }

    public void setVoiceLength(int seconds) {
        lengthText.setText(seconds + "\"");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain while the view is off screen; playing keeps its value.
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A row that is still playing when it comes back on screen resumes from its current frame.
        if (playing) {
            postDelayed(nextFrame, FRAME_DELAY);
        }
    }
}
