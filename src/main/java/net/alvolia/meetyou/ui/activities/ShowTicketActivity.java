/*
 * Shows the user's activities from SocialWorker.getMyActivities in a list with pull-to-refresh and
 * load-more paging. Paging is keyed on lastActivityId: a reload resets it to Long.MAX_VALUE, and
 * each non-empty page moves it to the activityid of the page's last item, which is sent with the
 * next request. The first load starts 500 ms after onCreate through refreshLayout.show(). Later
 * reloads come from the pull gesture, and further pages come from scrolling to the end of the
 * list, with isLoading and the adapter's need-more flag gating them. The toolbar's right button
 * opens MipcaActivityCapture.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;

import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiActivityInfo;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.ShowTicketAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableListView;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class ShowTicketActivity extends SwipeBackActivity {

    private TiToolbar toolbar;
    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private ShowTicketAdapter adapter;
    private Handler handler;

    /**
     * True while a load-more request is outstanding. The scroll listener sets it, and every
     * load-more outcome clears it.
     */
    private boolean isLoading;
    /**
     * Cursor sent to getMyActivities. It is Long.MAX_VALUE for a fresh load and afterwards holds
     * the activityid of the last item received.
     */
    long lastActivityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ticket);
        handler = new Handler();
        initFindView();
        initListener();

        // The first fetch runs only if refreshLayout.show() returns true.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(refreshLayout.show()){
                    lastActivityId = Long.MAX_VALUE;
                    getContent(true);
                }
            }
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
    * 初始化控件：toolbar右侧按钮（跳转扫一扫）、刷新控件、列表、适配器
    * */
    private void initFindView(){
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        toolbar.addRightView(TiToolbar.NORMALRIGHTIMG);
        toolbar.setRightEnabled(true);
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShowTicketActivity.this, MipcaActivityCapture.class);
                startActivity(intent);
            }
        });

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        listView = (PullableListView) findViewById(R.id.lv_show_ticket);
        adapter = new ShowTicketAdapter(this);
        listView.setAdapter(adapter);
    }

    /*
    * 初始化监听并设置监听：顶部刷新和列表滚动监听
    * */
    private void initListener() {

        refreshLayout.setOnRefreshListener(refreshListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loads more only when scrolling has stopped with the adapter's last row visible,
                // no request in flight, and the adapter still expecting more.
                if (scrollState == SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == adapter.getCount() - 1
                        && !isLoading && adapter.getNeedLoadMore()) {
                    getContent(false);
                    isLoading = true;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
        });
    }

    /*
    *下拉刷新监听：从头重新获取数据
    * */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // A pull restarts from the first page and turns load-more back on, since an earlier
            // empty page may have switched it off.
            lastActivityId = Long.MAX_VALUE;
            getContent(true);
            adapter.setNeedMore(true);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }
    };

    /*
    * 获取集合内容，根据两种刷新来设置刷新控件和数据源。
    * 下拉刷新，更新数据源，刷新状态时刷新控件刷新完成复位。
    * 没有数据的时候设置不再需要加载更多。
    * 上拉加载，只追加数据。
    * */
    private void getContent(boolean isHeadData){
        // The callback result is cast to a list; null is treated as a failed request.
        SocialWorker.getMyActivities(lastActivityId, new TiCallback() {
            @Override
            public void process(Object o) {
                handleResult((ArrayList<TiActivityInfo>) o);
            }

            public void handleResult(final ArrayList<TiActivityInfo> tiActivityInfos) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(tiActivityInfos != null){
                            if(tiActivityInfos.size() == 0){
                                // On an empty page, a reload clears the list. In both cases no
                                // more pages are requested.
                                if (isHeadData) {
                                    // 下拉刷新
                                    adapter.setDataToAdapter(tiActivityInfos);
                                    // refreshFinish runs only when the layout reports state 2. The
                                    // data paths pass 0, and the failure path passes 1.
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                    adapter.setNeedMore(false);
                                } else {
                                    // 上拉加载更多
                                    adapter.setNeedMore(false);
                                    isLoading = false;
                                }
                            }else{
                                int last = tiActivityInfos.size() - 1;
                                // Advances the cursor so the next load-more continues after this
                                // page's last item.
                                lastActivityId = tiActivityInfos.get(last).activityid;
                                if(isHeadData) {
                                    adapter.setDataToAdapter(tiActivityInfos);
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                } else{
                                    // Later pages are appended to the list rather than replacing
                                    // it.
                                    adapter.addDataToAdapter(tiActivityInfos);
                                    isLoading = false;
                                }
                            }
                        }else{
                            // On failure the list is left unchanged and isLoading is cleared, so a
                            // later scroll can retry.
                            if (refreshLayout.getState() == 2) {
                                refreshLayout.refreshFinish(1);
                            }
                            HuiyouApplication.getInstance().shortToast("请求数据失败");
                            isLoading = false;
                        }
                    }
                });
            }
        });
    }
}
