/*
 * Shows a guild's notices in a pull-to-refresh RecyclerView, paged by a cursor. The guild comes
 * from a required byte-array extra. loadData fetches the first page with a null cursor. Scrolling
 * to the last item fetches the next page, and a refresh resets the cursor and reloads. Callbacks
 * get the next cursor as a Long, treat negative values as failure, and update the adapter on the
 * UI thread.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiGuildNotice;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.MyGuildFilesAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableRecyclerView;

public class MyGuildFilesActivity extends SwipeBackActivity {
    private PullableRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MyGuildFilesAdapter filesAdapter;

    private TiGuildInfo guildInfo;

    /**
     * Set before a load-more request and cleared by its callback, so scrolling cannot start a
     * second request while one is running.
     */
    private boolean isLoading;
    /**
     * null asks for the first page of notices.
     */
    private Long noticeCursor;

    private PullToRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guild_files);
        // guildInfo.guildId is used by every request and by the adapter, so this extra must be
        // present.
        guildInfo = TiObjectConverter.getObject(TiGuildInfo.class,getIntent().getByteArrayExtra("TiGuildInfo"));
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        recyclerView = (PullableRecyclerView) findViewById(R.id.rv_myguild_files);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        filesAdapter = new MyGuildFilesAdapter();
        recyclerView.setAdapter(filesAdapter);

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
    }

    private void initListener() {
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    private void loadData() {
        noticeCursor = null;
        loadNotices(true);
    }
    /**
     * Runs on every scroll event, and acts only when the layout manager's last visible position is
     * the last item.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if(layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount()-1){
                // The child index is last minus first visible position; for example, 9 − 3 gives
                // child 6. If that child's bottom fits within the measured height, load-more is
                // switched back on, which can undo an earlier empty page's setNeedMore(false).
                if(MyGuildFilesActivity.this.recyclerView.getChildAt(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()) != null &&
                        MyGuildFilesActivity.this.recyclerView.getChildAt(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()).getBottom()
                                <= MyGuildFilesActivity.this.recyclerView.getMeasuredHeight()){
                    filesAdapter.setNeedMore(true);
                }
                if(isLoading){
                    return;
                }
                if(filesAdapter.getNeedMore()){
                    isLoading = true;
                    loadNotices(false);
                }
            }
        }
    };

    private void loadNotices(final boolean isHeader){
        final ArrayList<TiGuildNotice> tiGuildNotices = new ArrayList<>();
        // The service fills tiGuildNotices for this guild from noticeCursor, passing 2 as the
        // first argument, and returns the next cursor to the callback.
        ServiceProcessor.getGuildNotices(2, guildInfo.guildId, noticeCursor, tiGuildNotices, new TiCallback() {
            @Override
            public void process(Object o) {
                handleNoticeCursor((Long)o);
            }

            public void handleNoticeCursor(final Long aLong){
                if(aLong>=0){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noticeCursor = aLong;
                            // A first page replaces the adapter's data and closes a running
                            // refresh. Later pages append, and an empty one turns load-more off.
                            if(isHeader){
                                filesAdapter.setDataToAdapter(tiGuildNotices, guildInfo.guildId);
                                if(refreshLayout.getState() == 2){
                                    refreshLayout.refreshFinish(0);
                                }
                            }else {
                                if(tiGuildNotices.size()>0){
                                    filesAdapter.addDataToAdapter(tiGuildNotices);
                                }else if(tiGuildNotices.size() == 0){
                                    filesAdapter.setNeedMore(false);
                                }
                                isLoading = false;
                            }
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(refreshLayout.getState() == 2){
                                refreshLayout.refreshFinish(1);
                            }
                            HuiyouApplication.getInstance().shortToast("请求数据失败");
                            isLoading = false;
                        }
                    });
                }
            }
        });
    }

    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // Resetting the cursor and turning load-more back on makes the reload start from the
            // first page.
            noticeCursor = null;
            filesAdapter.setNeedMore(true);
            loadNotices(true);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }
    };
}
