/*
 * Shows the balance log as a paged list. loadBalanceLog(true, -1) fetches the first page on every
 * onResume and on pull to refresh. Scrolling to the last row fetches the next page from the
 * adapter's load id, guarded by loadingMore. Each result is posted to handler, which replaces the
 * rows for a first page and appends them for a later one. An empty page stops further paging, and
 * a null list shows a failure toast.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBalanceLogObj;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.adapters.RechargeAndWithdrawalsRVAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableRecyclerView;
import net.alvolia.meetyou.utils.TiDoubleCallback;

/**
 * 提现（充值）记录页面
 */
public class RechargeAndWithdrawalsRecordActivity extends SwipeBackActivity {

    private LinearLayoutManager layoutManager;
    private PullableRecyclerView recyclerView;
    private RechargeAndWithdrawalsRVAdapter adapter;
    private PullToRefreshLayout refreshLayout;

    //是否正在加载下一页
    private boolean loadingMore;

    private Handler handler;

    // 刷新监听
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // Pull to refresh always restarts from id -1, and its result replaces the list instead
            // of appending to it.
            loadBalanceLog(true, -1);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }
    };

    // 列表滚动监听
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // This runs on every scroll event whose last visible position is the final adapter
            // item, so it can fire many times while the bottom stays in view. The loadingMore and
            // getNeedLoadMore checks keep this to one request at a time, and to none after an
            // empty page has called setNeedLoadMore(false).
            if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount()-1) {//如果滚动到底部
                if (RechargeAndWithdrawalsRecordActivity.this.recyclerView.getChildAt(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()) != null && RechargeAndWithdrawalsRecordActivity.this.recyclerView.getChildAt(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()).getBottom() <= RechargeAndWithdrawalsRecordActivity.this.recyclerView.getMeasuredHeight()){//如果最后一个条目完全显示
                }
                if (!loadingMore && adapter.getNeedLoadMore()) {
                    // Set before the request so later scroll events start no second page load. It
                    // is cleared when the page request returns, with a list or without one.
                    loadingMore = true;
                    loadBalanceLog(false, adapter.getLoadLastID());
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_and_withdrawals_record);

        handler = new Handler();

        initFindView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the first page each time the activity comes to the foreground.
        loadBalanceLog(true, -1);
    }

    private void initFindView() {
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.act_rechargeandwithdrawals_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);

        layoutManager = new LinearLayoutManager(this);
        adapter = new RechargeAndWithdrawalsRVAdapter();
        recyclerView = (PullableRecyclerView) findViewById(R.id.act_rechargeandwithdrawals_rv);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * isHeaderData marks a first-page load, which replaces rows and ends the pull refresh, versus
     * a next-page load, which appends rows and clears loadingMore. id is the paging cursor, -1 for
     * the first page.
     */
    private void loadBalanceLog(final boolean isHeaderData, long id) {
        BonusProcessor.getBalanceLog(id, new TiDoubleCallback() {
            @Override
            public void process(Object nextId, Object logs) {
                // Casts the two untyped callback values; nextId is the cursor for the following
                // page, and a null logs list is handled below as a failure.
                Long id = (Long) nextId;
                ArrayList<TiBalanceLogObj> tiBalanceLogObjs = (ArrayList<TiBalanceLogObj>) logs;
                handleBalanceLog(id, tiBalanceLogObjs);
            }

            public void handleBalanceLog(final Long id, final ArrayList<TiBalanceLogObj> tiBalanceLogObjs) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tiBalanceLogObjs != null) {
                            // An empty page ends paging. On a first-page load the rows already
                            // shown are left in place, not cleared.
                            if (tiBalanceLogObjs.size() == 0) {
                                if (isHeaderData) {
                                    // refreshFinish is called only when the layout reports state
                                    // 2. It gets 0 when a list arrived and 1 on failure.
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                    adapter.setNeedLoadMore(false);
                                } else {
                                    adapter.setNeedLoadMore(false);
                                    loadingMore = false;
                                }
                            } else {
                                // A missing next id is stored as -1.
                                if (id != null) {
                                    adapter.setLastId(id);
                                } else {
                                    adapter.setLastId(-1L);
                                }
                                if (isHeaderData) {
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                    adapter.setData(tiBalanceLogObjs);
                                } else {
                                    adapter.addData(tiBalanceLogObjs);
                                    loadingMore = false;
                                }
                            }
                        } else {
                            if (refreshLayout.getState() == 2) {
                                refreshLayout.refreshFinish(1);
                            }
                            // A failed first-page load leaves loadingMore untouched, because only
                            // next-page loads set it.
                            if (!isHeaderData) {
                                loadingMore = false;
                            }
                            HuiyouApplication.getInstance().shortToast("获取数据失败");
                        }
                    }
                });
            }
        });
    }
}
