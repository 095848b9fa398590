/*
 * Tells a pull-to-refresh container when the list sits at its very top, using the first visible
 * item's position and offset; upward pulls are never allowed.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 可以配合下拉刷新控件使用的RecyclerView控件。
 */
public class PullableRecyclerView extends RecyclerView implements Pullable {

    /**
     * Fetched on the first check; the cast needs a LinearLayoutManager or a subclass to be set.
     */
    private LinearLayoutManager _layoutManager;


    public PullableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PullableRecyclerView(Context context) {
        super(context);
    }

    @Override
    public boolean canPullUp() {
        // 未实现，始终不能上拉。
        return false;
    }

    @Override
    public boolean canPullDown() {
        if(_layoutManager == null) {
            _layoutManager = (LinearLayoutManager)getLayoutManager();
        }

        // An empty list counts as being at the top, so pulling down is allowed.
        if(_layoutManager.getItemCount() == 0) {
            return true;
        }

        return _layoutManager.findFirstVisibleItemPosition() == 0
                && getChildAt(0).getTop() >= 0;
    }
}
