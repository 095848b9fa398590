/*
 * Shows a scrolling list of social content for one content type, taken from the hosting activity,
 * with pull-to-refresh for the newest items and paging when the last row is fully on screen. Both
 * paths go through loadContentList, which asks SocialWorker for items from an ID cursor and posts
 * the result to the handler, where the adapter adds it at the head or the tail. The first refresh
 * runs on the first resume, or waits for a network-change callback when offline. Update broadcasts
 * carry a content ID that either reloads the head, redraws an item already listed, or fetches that
 * single item.
 */
package net.alvolia.meetyou.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.marshalchen.ultimaterecyclerview.divideritemdecoration.HorizontalDividerItemDecoration;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.network.SocialGetContentListWorker;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MySocialContentActivity;
import net.alvolia.meetyou.ui.adapters.EventFragmentAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableRecyclerView;

public class EventFragment extends Fragment {
    /**
     * Set in onCreate from the host activity; it stays 0 if the host is neither of the two
     * activities checked there.
     */
    private int contentType;
    private PullToRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private PullableRecyclerView recyclerView;
    private EventFragmentAdapter adapter;
    /**
     * True until the first onResume, so the initial refresh runs only once per fragment instance.
     */
    private boolean needsInitialLoad;
    /**
     * Keeps tail requests from stacking: it is set after a page request starts and cleared when
     * that result is handled on the handler.
     */
    private boolean isLoadingMore;
    /**
     * Results that arrive while paused are dropped instead of being applied to the adapter.
     */
    private boolean isResumed;
    /**
     * Created in onCreate, so it posts to the thread that created the fragment; every adapter
     * update from a worker callback goes through it.
     */
    private Handler handler;

