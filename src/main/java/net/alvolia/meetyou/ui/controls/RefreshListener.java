/*
 * Handles refresh and load-more by reporting completion with result 0 after a fixed 5000 ms delay,
 * without loading any data.
 */
package net.alvolia.meetyou.ui.controls;

import android.os.Handler;
import android.os.Message;

/**
 * 普通的更新
 */
public class RefreshListener implements PullToRefreshLayout.OnRefreshListener {
    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // The Handler binds to the calling thread's Looper, so the finish call runs back on that
        // thread.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 通知刷新完成
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0,5000);
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 通知加载完成
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0,5000);
    }
}
