/*
 * Wraps one scrollable child between an inflated header and footer and positions all three by hand
 * in onLayout, so that dragging past the content's edge uncovers the header or the footer.
 * dispatchTouchEvent turns finger movement into the offsets pullDownY and pullUpY and steps the
 * state machine; releasing in a release state starts a refresh or load and calls the listener. The
 * caller ends that work with refreshFinish or loadmoreFinish, which show a result and then start
 * hideTask, a runnable that reposts itself to slide the offsets back. show() enters the refreshing
 * state from code and defers the header offset until onLayout knows the header height.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

/**
 * 下拉刷新、上拉加载的容器。Its content is the child given in the layout, which should implement
 * Pullable; the header (refresh_head) and footer (load_more) are added here. States: 0 init,
 * 1 release to refresh, 2 refreshing, 3 release to load, 4 loading, 5 done.
 */
public class PullToRefreshLayout extends RelativeLayout {

    /**
     * State codes held in state; changeState updates the header and footer widgets for each one,
     * while DONE keeps whatever text the finish methods have just set.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;

    /**
     * The finish methods compare their argument only with this value, so any other int shows the
     * failure text.
     */
    private static final int SUCCEED = 0;

    private int state = INIT;
    private OnRefreshListener mListener;

    /**
     * lastY holds the Y of the previous event, so each ACTION_MOVE adds only the change since
     * then.
     */
    private float downY, lastY;
    // Header offset (positive) and footer offset (negative) of the content, in pixels.
    private float pullDownY = 0;
    /**
     * pullUpY is zero or negative; onLayout adds the two offsets into one vertical shift.
     */
    private float pullUpY = 0;
    /**
     * Measured header and footer heights, refreshed on every layout and 0 before the first one.
     * They are the thresholds for the release states and the resting offsets while refreshing or
     * loading.
     */
    private float refreshDist = 0;
    private float loadmoreDist = 0;
    // A finger pull reads as half its distance, and less the further it goes.
    private float radio = 2;
    // A second finger suspends pulling until the next ACTION_DOWN.
    private int mEvents;
    /**
     * Set when the user drags during a refresh or load. While it stays true, hideTask skips the
     * resting-height stop and slides the offset all the way to 0, leaving the state as it is.
     */
    private boolean isTouch = false;
    /**
     * Both are reset to true on each ACTION_DOWN. A drag that pushes one offset back past 0 clears
     * that flag, so for the rest of the gesture the movement goes to the other direction or to the
     * content.
     */
    private boolean canPullDown = true;
    private boolean canPullUp = true;
    /**
     * Set by show() before the first layout; onLayout applies refreshDist once it is known.
     */
    private boolean showPending = false;
    /**
     * True while a hideTask chain is scheduled, so hide() never starts a second, parallel chain.
     */
    private boolean hiding = false;

    private View refreshView;
    private View pullView;
    private View refreshingView;
    private TextView refreshStateTextView;

    private View loadmoreView;
    private View pullUpView;
    private View loadingView;
    private TextView loadStateTextView;

    private View pullableView;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onFinishInflate() {
        // Children declared in XML exist only from here on, so the content lookup and the header
        // and footer inflation have to happen now.
        super.onFinishInflate();
        // The content is the first child that can tell whether it may be pulled.
        for (int i = 0; i < getChildCount() && pullableView == null; i++) {
            if (getChildAt(i) instanceof Pullable) {
                pullableView = getChildAt(i);
            }
        }
        // A child that is not Pullable can still pull down through canScrollVertically, but it can
        // never pull up.
        if (pullableView == null && getChildCount() > 0) {
            pullableView = getChildAt(0);
        }

        refreshView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_head, this, false);
        pullView = refreshView.findViewById(R.id.pull_icon);
        refreshingView = refreshView.findViewById(R.id.refreshing_icon);
        refreshStateTextView = (TextView) refreshView.findViewById(R.id.state_tv);
        // The header goes in at index 0 and the footer is appended last; where either appears on
        // screen is set only by onLayout.
        addView(refreshView, 0);

