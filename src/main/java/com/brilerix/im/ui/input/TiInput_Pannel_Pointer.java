/*
 * Draws a centered row of page dots along the bottom edge, on top of its children, with the dot at
 * the selected index in a different color. Only setSelected triggers a redraw, while setSize just
 * stores the count that the next draw uses.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TiInput_Pannel_Pointer extends LinearLayout {
    private Paint paint = new Paint();

    private int size, selected;

    public TiInput_Pannel_Pointer(Context context) {
        this(context, null);
    }

    public TiInput_Pannel_Pointer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSelected(int selected) {
        this.selected = selected;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawIndicators(canvas);
    }

    private void drawIndicators(Canvas canvas) {

        canvas.save();
        // Shifting by the scroll offset keeps the dots fixed relative to the view's visible area.
        canvas.translate(getScrollX(), getScrollY());
        int size = this.size;
        int select = this.selected;
        float density = this.getContext().getResources().getDisplayMetrics().density;
        // Serves as the spacing unit, not the dot radius. At density 2 it is 20px, so dot centers
        // are 30px apart and each dot's radius is 10 * 0.5 = 5px.
        int radius = (int) (5 * density * 2);
        int space = radius / 2;
        // Centers the dots across the width. With 3 dots and a 300px width at density 2, start_x
        // is (300 - 90) / 2 = 105, and the centers fall at 115, 145 and 175.
        int start_x = (getWidth() - (size * radius * 3 / 2)) / 2;
        int start_y = getHeight() - radius;
        int circleRadius = (int) (space * 0.5f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < size; i++) {
            if (select == i) {
                paint.setColor(0xffa0a0a0);
                canvas.drawCircle(start_x + i * radius * 3 / 2 + radius / 2,
                        start_y, circleRadius, paint);
            } else {
                paint.setColor(0xffdddddd);
                canvas.drawCircle(start_x + i * radius * 3 / 2 + radius / 2,
                        start_y, circleRadius, paint);
            }
        }
        canvas.restore();
    }
}
