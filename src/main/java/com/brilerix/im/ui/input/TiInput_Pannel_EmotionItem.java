/*
 * A single emoticon cell that wraps an inflated ImageView. When that image is clicked, it passes
 * the cell's id to the callback if one is set. The grid assigns each cell an emoticon index, or -1
 * for the delete key.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.alvolia.meetyou.R;

public class TiInput_Pannel_EmotionItem extends LinearLayout {
    public interface OnClickCallback {
        void onClick(int id);
    }

    private OnClickCallback callback;
    private ImageView image;
    /**
     * Stays 0 until setItemId is called. It is read at click time, so a change made after the
     * listener is attached still takes effect.
     */
    public int _id;

    public TiInput_Pannel_EmotionItem(Context context) {
        this(context, null);
    }

    public TiInput_Pannel_EmotionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.input_pannel_emoticon, this).findViewById(R.id.input_pannel_emoticon);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null) callback.onClick(_id);
            }
        });
    }

    public void setImage(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void setOnClick(OnClickCallback callback) {
        this.callback = callback;
    }

    public void setItemId(int id) {
    	this._id = id;
    }
}
