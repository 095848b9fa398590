/*
 * Lists the notices of one guild and pages through them with a cursor. The guild arrives as
 * serialized bytes under the intent extra "TiGuildInfo". A first page loads on create, and a
 * pull-down refresh reloads from the start. Scrolling idle onto the last row fetches the next
 * page. getContent passes lastNoticeId as the cursor and stores the returned value for the next
 * call. Its callback hops to the UI thread, where it either replaces or appends adapter data, ends
 * any refresh animation and clears the loadingMore flag.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.widget.AbsListView;

import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiGuildNotice;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.MyGuildNoticeAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableListView;

public class MyGuildNoticeActivity extends SwipeBackActivity {

    private MyGuildNoticeAdapter adapter;
    private TiGuildInfo guildInfo;
    private PullToRefreshLayout refreshLayout;
    /**
     * Guards against duplicate page requests. It is set once a load-more request is sent and
     * cleared in the callback on both success and failure.
     */
    private boolean loadingMore;
    private PullableListView listView;

    /**
     * Only pull-down refresh is used here, so onLoadMore is empty; paging is driven by the list's
     * scroll listener instead.
     */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // 下拉刷新
            lastNoticeId = null;
            // Re-enables paging that an earlier empty page may have switched off. Together with
            // the null cursor, the next getContent starts again from the first page.
            adapter.setNeedMore(true);
            getContent(true);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guild_notice);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        listView = (PullableListView) findViewById(R.id.lv_myguild_notice);
        adapter = new MyGuildNoticeAdapter(this);
        listView.setAdapter(adapter);
        refreshLayout =  (PullToRefreshLayout) findViewById(R.id.refresh_view);
    }

    private void initListener() {
        refreshLayout.setOnRefreshListener(refreshListener);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when all four hold. For 20 rows, the last visible position must
                // be 19 and the list must be at rest. No request may be in flight, and the adapter
                // must still expect more data.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        view.getLastVisiblePosition() == adapter.getCount() - 1 &&
                        !loadingMore && adapter.getNeedLoadMore()) {
                    getContent(false);
                    loadingMore = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void loadData() {
        // guildInfo must deserialize to a non-null object, because getContent dereferences guildId
        // and guildName.
        guildInfo = TiObjectConverter.getObject(TiGuildInfo.class, getIntent().getByteArrayExtra("TiGuildInfo"));
        lastNoticeId = null;
        getContent(true);
    }

    /**
     * A null cursor asks for the first page. After each successful response it holds the Long the
     * service returned and is sent with the next request.
     */
    private Long lastNoticeId;
    public void getContent(final boolean isHeaderData) {
        final ArrayList<TiGuildNotice> tiGuildNotices = new ArrayList<>();
        // The service fills tiGuildNotices before invoking the callback. The callback result is a
        // Long: a negative value takes the failure path, and any other value becomes the new
        // cursor.
        ServiceProcessor.getGuildNotices(1, guildInfo.guildId, lastNoticeId, tiGuildNotices, new TiCallback() {
            @Override
            public void process(Object result) {
                onResult((Long) result);
            }

            public void onResult(final Long aLong) {
                if (aLong >= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lastNoticeId = aLong;
                            // A header load replaces the whole list. The refresh spinner is
                            // finished only if the layout is in its refreshing state, so the first
                            // load on create doesn't touch it.
                            if (isHeaderData) {
                                adapter.setDataToAdapter(tiGuildNotices,guildInfo.guildName);
                                // 2: refreshing
                                if (refreshLayout.getState() == 2){
                                    refreshLayout.refreshFinish(0);
                                }
                            }else {
                                // An empty page switches paging off, so the scroll listener stops
                                // requesting more until a refresh turns it back on.
                                if (tiGuildNotices.size() > 0)
                                    adapter.addDataToAdapter(tiGuildNotices, guildInfo.guildName);
                                else
                                    adapter.setNeedMore(false);
                                loadingMore = false;
                            }
                        }
                    });
                } else {
                    // Failure path: finishes a running refresh with code 1 instead of 0, shows a
                    // failure toast and clears loadingMore so the user can retry by scrolling.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshLayout.getState() == 2) {
                                refreshLayout.refreshFinish(1);
                            }
                            HuiyouApplication.getInstance().shortToast("请求数据失败");
                            loadingMore = false;
                        }
                    });
                }
            }
        });
    }
}