        loadmoreView = LayoutInflater.from(getContext()).inflate(R.layout.load_more, this, false);
        pullUpView = loadmoreView.findViewById(R.id.pullup_icon);
        loadingView = loadmoreView.findViewById(R.id.loading_icon);
        loadStateTextView = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
        addView(loadmoreView);
        // Sets the initial texts, arrows and hidden spinners; changeState needs every header and
        // footer widget looked up above.
        changeState(INIT);
    }

    private boolean contentCanPullDown() {
        if (pullableView instanceof Pullable) {
            return ((Pullable) pullableView).canPullDown();
        }
        // A non-Pullable child allows pulling down once it cannot scroll further up.
        return pullableView != null && !pullableView.canScrollVertically(-1);
    }

    private boolean contentCanPullUp() {
        if (pullableView instanceof Pullable) {
            return ((Pullable) pullableView).canPullUp();
        }
        return false;
    }

    private void changeState(int to) {
        state = to;
        switch (state) {
            case INIT:
                refreshStateTextView.setText(R.string.pull_to_refresh_pull_label);
                pullView.setRotation(0);
                pullView.setVisibility(View.VISIBLE);
                refreshingView.setVisibility(View.GONE);
                loadStateTextView.setText(R.string.loadmore_label);
                pullUpView.setRotation(0);
                pullUpView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                break;
            case RELEASE_TO_REFRESH:
                refreshStateTextView.setText(R.string.pull_to_refresh_release_label);
                pullView.setRotation(180);
                break;
            case REFRESHING:
                pullView.setVisibility(View.GONE);
                refreshingView.setVisibility(View.VISIBLE);
                refreshStateTextView.setText(R.string.pull_to_refresh_refreshing_label);
                break;
            case RELEASE_TO_LOAD:
                loadStateTextView.setText("释放立即加载");
                pullUpView.setRotation(180);
                break;
            case LOADING:
                pullUpView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                loadStateTextView.setText(R.string.loading);
                break;
            case DONE:
                break;
        }
    }

    /**
     * Shows the refreshing header without calling onRefresh. Returns false, and changes nothing,
     * while a refresh or a load is already running; the caller loads its data only on true.
     */
    public boolean show() {
        if (state == REFRESHING || state == LOADING) {
            return false;
        }
        // Cancels any running slide so it does not carry the header away from the refreshing
        // position.
        removeCallbacks(hideTask);
        hiding = false;
        changeState(REFRESHING);
        if (refreshDist > 0) {
            pullDownY = refreshDist;
            pullUpY = 0;
            requestLayout();
        } else {
            // Not laid out yet: the header height is known after the first layout.
            showPending = true;
        }
        return true;
    }

    /**
     * Ends a refresh with 0 success or 1 failure; the result shows for a second before the header
     * slides away. Does nothing unless a refresh is running.
     */
    public void refreshFinish(int refreshResult) {
        if (state != REFRESHING) {
            return;
        }
        showPending = false;
        refreshingView.setVisibility(View.GONE);
        refreshStateTextView.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
        // The delayed hide is needed only if the header is actually visible.
        finishLater(pullDownY > 0);
    }

    /**
     * Ends a load with 0 success or 1 failure, like refreshFinish.
     */
    public void loadmoreFinish(int refreshResult) {
        if (state != LOADING) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        loadStateTextView.setText(refreshResult == SUCCEED ? "加载成功" : "加载失败");
        finishLater(pullUpY < 0);
    }

    /**
     * Enters DONE so the result text stays. If the header or footer is on screen, it hides after
     * 1000 ms, but only if nothing has moved the state out of DONE meanwhile; otherwise it returns
     * straight to INIT.
     */
    private void finishLater(boolean shown) {
        changeState(DONE);
        if (shown) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A drag during the delay can move DONE back to INIT, and then this hide is
                    // skipped.
                    if (state == DONE) {
                        hide();
                    }
                }
            }, 1000);
        } else {
            changeState(INIT);
        }
    }

    private void hide() {
        if (!hiding) {
            hiding = true;
            post(hideTask);
        }
    }

    /**
     * One step of sliding the header or footer back; it reposts itself until the content rests
     * at 0, or at the header/footer height while refreshing or loading.
     */
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            // Speed grows with the offset: at 0 it is 8 px per step; at half the layout height
            // tan(π/4)=1 gives 13 px; near full height it rises steeply. Steps repeat every 5 ms.
            float moveSpeed = (float) (8 + 5 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownY + Math.abs(pullUpY))));
            boolean stop = false;
            if (!isTouch) {
                // Unless the user dragged during the running work, a refresh or load stops sliding
                // at the header or footer height and stays open there.
                if (state == REFRESHING && pullDownY <= refreshDist) {
                    pullDownY = refreshDist;
                    stop = true;
                } else if (state == LOADING && -pullUpY <= loadmoreDist) {
                    pullUpY = -loadmoreDist;
                    stop = true;
                }
            }
            if (!stop) {
                if (pullDownY > 0) {
                    pullDownY -= moveSpeed;
                } else if (pullUpY < 0) {
                    pullUpY += moveSpeed;
                }
                // The last step may overshoot past 0, so both offsets are clamped back to exactly
                // 0.
                if (pullDownY <= 0 && pullUpY >= 0) {
                    pullDownY = 0;
                    pullUpY = 0;
                    // After a slide to 0 during a refresh or load (the isTouch case), the state is
                    // kept, so the finish methods still work.
                    if (state != REFRESHING && state != LOADING) {
                        changeState(INIT);
                    }
                    stop = true;
                }
            }
            requestLayout();
            if (stop) {
                hiding = false;
            } else {
                postDelayed(this, 5);
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is handled here, before any child sees it, so the layout can track pulls
        // even while the child consumes the events.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                lastY = downY;
                // A finger going down halts any slide, leaving the content where it was grabbed.
                removeCallbacks(hideTask);
                hiding = false;
                mEvents = 0;
                canPullDown = true;
                canPullUp = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                mEvents = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mEvents == 0) {
                    // Pulling down continues while the header is visible even if the content can
                    // no longer pull, so the finger can push the header back; it never starts
                    // while a load runs.
                    if (pullDownY > 0 || (contentCanPullDown() && canPullDown && state != LOADING)) {
                        // With radio 2 at rest, a 10 px finger move shifts the content by 5 px.
                        pullDownY = pullDownY + (ev.getY() - lastY) / radio;
                        // Pushing the header back past 0 ends pulling down for this gesture and
                        // lets it turn into a pull up.
                        if (pullDownY < 0) {
                            pullDownY = 0;
                            canPullDown = false;
                            canPullUp = true;
                        }
                        // Caps the offset at the layout's own height, like the pull-up limit
                        // below.
                        if (pullDownY > getMeasuredHeight()) {
                            pullDownY = getMeasuredHeight();
                        }
                        if (state == REFRESHING) {
                            isTouch = true;
                        }
                    } else if (pullUpY < 0 || (contentCanPullUp() && canPullUp && state != REFRESHING)) {
                        pullUpY = pullUpY + (ev.getY() - lastY) / radio;
                        if (pullUpY > 0) {
                            pullUpY = 0;
                            canPullDown = true;
                            canPullUp = false;
                        }
                        if (pullUpY < -getMeasuredHeight()) {
                            pullUpY = -getMeasuredHeight();
                        }
                        if (state == LOADING) {
                            isTouch = true;
                        }
                    }
                } else {
                    // The move right after a pointer goes down or up changes no offset; lastY is
                    // still updated below, so the next move measures from the new position.
                    mEvents = 0;
                }
                lastY = ev.getY();
                // Damping grows with the offset: at 0 radio is 2; at half the height it is
                // 2+2·1=4, so 10 px of finger moves the content 2.5 px.
                radio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * (pullDownY + Math.abs(pullUpY))));
                if (pullDownY > 0 || pullUpY < 0) {
                    requestLayout();
                }
                if (pullDownY > 0) {
                    // With a 150 px header, reaching 160 enters RELEASE_TO_REFRESH and dropping
                    // back to 140 returns to INIT. DONE also returns to INIT here, which cancels
                    // the pending delayed hide.
                    if (pullDownY <= refreshDist && (state == RELEASE_TO_REFRESH || state == DONE)) {
                        changeState(INIT);
                    }
                    if (pullDownY >= refreshDist && state == INIT) {
                        changeState(RELEASE_TO_REFRESH);
                    }
                } else if (pullUpY < 0) {
                    if (-pullUpY <= loadmoreDist && (state == RELEASE_TO_LOAD || state == DONE)) {
                        changeState(INIT);
                    }
                    if (-pullUpY >= loadmoreDist && state == INIT) {
                        changeState(RELEASE_TO_LOAD);
                    }
                }
                // While the content is pulled, the child gets a cancel so that no click or long
                // click fires on release.
                if (pullDownY + Math.abs(pullUpY) > 8) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // isTouch is cleared only when the release is beyond the threshold, so the slide
                // stops at the resting height. A release at or under it keeps isTouch set, and the
                // slide goes to 0.
                if (pullDownY > refreshDist || -pullUpY > loadmoreDist) {
                    isTouch = false;
                }
                // The listener runs on the UI thread during the release; the work it starts has to
                // be ended later with refreshFinish or loadmoreFinish.
                if (state == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else if (state == RELEASE_TO_LOAD) {
                    changeState(LOADING);
                    if (mListener != null) {
                        mListener.onLoadMore(this);
                    }
                }
                if (pullDownY > 0 || pullUpY < 0) {
                    hide();
                }
                break;
        }
        // The event always reaches the children, possibly as a cancel, and true is always
        // returned, so this layout keeps receiving the whole gesture.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (refreshView == null || pullableView == null) {
            super.onLayout(changed, l, t, r, b);
            return;
        }
        // Read on every layout, because show() and hideTask compare against these heights.
        refreshDist = refreshView.getMeasuredHeight();
        loadmoreDist = loadmoreView.getMeasuredHeight();
        if (showPending && refreshDist > 0) {
            showPending = false;
            if (state == REFRESHING) {
                pullDownY = refreshDist;
            }
        }
        // The float sum is truncated: pullDownY 120.7 gives 120. With a 150 px header, the header
        // spans -30 to 120, the content starts at 120, and the footer sits right under the
        // content.
        int offset = (int) (pullDownY + pullUpY);
        refreshView.layout(0, offset - refreshView.getMeasuredHeight(),
                refreshView.getMeasuredWidth(), offset);
        pullableView.layout(0, offset,
                pullableView.getMeasuredWidth(), offset + pullableView.getMeasuredHeight());
        loadmoreView.layout(0, offset + pullableView.getMeasuredHeight(),
                loadmoreView.getMeasuredWidth(), offset + pullableView.getMeasuredHeight() + loadmoreView.getMeasuredHeight());
        // Other children of the layout, if any, keep their RelativeLayout position.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != refreshView && child != pullableView && child != loadmoreView && child.getVisibility() != GONE) {
                // Only margins and padding are applied to these children; the RelativeLayout
                // placement rules in their params are not read here.
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                child.layout(lp.leftMargin + getPaddingLeft(), lp.topMargin + getPaddingTop(),
                        lp.leftMargin + getPaddingLeft() + child.getMeasuredWidth(), lp.topMargin + getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Both callbacks come from the release in dispatchTouchEvent; after each one the layout stays
     * in REFRESHING or LOADING until the matching finish method is called.
     */
    public interface OnRefreshListener {
        /**
         * 刷新操作
         */
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        /**
         * 加载操作
         */
        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
