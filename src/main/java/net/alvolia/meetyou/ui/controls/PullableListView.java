package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可以配合下拉刷新控件使用的ListView控件。
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PullableListView(Context context) {
        super(context);
    }

    @Override
    public boolean canPullUp() {
        // 未实现，始终不能上拉。
        return false;
    }

    @Override
    public boolean canPullDown() {
        // An empty list always allows pulling down.
        if (getCount() == 0) {
            return true;
        }

        // Pulling is allowed only when row 0 is visible and its top edge has not scrolled above
        // the view.
        return getFirstVisiblePosition() == 0
                && getChildAt(0) != null && getChildAt(0).getTop() >= 0;
    }
}
