/*
 * Draws a vertical strip of 28 index letters and maps touches to them. onDraw splits the padded
 * height into equal slots and highlights the chosen one. onTouchEvent turns the finger's y into a
 * slot index, clamped to the strip, and calls the listener only when the slot changes. Lifting or
 * cancelling clears the highlight without a call.
 */
package com.brilerix.im.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条：从上到下画出 '*'、A-Z 和 '#'，按下或滑过时报告手指所在的字母。
 * '*' is the top entry; the lists key their first row under it.
 */
public class TiLetterListView extends View {

    /**
     * 28 entries, top to bottom; their index is the slot number.
     */
    private static final char[] LETTERS = {'*', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
            'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '#'};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * Highlighted slot, or -1 when no finger is down.
     */
    private int choose = -1;
    private Paint paint = new Paint();

    public TiLetterListView(Context context) {
        super(context);
    }

    public TiLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiLetterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();
        // Before layout, or with padding that fills the view, nothing is drawn.
        if (height <= 0) {
            return;
        }
        // Example: 560 px of usable height gives 20 px per letter.
        float singleHeight = (float) height / LETTERS.length;
        paint.setAntiAlias(true);
        // Text fills 80% of a slot but never more than 12 sp, so a tall strip keeps small letters.
        paint.setTextSize(Math.min(singleHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            String text = String.valueOf(LETTERS[i]);
            float x = width / 2f - paint.measureText(text) / 2f;
            // Centres the glyph vertically in its slot, since ascent is negative.
            float y = getPaddingTop() + singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: paddingTop 10, height 560, y 290 gives (280 / 560) * 28 = 14, which is 'N'.
        int index = height <= 0 ? -1 : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        // A finger above or below the strip still selects '*' or '#'. With no usable height, -1 is
        // clamped to '*'.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Reported once per letter change, not for every move inside the same letter.
                if (index != choose) {
                    choose = index;
                    invalidate();
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                }
                // Consumes the gesture so later moves keep coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the highlight; the listener is not told.
                choose = -1;
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, go to View's default handling.
        return super.onTouchEvent(event);
    }

    public interface OnTouchingLetterChangedListener {
        /**
         * Receives the letter now under the finger.
         */
        void onTouchingLetterChanged(char s);
    }
}
