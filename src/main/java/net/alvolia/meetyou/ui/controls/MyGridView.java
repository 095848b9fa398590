/*
 * Grid view that can measure its full height inside a scrolling parent and reports taps that land
 * between items to an optional listener.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MyGridView extends GridView {

    private OnTouchInvalidPositionListener touchInvalidListener;

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        this.touchInvalidListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the height is wrap_content, measuring AT_MOST with a very large size makes the grid
        // lay out every row instead of a scrolling window. Shifting right by two keeps the size
        // clear of the two high bits that MeasureSpec uses for the mode.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a listener, touch handling is the normal GridView behaviour.
        if(touchInvalidListener!=null){
            // A disabled grid consumes the touch only if it is clickable or long-clickable.
            if(!isEnabled())
                return isClickable()||isLongClickable();
            else
                if(ev.getActionMasked()==1
                        &&pointToPosition((int)ev.getX(),(int)ev.getY())==-1)
                    return touchInvalidListener.onTouchInvalidPosition();
        }
        return super.onTouchEvent(ev);
    }

    public interface OnTouchInvalidPositionListener
    {
        boolean onTouchInvalidPosition();
    }

}
