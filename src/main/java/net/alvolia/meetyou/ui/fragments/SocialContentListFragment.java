/*
 * Shows a feed of social content in a pull-to-refresh recycler list. The list is first filled from
 * the local database, then refreshed and paged through SocialWorker. Network results are parked in
 * pendingHeaderContents or pendingFooterContents, and a local SOCIAL_CONTENT_UPDATE broadcast is
 * sent; messageListener then moves the parked items into the adapter. New posts, comment counts,
 * deletions and recommended users reach the list through that same listener. The first refresh
 * waits until the fragment is resumed, visible and has its view, and double-click broadcasts from
 * the main screen scroll the list to the top and refresh it.
 */
package net.alvolia.meetyou.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.marshalchen.ultimaterecyclerview.divideritemdecoration.HorizontalDividerItemDecoration;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.db.SocialDbProcesser;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.SocialGetContentListWorker;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.SocialContentAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableRecyclerView;
import net.alvolia.meetyou.ui.dialogs.CheckNetDialog;

public class SocialContentListFragment extends Fragment {
    private PullableRecyclerView recyclerView;
    private SocialContentAdapter adapter;
    private Context context;
    // 新TimeLine的类型
    private int socialContentType;
    // 读取TimeLine消息的类型
    private int readContentType;
    private LinearLayoutManager layoutManager;

    /**
     * Handed to the adapter in onCreateView after being refilled from the database, so the cached
     * rows show before any network result arrives.
     */
    private ArrayList<Object> contentList;