    private Context context;
    private TextView loadingText;

    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // The body holds a decimal content ID. Zero and negative IDs are ignored, and
            // Long.MAX_VALUE means reload the newest items.
            long contentId = Long.valueOf(msg.getBody().getString());
            if (contentId > 0) {
                if (contentId == Long.MAX_VALUE) {
                    loadContentList(Long.MAX_VALUE, true);
                } else {
                    // An item already in the list is only redrawn; one not yet listed is fetched
                    // on its own and inserted at the head.
                    if (adapter.getTiSocialContentEventFromList(contentId) != null) {
                        adapter.notifyListData(adapter.getTiSocialContentEventFromList(contentId));
                    } else {
                        loadContent(contentId);
                    }
                }
            }
        }
    };

    TiCallback<Boolean> networkCallback = new TiCallback<Boolean>() {
        @Override
        public void process(Boolean aBoolean) {
            // Only a true value triggers the refresh. The callback then removes itself, so each
            // registration refreshes at most once.
            if (aBoolean) {
                refreshList();
                TiNetworkChangeReceiver.getInstance().removeCallback(networkCallback);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        context = getContext();
        needsInitialLoad = true;

        // The host decides what is listed: the main frame always shows events, and the other
        // activity supplies its own type.
        if (getActivity() instanceof MainFrameActivity) {
            contentType = TiSocialType.SOCIALEVENT;
        } else if (getActivity() instanceof MySocialContentActivity) {
            contentType = ((MySocialContentActivity) getActivity()).getSocialContentType();
        }
        // Paired with the unregister call in onDestroy, so broadcasts are heard for the whole
        // fragment lifetime, across view recreation.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.SOCIAL_CONTENT_UPDATE, broadcastListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_event, container, false);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.fragment_event_refreshlayout);
        refreshLayout.setOnRefreshListener(refreshListener);
        loadingText = (TextView) rootView.findViewById(R.id.fragment_event_loading_tv);

        recyclerView = (PullableRecyclerView) rootView.findViewById(R.id.fragment_event_recyclerview);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
                .color(getResources().getColor(R.color.divider_color))
                .size(getResources().getDimensionPixelSize(R.dimen.recyclerview_divider))
                .margin(0,0)
                .build());

        // A new adapter is made for each created view, so list contents do not survive the view
        // being rebuilt.
        adapter = new EventFragmentAdapter(container.getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        adapter.isJumpSocialEvent = true;

        // When offline on the first resume, the refresh is handed to networkCallback; removing it
        // before adding keeps one registration. When online, the refresh is posted so it runs
        // after onResume returns. The flag is cleared in both cases.
        if (needsInitialLoad) {
            if (!TiNetworkChangeReceiver.NetWorkAvailable(getContext())) {
                TiNetworkChangeReceiver.getInstance().removeCallback(networkCallback);
                TiNetworkChangeReceiver.getInstance().addCallback(networkCallback);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
            needsInitialLoad = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.SOCIAL_CONTENT_UPDATE, broadcastListener);
        // Drops a networkCallback still waiting for connectivity, so it cannot refresh after
        // destruction.
        TiNetworkChangeReceiver.getInstance().removeCallback(networkCallback);
    }

    //加载列表
    private void loadContentList(long contentId, final boolean isHeader) {
        // contentId is the cursor: Long.MAX_VALUE asks for the newest items for the head, while
        // the adapter's last ID asks for the page after it for the tail.
        SocialWorker.getContentList(contentType, contentId, new SocialGetContentListWorker.Callback() {
            @Override
            public void callback(final ArrayList<TiSocialContent> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Tail requests always release the paging guard, even when the result is
                        // discarded below.
                        if (!isHeader) {
                            isLoadingMore = false;
                        }
                        if (isResumed) {
                            // A null result ends the refresh with code 1, for both head and tail
                            // requests.
                            if (result != null) {
                                if (isHeader) {
                                    adapter.addHeaderList(result);
                                    // The refresh layout is only told to finish when it reports
                                    // state 2.
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                } else {
                                    // An empty page turns paging off. The scroll listener turns it
                                    // back on the next time the last row is fully visible.
                                    if (result.size() == 0) {
                                        adapter.setNeedLoadMore(false);
                                    } else {
                                        if (result.size() > 0) {
                                            adapter.addFooterList(result);
                                        }
                                    }
                                    // The flag is also cleared above for tail requests that
                                    // arrive while paused or return null.
                                    isLoadingMore = false;
                                }
                            } else {
                                refreshLayout.refreshFinish(1);
                            }
                        }
                    }
                });
            }
        });
    }

    private void loadContent(long contentId) {
        // Not gated by isResumed: a non-null item is added at the head even while paused, and a
        // null one is ignored.
        SocialWorker.getContent(contentId, new TiCallback() {
            @Override
            public void process(Object o) {
                addHeader((TiSocialContent) o);
            }

            public void addHeader(final TiSocialContent result) {
                if (result != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addHeaderItem(result);
                        }
                    });
                }
            }
        });
    }

    private void refreshList() {
        // Scrolling to the top is queued, so it runs after work already posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
        if (TiNetworkChangeReceiver.NetWorkAvailable(getContext())) {
            if (loadingText.getVisibility() != View.GONE) {
                loadingText.setVisibility(View.GONE);
            }
            // Repeated refresh calls within 500 ms collapse into one head load, because any
            // pending refreshRunnable is removed before it is posted again. Nothing loads when
            // show() returns false.
            if (refreshLayout.show()) {
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 500);
            }
        } else {
            // When offline, the user gets a short toast saying no network was found, and no
            // request is made.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HuiyouApplication.getInstance().shortToast("未检测到可用的网络");
                }
            });
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadContentList(Long.MAX_VALUE, true);
        }
    };

    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // A pull gesture reloads from the newest item, the same as a broadcast carrying
            // Long.MAX_VALUE.
            loadContentList(Long.MAX_VALUE, true);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only acts when the adapter's final item is the last visible position.
            if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                // The last visible row is the child at index last minus first; for example, with
                // positions 6 to 9 visible it is child 3. A bottom at or above the list's measured
                // height means the row is fully on screen.
                if (EventFragment.this.recyclerView.getChildAt(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()) != null
                        && EventFragment.this.recyclerView.getChildAt(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()).getBottom() <= EventFragment.this.recyclerView.getMeasuredHeight()) {
                    adapter.setNeedLoadMore(true);
                }

                // The guard is set right after the call. The result is always posted to the
                // handler, so it is cleared later on that thread and never before this assignment.
                if (!isLoadingMore && adapter.getNeedLoadMore()) {
                    loadContentList(adapter.getLoadLastID(), false);
                    isLoadingMore = true;
                }
            }
        }
    };
}
