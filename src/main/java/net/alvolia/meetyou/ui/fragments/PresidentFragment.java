/*
 * Shows the guild-leader list in a pull-to-refresh RecyclerView. The first load runs once, from
 * whichever of onResume or setUserVisibleHint first finds the page visible with its view built.
 * firstLoad is cleared only when refreshLayout.show() returns true. Each load calls
 * ServiceProcessor.getGuildLeaders and replaces the shared list on the UI thread. While the
 * fragment is resumed, a MAIN_DOUBLE_CLICK broadcast with Index header 4 scrolls to the top and
 * reloads.
 */
package net.alvolia.meetyou.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.PresidentFragmentAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableRecyclerView;

public class PresidentFragment extends Fragment {

    private PullToRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PresidentFragmentAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * The adapter is given this same list instance, which loads clear and refill in place.
     */
    private ArrayList<TiUserInfo> guildLeaders = new ArrayList<>();
    private boolean firstLoad;

    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // Messages without an Index header are ignored, which keeps getInt from being called
            // on null.
            if (msg.getHeader(TiHeaderType.Index) == null) return;
            if (msg.getHeader(TiHeaderType.Index).getInt() == 4) {
                recyclerView.scrollToPosition(0);
                // A reload starts only when show() returns true.
                if (refreshLayout.show()) {
                    loadGuildLeaders(null, true);
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLoad = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the container's context, so container must be non-null here.
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_social, container, false);

        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(refreshListener);

        recyclerView = (PullableRecyclerView) rootView.findViewById(R.id.community_list);
        layoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new PresidentFragmentAdapter();
        adapter.setList(guildLeaders);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so double-click broadcasts are handled only
        // while the fragment is resumed.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_DOUBLE_CLICK, broadcastListener);
        if (getUserVisibleHint() && firstLoad && refreshLayout.show()) {
            loadGuildLeaders(null, true);
            firstLoad = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // refreshLayout is null when this runs before onCreateView; in that case onResume does the
        // first load later.
        if (isVisibleToUser && firstLoad && refreshLayout != null) {
            if (refreshLayout.show()) {
                loadGuildLeaders(null, true);
                firstLoad = false;
            }
        }
    }

    /**
     * id is passed through to the service call; every caller passes null.
     */
    private void loadGuildLeaders(Long id, boolean isHeaderData) {
        ServiceProcessor.getGuildLeaders(id, new TiCallback() {
            @Override
            public void process(Object o) {
                // The callback result is cast unchecked to a list of TiUserInfo.
                handleLeaders((ArrayList<TiUserInfo>) o);
            }

            public void handleLeaders(final ArrayList<TiUserInfo> tiUserInfos) {
                FragmentActivity activity = getActivity();
                // A null result or a detached fragment skips the update entirely.
                if (tiUserInfos != null && activity != null) {
                    // The list, adapter and refresh layout are updated inside runOnUiThread, since
                    // views must be changed on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            guildLeaders.clear();
                            guildLeaders.addAll(tiUserInfos);
                            adapter.setList(guildLeaders);
                            adapter.notifyDataSetChanged();
                            // refreshFinish(0) is called only when the layout's state equals 2.
                            if (refreshLayout.getState() == 2) {
                                refreshLayout.refreshFinish(0);
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_DOUBLE_CLICK, broadcastListener);
    }

    /* ************** PullToRefreshLayout ************** */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // A pull-down refresh does the same full reload as the first load.
            loadGuildLeaders(null, true);
        }

        // Load-more does nothing, so the list only ever changes through a full reload.
        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        }
    };

    /* ************** PullToRefreshLayout ************** */
}
