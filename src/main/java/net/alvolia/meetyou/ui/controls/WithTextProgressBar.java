/*
 * Draws a rounded bar whose filled width follows progress out of max, with optional text centered
 * on top, and reports each finger release to a listener. The setters only store values, and of
 * them only setText and setProgress ask for a redraw. onDraw builds a fresh paint from the stored
 * fields on every pass.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Custom progress bar with centered text.
 */
public class WithTextProgressBar extends View {
    private Paint paint;
    private Paint.FontMetrics fontMetrics;
    private int progress = 0;
    /**
     * These are plain color values, not resource ids. Both default to 0, which is fully
     * transparent, so neither the track nor the fill shows until it is set.
     */
    private int backgroundColor = 0;
    private int foreground = 0;
    private int textColor = Color.WHITE;
    private float textSize = 10;
    private int max = 100;
    /**
     * Corner radius in pixels; onDraw also compares progress against it.
     */
    private int cornerRadius = 10;
    private String text;

    public OnProgressButtonClickListener progressButtonClickListener;

    public WithTextProgressBar(Context context) {
        super(context);
    }

    public WithTextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WithTextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    private void init(Context context, AttributeSet attrs) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);

        //draw background
        RectF backgroundRectF = new RectF(0, 0, getWidth(), getHeight());
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(backgroundRectF, cornerRadius, cornerRadius, paint);

        //draw progress
        paint.setColor(foreground);
        // For example, progress 30 with max 100 and width 200 gives a ratio of 0.3 and a 60 pixel
        // fill.
        float ratio = (float) progress / (float) max;
        float progressWidth = getWidth() * ratio;

        // For small progress values the fill is inset vertically by cornerRadius minus progress
        // and rounded by progress, so it grows in from a thin sliver. With radius 10, progress 4,
        // max 100, width 200 and height 40, the rectangle is (0, 6, 8, 34) with radius 4.
        if (progress <= cornerRadius) {
            RectF foreground = new RectF(0, cornerRadius - progress, progressWidth, getHeight() - cornerRadius + progress);
            canvas.drawRoundRect(foreground, progress, progress, paint);
        } else {
            RectF foreground = new RectF(0, 0, progressWidth, getHeight());
            canvas.drawRoundRect(foreground, cornerRadius, cornerRadius, paint);
        }

        //draw full progress over the whole background
        if (progress == max) {
            canvas.drawRoundRect(backgroundRectF, cornerRadius, cornerRadius, paint);
        }

        // Null and empty text both skip the text pass.
        if (!"".equals(text) && text != null) {
            //draw button content text
            paint.setTextSize(textSize);
            fontMetrics = paint.getFontMetrics();
            paint.setColor(textColor);
            // Centers the text's ascent-to-descent box on half the height; getHeight() / 2 is
            // integer division. With height 40, ascent -8 and descent 2, this gives 20 - 2 + 5 =
            // 23.
            float textCenterVerticalBaselineY = getHeight() / 2 - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2; //baseline
            canvas.drawText(text, (getMeasuredWidth() - paint.measureText(text)) / 2, textCenterVerticalBaselineY, paint);
        }
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setText(String text) {
        this.text = text;
        postInvalidate();
    }

    public void setForeground(int color) {
        // Stored only; the change shows on the next redraw.
        this.foreground = color;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overridden to store the color for onDraw instead of setting the View background.
        this.backgroundColor = color;
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setProgress(int progress) {
        // Values above max are ignored and the bar keeps its old value. Lowering max with setMax
        // does not clamp the current progress.
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Fires on every ACTION_UP, including a release outside the view. Nothing happens
                // while no listener is set.
                if (progressButtonClickListener != null) {
                    progressButtonClickListener.onClickListener();
                }
                break;
            default:
                break;
        }

        // Returning true claims the whole gesture, which is what lets ACTION_UP reach this view.
        return true;
    }

    public void setProgressButtonClickListener(OnProgressButtonClickListener progressButtonClickListener) {
        this.progressButtonClickListener = progressButtonClickListener;
    }

    public interface OnProgressButtonClickListener {
        public void onClickListener();
    }
}