    //数据加载相关
    private boolean loadingMore;
    private Handler handler;
    private CheckNetDialog netDialog;
    private boolean viewCreated;
    /**
     * True from onCreate until refreshIfReady fires the first refresh, so the automatic load
     * happens once per fragment instance.
     */
    private boolean pendingInitialLoad;
    private boolean visibleToUser;
    private boolean resumed;
    /**
     * Stays null unless setNeedRecommendUserInfo is called; when set, it runs after every refresh
     * that matches this fragment.
     */
    private TiCallback<Boolean> recommendCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        context = getContext();
        handler = new Handler();
        pendingInitialLoad = true;
        // The database is opened here because onCreateView reads cached contents from it.
        SocialDbProcesser.openDb(context);
        contentList = new ArrayList<>();
        // Registered for the whole fragment lifetime, not just while resumed, so updates sent
        // while another screen is in front still reach the adapter; onDestroy removes it.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.SOCIAL_CONTENT_UPDATE, messageListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new dialog is built on every resume; doubleClickRefresh and the failure path replace
        // it again before showing it.
        netDialog = new CheckNetDialog(context);
        resumed = true;
        refreshIfReady();
        // Registered only while resumed and removed in onPause, so a fragment in the background
        // ignores double clicks.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_DOUBLE_CLICK, doubleClickListener);
    }

    @Override
    public void onPause() {
        resumed = false;
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_DOUBLE_CLICK, doubleClickListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.SOCIAL_CONTENT_UPDATE, messageListener);
        super.onDestroy();
    }


    //接收通知
    private TiBroadcastListener messageListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            switch (msg.getId()) {
                //回调刷新数据
                case 1:
                    if (msg.getHeader((byte) 7) != null &&
                            readContentType == msg.getHeader((byte) 7).getInt()) {
                        // Replaces the top of the list with the parked refresh result and empties
                        // the parking list, so the next refresh starts from nothing.
                        adapter.setHeaderData(pendingHeaderContents);
                        pendingHeaderContents.clear();
                        // the refresh replaced any user card, so a recommended user is asked for again
                        if (recommendCallback != null)
                            recommendCallback.process(true);
                        // The code finishes the pull animation with 0 here and with 1 on the
                        // failure path in loadContentList.
                        if (refreshLayout.getState() == 2) {
                            refreshLayout.refreshFinish(0);
                        }
                    }
                    break;
                //回调加载数据
                case 2:
                    if (msg.getHeader((byte) 7) != null &&
                            readContentType == msg.getHeader((byte) 7).getInt()) {
                        // A page with items is appended. An empty page turns load-more off, and it
                        // stays off until the scroll listener sees the list end fit on screen
                        // again.
                        if (pendingFooterContents.size()>0) {
                            adapter.addFooterData(pendingFooterContents);
                            pendingFooterContents.clear();
                        }else if (pendingFooterContents.size()==0){
                            adapter.setNeedLoadMore(false);
                        }
                        loadingMore = false;
                    }
                    break;
                case 3:
                    // The new content is handed over through the application object instead of the
                    // message, and is taken and cleared so it is added once.
                    TiSocialContent content = HuiyouApplication.getInstance().lastContent;
                    HuiyouApplication.getInstance().lastContent = null;
                    adapter.addHeaderData(content);
                    // Without header 9 the item is a new post and the list jumps to the top. With
                    // header 9, that id names an existing item, whose commentCounts[1] goes up by
                    // one and whose row is redrawn.
                    if (msg.getHeader((byte) 9) == null)
                        recyclerView.scrollToPosition(0);
                    else {
                        TiSocialContent socialContent = adapter.getItem(msg.getHeader((byte) 9).getLong());
                        if (socialContent!=null){
                            socialContent.commentCounts[1]++;
                            adapter.notifyItemChanged(adapter.getItemPosition(msg.getHeader((byte) 9).getLong()));
                        }
                    }
                    break;
                case 4:
                    if (msg.getHeader(TiHeaderType.Key) != null) {
                        long id = msg.getHeader(TiHeaderType.Key).getLong();
                        adapter.update(id);
                    }
                    break;
                case 5:
                    if (msg.getHeader(TiHeaderType.Key) != null) {
                        long id = msg.getHeader(TiHeaderType.Key).getLong();
                        adapter.remove(id);
                        // When the last item is removed, a layout pass is requested on the next
                        // loop turn so the emptied list is redrawn.
                        if (adapter.getItemCount()==0){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.requestLayout();
                                }
                            });
                        }
                    }
                    break;
                case 6:
                    doubleClickRefresh();
                    break;
                case 7:
                    // Header 10 carries a serialized TiUserInfo, as sent by recommendEvent, and it
                    // is placed at the top of the list.
                    TiHeader headerPraise = msg.getHeader((byte) 10);
                    if (headerPraise!=null){
                        TiUserInfo info = TiObjectConverter.getObject(TiUserInfo.class,headerPraise.getValue());
                        if (info!=null){
                            adapter.addHeaderData(info);
                            recyclerView.scrollToPosition(0);
                        }
                    }
                    break;
                case 8:
                    adapter.addMyComment(msg);
                    break;


                default:
                    break;
            }
        }
    };
    private TiBroadcastListener doubleClickListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // Any Index value triggers the refresh; the value sent by SocialMainFragment is not
            // checked here.
            if (msg.getHeader(TiHeaderType.Index)!=null){
                doubleClickRefresh();
            }
        }
    };
    /**
     * Both steps are posted to the handler, so they run after the current callback returns.
     * Without a network connection no request is made; the dialog is shown only if it is neither
     * marked hidden nor already showing.
     */
    public void doubleClickRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
        if (TiNetworkChangeReceiver.NetWorkAvailable(getContext())) {
            handler.post(refreshTask);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!netDialog.isHideDialog() && !netDialog.isShowing()) {
                        netDialog = new CheckNetDialog(context);
                        netDialog.show();
                    }
                }
            });

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The ViewPager calls this when the page becomes current, and that can happen before or
        // after onResume, so both paths go through refreshIfReady.
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            refreshIfReady();
        }
    }

    /**
     * All four flags must be true. For example, if the visible hint arrives first, nothing
     * happens; the later onResume finds every flag set and refreshes once, and clearing
     * pendingInitialLoad stops any further automatic refresh.
     */
    private void refreshIfReady() {
        if (pendingInitialLoad && visibleToUser && resumed && viewCreated) {
            pendingInitialLoad = false;
            doubleClickRefresh();
        }
    }

    /**
     * Staging lists filled by the network callback and drained by messageListener cases 1 and 2.
     */
    private ArrayList<TiSocialContent> pendingHeaderContents = new ArrayList<>();
    private ArrayList<TiSocialContent> pendingFooterContents = new ArrayList<>();

    //刷新任务
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The request is sent only when refreshLayout.show() returns true. Long.MAX_VALUE as
            // lastID asks for the newest page.
            if (refreshLayout.show()) {
                loadContentList(Long.MAX_VALUE, true);
            }
        }
    };
    //刷新接口
    private PullToRefreshLayout.OnRefreshListener refreshCallback =new PullToRefreshLayout.OnRefreshListener() {
                // A pull gesture starts the same newest-page request as refreshTask.
                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                    loadContentList(Long.MAX_VALUE, true);
                }

                // Left empty because paging is started by scrollListener, not by the pull layout.
                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                }
            };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Divider lines come from an item decoration. Change animations are turned off so that
        // notifyItemChanged, for example after a comment count bump, redraws the row without a
        // crossfade.
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_social, container, false);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(refreshCallback);
        recyclerView = (PullableRecyclerView) rootView.findViewById(R.id.community_list);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context).color(ContextCompat.getColor(getContext(), R.color.divider_color))
                .size(getResources().getDimensionPixelSize(R.dimen.recyclerview_divider)).margin(0, 0).build());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        contentList.clear();
        // Cached rows for readContentType are loaded, from the newest down, before the adapter is
        // created.
        contentList.addAll(SocialDbProcesser.getContentsAfter(readContentType,Long.MAX_VALUE));
        adapter = new SocialContentAdapter(container.getContext(), layoutManager, contentList);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // Last of the four flags that refreshIfReady checks.
        viewCreated = true;
        return rootView;
    }

    //滑到底部加载
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Runs only when the last adapter item is visible. The child index is last minus first
            // visible position; for example, with positions 3 to 7 on screen, child 4 is the last
            // row. If that row's bottom fits inside the list height, load-more is turned back on.
            if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                if (SocialContentListFragment.this.recyclerView.getChildAt(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()) != null &&
                        SocialContentListFragment.this.recyclerView.getChildAt(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition()).getBottom() <= SocialContentListFragment.this.recyclerView.getMeasuredHeight()) {
                    adapter.setNeedLoadMore(true);
                }
                // The next page starts from the adapter's last loaded id, and only when no other
                // page request is running.
                if (!loadingMore && adapter.getNeedLoadMore()) {
                    loadingMore = true;
                    loadContentList(adapter.getLoadLastID(), false);
                }
            }
        }
    };

    private PullToRefreshLayout refreshLayout;

    /**
     * Sets both types, so a later setReadContentType call can make the fragment read a different
     * type while still tagging messages with this one.
     */
    public void setSocialContentType(int socialContentType) {
        this.socialContentType = socialContentType;
        this.readContentType = socialContentType;
    }

    public void setReadContentType(int readContentType) {
        this.readContentType = readContentType;
    }

    /**
     * With refresh true the result replaces the top of the list; with false it is appended after
     * lastID. A null list means failure, handled on the handler thread.
     */
    private void loadContentList(long lastID, final boolean refresh) {
        SocialWorker.getContentList(readContentType, lastID, new SocialGetContentListWorker.Callback() {
            @Override
            public void callback(ArrayList<TiSocialContent> list) {
                // Results are parked first and applied by messageListener once the broadcast comes
                // back, tagged with header 7 so only lists reading this type take it.
                if (list != null) {
                    if (refresh) {
                        pendingHeaderContents.addAll(list);
                        TiMessage msg = new TiMessage((byte) 1);
                        msg.addHeader(TiHeaderType.Type, socialContentType);
                        msg.addHeader((byte) 7, readContentType);
                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                    } else {
                        pendingFooterContents.addAll(list);
                        TiMessage msg = new TiMessage((byte) 2);
                        msg.addHeader(TiHeaderType.Type,socialContentType);
                        msg.addHeader((byte) 7,readContentType);
                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                    }
                } else { // 失败
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // a failed page is asked again at the next scroll to the bottom
                            if (!refresh)
                                loadingMore = false;
                            // once the fragment has left its activity there is nothing to show
                            if (getActivity() == null)
                                return;
                            // Closes a running pull animation with the failure code 1 before the
                            // network dialog is considered.
                            if (refreshLayout.getState() == 2) {
                                refreshLayout.refreshFinish(1);
                            }
                            if (!netDialog.isHideDialog() && !netDialog.isShowing()) {
                                netDialog= new CheckNetDialog(context);
                                netDialog.show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles the reply to the request built in setNeedRecommendUserInfo. A user found in header
     * 10 is sent back as local message 7, which messageListener case 7 puts at the top of the
     * list.
     */
    private TiBroadcastEvent recommendEvent = new TiBroadcastEvent() {
        @Override
        public void responseReceived(TiBroadcast trans, TiResponse rsp) {
            Log.d("recommend", rsp.toString());
            if (rsp.getHeader((byte) 10)!=null){
                final TiUserInfo u = TiObjectConverter.getObject(TiUserInfo.class,rsp.getHeader((byte) 10).getValue());
                if (u!=null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TiRequest msg = new TiRequest((byte) 7);
                            msg.addHeader(TiHeaderType.Type,socialContentType);
                            msg.addHeader(u,(byte) 10);
                            TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE,msg);
                        }
                    });
                }
            }
        }

        @Override
        public void timeOut(TiBroadcast trans) {

        }
    };
    /**
     * Enables recommendations for this fragment. The callback is only stored here; each later
     * matching refresh sends a service request with event 120, answered through recommendEvent.
     */
    public void setNeedRecommendUserInfo(){
         recommendCallback = new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                TiRequest req = new TiRequest(TiRequestMethod.Service);
                req.setEvent(120);
                TiBroadcast broadcast = TiBroadcast.create(req);
                broadcast.setEvent(recommendEvent);
                broadcast.sendRequest();
            }
        };
    }
    /**
     * Scrolls the list vertically by y pixels; it needs the view created first.
     */
    public void setRecyclerViewScrollBy(int y){
        recyclerView.scrollBy(0,y);
    }
}
