/*
 * Extends ListView with a pull-to-refresh header and a tap-to-load-more footer. Both are inflated
 * once and added as list header and footer, so position 0 is the header. Touch events move the
 * header through tap, pull, release and refreshing states: onTouchEvent records the down position,
 * handleMove stretches the header's top padding while in release state, onScroll picks pull or
 * release from how much of the header shows, and ACTION_UP either starts a refresh or hides the
 * header again. Refresh and load-more requests both go to one OnRefreshListener, and callers must
 * call onRefreshComplete or onLoadMoreComplete to return the header or footer to idle.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.alvolia.meetyou.R;

public class SocialListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = "PullToRefreshListView";

    // header
    private static final int HEADER_TAP_REFRESH = 1;
    /**
     * With HEADER_TAP_REFRESH above, these are the header states in the order a pull passes
     * through them; resetHeader sends any state back to tap, and only a touch release or a header
     * click reaches refreshing.
     */
    private static final int HEADER_PULL_TO_REFRESH = 2;
    private static final int HEADER_RELEASE_TO_REFRESH = 3;
    private static final int HEADER_REFRESHING = 4;

    // footer
    private static final int FOOTER_LOAD_MORE = 5;
    /**
     * Only a footer click moves to loading, and only onLoadMoreComplete moves back.
     */
    private static final int FOOTER_LOADING = 6;

    private LayoutInflater mInflater;

    // header view
    private RelativeLayout headerLayout;
    private ProgressBar headerProgress;
    private TextView headerText;
    private TextView lastUpdatedText;
    private ImageView arrowImage;
    /**
     * Top padding from the inflated layout, restored by resetHeaderPadding after a pull has
     * stretched it.
     */
    private int headerPaddingTop;
    /**
     * Natural header height measured in init, used as the release threshold and in the padding
     * formula.
     */
    private int headerHeight;
    /**
     * Y of the last ACTION_DOWN, the origin of the pull distance in handleMove.
     */
    private int mLastMotionY;

    // footer view
    private RelativeLayout footerLayout;
    private ProgressBar footerProgress;
    private TextView footerText;

    /**
     * Outside scroll listener; the list stays registered as the real one and forwards every
     * callback here.
     */
    private OnScrollListener scrollListener;
    private OnRefreshListener refreshListener;
    private int headerState;
    private int footerState;
    /**
     * Last value from onScrollStateChanged; onScroll only changes header state while this is
     * touch-scroll.
     */
    private int scrollState;
    /**
     * The arrow flips up when the pull passes the release threshold and back down when it drops
     * below; fillAfter keeps it at the end angle between flips.
     */
    private RotateAnimation rotateUpAnimation;
    private RotateAnimation rotateDownAnimation;

    public SocialListView(Context context) {
        super(context);
        init(context);
    }

    public SocialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SocialListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * init
     */
    private void init(Context context) {

        // load animation
        rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(250);
        rotateUpAnimation.setFillAfter(true);

        rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(250);
        rotateDownAnimation.setFillAfter(true);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // init header view and listener
        headerLayout = (RelativeLayout) mInflater.inflate(
                R.layout.pull_to_refresh_header, this, false);
        headerText = (TextView) headerLayout.findViewById(R.id.pull_to_refresh_text);
        arrowImage = (ImageView) headerLayout.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) headerLayout
                .findViewById(R.id.pull_to_refresh_progress);
        lastUpdatedText = (TextView) headerLayout
                .findViewById(R.id.pull_to_refresh_updated_at);

        // init footer view and listener
        footerLayout = (RelativeLayout) mInflater.inflate(
                R.layout.loadmore_footer, this, false);
        footerText = (TextView) footerLayout.findViewById(R.id.loadmore_text);
        footerProgress = (ProgressBar) footerLayout
                .findViewById(R.id.loadmore_progress);

        arrowImage.setMinimumHeight(50);

        // Clicking the header or footer starts a refresh or load-more directly, without any pull.
        headerLayout.setOnClickListener(new RefreshClickListener());
        headerPaddingTop = headerLayout.getPaddingTop();

        footerLayout.setOnClickListener(new LoadMoreClickListener());

        headerState = HEADER_TAP_REFRESH;
        footerState = FOOTER_LOAD_MORE;

        // The header sits at adapter position 0 and the footer last; setSelection(1) elsewhere
        // relies on this to scroll the header out of view.
        addHeaderView(headerLayout);
        addFooterView(footerLayout);

        // Calls the super method because the override below only stores the outside listener;
        // without this call onScroll and onScrollStateChanged would never run.
        super.setOnScrollListener(this);

        // The header has not been laid out yet, so it is measured by hand to know its height
        // before the first pull.
        measureChild(headerLayout);
        headerHeight = headerLayout.getMeasuredHeight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Position 1 is the first adapter item, so the header starts scrolled off the top;
        // setAdapter does the same after the adapter resets the scroll position.
        setSelection(1);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        setSelection(1);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // Does not replace the list's own registration; this listener only receives the calls
        // forwarded from onScroll and onScrollStateChanged.
        scrollListener = l;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        refreshListener = onRefreshListener;
    }

    /**
     * Set a text to represent when the list was last updated.
     *
     * @param lastUpdated Last updated at.
     */
    public void setLastUpdated(CharSequence lastUpdated) {
        // Null hides the label entirely; otherwise the text is shown after a fixed prefix.
        if (lastUpdated != null) {
            lastUpdatedText.setVisibility(View.VISIBLE);
            lastUpdatedText.setText("更新于: " + lastUpdated);
        } else {
            lastUpdatedText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The scroll bar may have been hidden during a pull in handleMove; it is restored
                // on every release.
                if (!isVerticalScrollBarEnabled()) {
                    setVerticalScrollBarEnabled(true);
                }
                // Only acts when the header row is at least partly on screen and no refresh is
                // running.
                if (getFirstVisiblePosition() == 0 && headerState != HEADER_REFRESHING) {
                    // A refresh starts only if onScroll had already reached release state and the
                    // header is still fully shown or stretched past its height.
                    if ((headerLayout.getBottom() > headerHeight || headerLayout.getTop() >= 0)
                            && headerState == HEADER_RELEASE_TO_REFRESH) {
                        headerState = HEADER_REFRESHING;
                        prepareForRefresh();
                        onRefresh();
                    } else if (headerLayout.getBottom() < headerHeight
                            || headerLayout.getTop() < 0) {
                        // Otherwise a partly shown header is reset and scrolled away, so a short
                        // pull does not leave it hanging.
                        resetHeader();
                        setSelection(1);
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;
        }

        // Super is always called so normal list scrolling and clicks still happen.
        return super.onTouchEvent(event);
    }

    private void handleMove(MotionEvent ev) {

        // Batched move points since the last event; only these historical points are read, not the
        // current one.
        final int historySize = ev.getHistorySize();
        int pointerCount = 1;
        try {
            // getPointerCount is looked up by reflection; if it is missing, pointerCount stays 1
            // and only the first pointer is read.
            Method method = MotionEvent.class.getMethod("getPointerCount");
            pointerCount = (Integer) method.invoke(ev);
        } catch (NoSuchMethodException e) {

        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalAccessException e) {
            System.err.println("unexpected " + e);
        } catch (InvocationTargetException e) {
            System.err.println("unexpected " + e);
        }

        for (int h = 0; h < historySize; h++) {
            for (int p = 0; p < pointerCount; p++) {
                // Padding only follows the finger once onScroll has set release state; in the pull
                // state the header moves only by normal scrolling.
                if (headerState == HEADER_RELEASE_TO_REFRESH) {
                    if (isVerticalFadingEdgeEnabled()) {
                        setVerticalScrollBarEnabled(false);
                    }

                    int historicalY = 0;
                    try {
                        // The two-int getHistoricalY(pointer, pos) is looked up by reflection;
                        // when not found, the single-pointer getHistoricalY(pos) is used instead.
                        Method method = MotionEvent.class.getMethod(
                                "getHistoricalY", new Class[] { Integer.TYPE,
                                        Integer.TYPE });
                        historicalY = ((Float) method.invoke(ev, p, h))
                                .intValue();
                    } catch (NoSuchMethodException e) {
                        historicalY = (int) (ev.getHistoricalY(h));
                    } catch (IllegalArgumentException e) {
                        throw e;
                    } catch (IllegalAccessException e) {
                        System.err.println("unexpected " + e);
                    } catch (InvocationTargetException e) {
                        System.err.println("unexpected " + e);
                    }

                    // 缓冲高度
                    int topPadding = (int) (((historicalY - mLastMotionY - headerHeight) / 1.7));

                    // Top padding is the pull distance beyond one header height, damped by 1.7:
                    // down at y=100, header 60 px, finger at y=270 gives (270-100-60)/1.7 = 64 px
                    // after truncation; a smaller pull gives negative padding.
                    headerLayout.setPadding(headerLayout.getPaddingLeft(), topPadding,
                            headerLayout.getPaddingRight(),
                            headerLayout.getPaddingBottom());
                }
            }
        }
    }

    /**
     * reset header padding
     */
    private void resetHeaderPadding() {
        headerLayout.setPadding(headerLayout.getPaddingLeft(), headerPaddingTop,
                headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());
    }

    /**
     * reset header state
     */
    private void resetHeader() {
        // No-op when already idle, so repeated calls from onScroll do not redo the view updates.
        if (headerState != HEADER_TAP_REFRESH) {
            headerState = HEADER_TAP_REFRESH;
            resetHeaderPadding();
            headerText.setText(R.string.pull_to_refresh_tap_label);
            // Puts the arrow drawable back, since prepareForRefresh cleared it.
            arrowImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
            // Drops the fillAfter rotation so the arrow starts upright on the next pull.
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.GONE);
            headerProgress.setVisibility(View.GONE);
        }
    }

    /**
     * reset footer state
     */
    private void resetFooter() {
        // Only leaves loading state; a second call does nothing.
        if (footerState != FOOTER_LOAD_MORE) {
            footerState = FOOTER_LOAD_MORE;
            footerProgress.setVisibility(View.GONE);
            footerText.setText(R.string.loadmore_label);
        }
    }

    /**
     * Measure the view to determine the measurements required to layout given
     * the constraints.
     *
     * @param child
     *            The view to measure.
     */
    private void measureChild(View child) {
        // A view with no layout params is measured as full width and wrap-content height.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Width comes from a parent spec of 0, which is unspecified mode with size 0.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // Only a fixed positive height is enforced; MATCH_PARENT and WRAP_CONTENT are negative
        // constants, so both measure at the content's natural height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Header labels only track the finger during touch scrolling and never while refreshing.
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                && headerState != HEADER_REFRESHING) {
            if (firstVisibleItem == 0) {

                arrowImage.setVisibility(View.VISIBLE);
                // With a 60 px header, release state is entered once its bottom passes 80 px or
                // its top reaches 0; the state check keeps the flip animation from restarting on
                // every scroll event.
                if ((headerLayout.getBottom() > headerHeight + 20 || headerLayout
                        .getTop() >= 0)
                        && headerState != HEADER_RELEASE_TO_REFRESH) {
                    headerText.setText(R.string.pull_to_refresh_release_label);
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(rotateUpAnimation);
                    headerState = HEADER_RELEASE_TO_REFRESH;
                } else if (headerLayout.getBottom() < headerHeight + 20
                        && headerState != HEADER_PULL_TO_REFRESH) {
                    // Back below the threshold: show the pull label, and flip the arrow down only
                    // if it had been flipped up, since in tap state it was never rotated.
                    headerText.setText(R.string.pull_to_refresh_pull_label);
                    if (headerState != HEADER_TAP_REFRESH) {
                        arrowImage.clearAnimation();
                        arrowImage.startAnimation(rotateDownAnimation);
                    }
                    headerState = HEADER_PULL_TO_REFRESH;
                }
            } else {
                // Header scrolled off while touching: the pull is abandoned.
                arrowImage.setVisibility(View.GONE);
                resetHeader();
            }
        } else if (scrollState == OnScrollListener.SCROLL_STATE_FLING
                && firstVisibleItem == 0 && headerState != HEADER_REFRESHING) {
            // A fling that reaches the top snaps back to the first item so the header is not shown
            // without a pull.
            setSelection(1);
        }

        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * When data start loading,call this to set UI
     */
    public void prepareForRefresh() {
        // Restores padding so a stretched header shrinks to normal size while the refresh runs.
        resetHeaderPadding();
        arrowImage.setVisibility(View.GONE);
        arrowImage.setImageDrawable(null);
        headerProgress.setVisibility(View.VISIBLE);

        // Set refresh view text to the refreshing label
        headerText.setText(R.string.pull_to_refresh_refreshing_label);

        // Stops onScroll, the touch release and header clicks from acting until onRefreshComplete
        // resets the header.
        headerState = HEADER_REFRESHING;
    }

    /**
     * when call loadmore,call this to set UI
     */
    public void prepareForLoadMore() {
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.loading);
        // Footer clicks are ignored until onLoadMoreComplete.
        footerState = FOOTER_LOADING;
    }

    /**
     * when start refreshing,call the function of listener <br>
     * please start refreshing in asynchronous task
     */
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * when start loading more,call the function of listener <br>
     * please start loading more in asynchronous task
     */
    public void OnLoadMore() {
        Log.d(TAG, "onLoadMore");
        // The same listener handles both refresh and load-more requests.
        if (refreshListener != null) {
            refreshListener.onLoadMore();
        }
    }

    /**
     * Both methods must be implemented; onLoadMore is called after footer clicks.
     */
    public interface OnRefreshListener {
        /**
         * When headerview released,it will be called
         */
        public void onRefresh();

        public void onLoadMore();
    }

    /**
     * explain the refresh is complete and set the last updated text
     */
    public void onRefreshComplete(CharSequence lastUpdated) {
        // The label is set before resetting so it is already current when the header is next
        // shown.
        setLastUpdated(lastUpdated);
        onRefreshComplete();
    }

    /**
     * explain the refresh is complete,call this function
     */
    public void onRefreshComplete() {
        Log.d(TAG, "onRefreshComplete");
        resetHeader();
        // A bottom above 0 means the header row is still at least partly visible, so the list is
        // redrawn and scrolled past it; a header already off screen is left alone.
        if (headerLayout.getBottom() > 0) {
            invalidateViews();
            setSelection(1);
        }
    }

    /**
     * explain the loadmore is complete,call this function
     */
    public void onLoadMoreComplete() {
        Log.d(TAG, "onLoadMoreComplete");
        resetFooter();
    }

    /**
     * A tap on the idle header refreshes straight away, skipping the pull states; it is ignored
     * during a refresh.
     */
    private class RefreshClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (headerState != HEADER_REFRESHING) {
                prepareForRefresh();
                onRefresh();
            }
        }
    }

    /**
     * listening to load more
     */
    private class LoadMoreClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The guard stops a second load-more while one is pending.
            if (footerState != FOOTER_LOADING) {
                prepareForLoadMore();
                OnLoadMore();
            }
        }

    }

}
