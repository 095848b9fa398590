/*
 * Shows paged search results as either users or guilds, and the "title" intent extra picks which
 * of three modes runs. onCreate decodes an optional search model, and loadData sets the toolbar
 * title and asks getContent(true) for the first page. Pull-to-refresh clears the cursors and
 * reloads the first page. Scrolling to the last row while idle asks getContent(false) for the next
 * page. Network callbacks switch to the UI thread, where they replace or append adapter rows, move
 * the cursor or page number and clear isLoading. Two modes page by cursor, and the third searches
 * by resources first, then pages by keyword and page number.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiSearchModel;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.MyGuildRecommendAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableListView;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.Consts;

public class MyGuildDetailsSearchResoultActivity extends SwipeBackActivity implements
        AdapterView.OnItemClickListener {
    private PullableListView listView;
    private MyGuildRecommendAdapter recommendAdapter;
    /**
     * Stops overlapping load-more requests. The scroll listener raises it after issuing a request,
     * and the callbacks clear it.
     */
    private boolean isLoading;
    private TiToolbar toolbar;

    private PullToRefreshLayout refreshLayout;
    private String searchKeyword;
    /**
     * Cursor returned by the user search. null asks for the first page.
     */
    private Long userCursor;
    /**
     * Id of the last guild received. null asks for the first page.
     */
    private Long guildCursor;
    /**
     * Stays an empty model when the intent carries no "SEARCH_MODEL" extra.
     */
    private TiSearchModel searchModel = new TiSearchModel();
    /**
     * Stays empty unless the intent has a "title" extra. An empty title matches neither literal,
     * so the guild-search branch is used.
     */
    private String pageTitle = "";
    /**
     * Page number for the keyword-based follow-up pages. It is reset to 1 after each resource
     * search and goes up only when a page brings rows.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guild_details_search_resoult);
        // The model arrives as a byte array and is rebuilt with TiObjectConverter.
        if (getIntent().hasExtra("SEARCH_MODEL")) {
            searchModel = TiObjectConverter.getObject(TiSearchModel.class, getIntent().getByteArrayExtra("SEARCH_MODEL"));
        }
        // Views must be looked up first, because loadData writes the toolbar title and the
        // callbacks started by getContent use the adapter and refreshLayout.
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        listView = (PullableListView) findViewById(R.id.lv_myguild_recommend);
        recommendAdapter = new MyGuildRecommendAdapter(this);
        listView.setAdapter(recommendAdapter);

        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
    }

    private void loadData() {
        if(getIntent().hasExtra("title")){
            pageTitle = getIntent().getStringExtra("title");
            toolbar.setMidTitle(pageTitle);
        }
        // Each branch loads the first page with getContent(true). For example, with no "title"
        // extra, pageTitle stays "" and the else branch clears guildCursor.
        if(pageTitle.equals("查找结果")){
            userCursor = null;
            getContent(true);
        }else if(pageTitle.equals("资源所有人")){
            getContent(true);
        }else{
            guildCursor = null;
            getContent(true);
        }
    }

    private void initListener() {
        listView.setOnItemClickListener(this);
        refreshLayout.setOnRefreshListener(refreshListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling comes to rest on the adapter's last row. For example,
                // with 21 items, the last visible position must be 20.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == recommendAdapter.getCount() - 1) {
                    if (isLoading) return;
                    // The adapter's load-more flag is cleared once a later page comes back empty.
                    // Only a refresh turns it back on.
                    if (!recommendAdapter.getNeedLoadMore()) {
                        return;
                    }
                    getContent(false);
                    isLoading = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
    /**
     * A refresh resets both cursors and turns load-more back on before reloading. onLoadMore is
     * empty because paging is driven by the scroll listener.
     */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            userCursor = null;
            guildCursor = null;
            recommendAdapter.setNeedMore(true);
            getContent(true);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        }
    };

    /**
     * isHeaderData true replaces the adapter's rows with a first page, and false appends the next
     * page. The branch taken depends only on pageTitle.
     */
    private void getContent(final boolean isHeaderData) {
        if(pageTitle.equals("查找结果")){
            final ArrayList<TiUserInfo> infos = new ArrayList<>();
            // The service fills infos and passes the next cursor as a Long to the callback.
            ServiceProcessor.searchUserByConditions(searchModel, userCursor, infos, new TiCallback() {
                @Override
                public void process(Object o) {
                    handleUserCursor((Long) o);
                }

                public void handleUserCursor(final Long aLong) {
                    // A negative cursor is treated as failure, and any other value becomes the
                    // cursor for the next request.
                    if (aLong >= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userCursor = aLong;
                                if (isHeaderData) {
                                    // Every user path in this class passes 2 as the adapter's type
                                    // argument, and the guild paths pass 1.
                                    recommendAdapter.setUserToAdapter(infos, 2);
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                } else {
                                    // An empty appended page turns load-more off, so scrolling to
                                    // the end stops making requests.
                                    if (infos.size() > 0) {
                                        recommendAdapter.addUserToAdapter(infos, 2);
                                    } else if (infos.size() == 0) {
                                        recommendAdapter.setNeedMore(false);
                                    }
                                    isLoading = false;
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The failure paths end the refresh with 1, and the success paths
                                // use 0. Either is done only while the layout reports state 2.
                                if (refreshLayout.getState() == 2) {
                                    refreshLayout.refreshFinish(1);
                                }
                                HuiyouApplication.getInstance().shortToast("请求数据失败");
                                isLoading = false;
                            }
                        });
                    }
                }
            });
        }else if(pageTitle.equals("资源所有人")){
            if (isHeaderData){
                final ArrayList<TiUserInfo> tiUserInfos = new ArrayList<>();
                // The resource list is read from PersonalSetResourceActivity's static instance.
                // The callback gets a keyword string, and null means failure.
                ServiceProcessor.searchUserByReousrces(PersonalSetResourceActivity.instance.resList,tiUserInfos,new TiCallback() {
                    @Override
                    public void process(Object o) {
                        handleResourceKeyword((String) o);
                    }
                    public void handleResourceKeyword(String keyword){
                        if(keyword!=null){
                            // The keyword is stored so that later pages can be fetched with
                            // getMoreSearchResults, starting again from page 1.
                            searchKeyword = keyword;
                            page = 1;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recommendAdapter.setUserToAdapter(tiUserInfos, 2);
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                    isLoading = false;
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(1);
                                    }
                                    HuiyouApplication.getInstance().shortToast("请求数据失败");
                                    isLoading = false;
                                }
                            });
                        }
                    }
                });
            }else {
                final ArrayList<TiUserInfo> tiUserInfos = new ArrayList<>();
                // A Boolean true means success, and null or false goes to the failure branch.
                ServiceProcessor.getMoreSearchResults(searchKeyword, page, tiUserInfos, new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean aBoolean) {
                        if (aBoolean!=null&&aBoolean){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tiUserInfos.size() > 0) {
                                        recommendAdapter.addUserToAdapter(tiUserInfos, 2);
                                        // The page moves on only when rows arrived. For example,
                                        // page 1 bringing 10 rows makes page 2. An empty page
                                        // leaves page as it is and turns load-more off.
                                        page++;
                                    } else if (tiUserInfos.size() == 0) {
                                        recommendAdapter.setNeedMore(false);
                                    }
                                    isLoading = false;
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HuiyouApplication.getInstance().shortToast("请求数据失败");
                                    isLoading = false;
                                }
                            });
                        }
                    }
                });
            }
        }else {
            // The callback gets the guild list itself, and null means failure.
            ServiceProcessor.searchGuildByConditions(searchModel, guildCursor, new TiCallback() {
            @Override
            public void process(Object o) {
                handleGuildResult((ArrayList<TiGuildInfo>) o);
            }
            public void handleGuildResult(final ArrayList<TiGuildInfo> arrayList){
                if(arrayList!=null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(arrayList.size()>0){
                                // The next cursor is the id of the page's last guild. For example,
                                // ids 5, 9 and 14 set guildCursor to 14.
                                guildCursor = arrayList.get(arrayList.size()-1).getId();
                                if(isHeaderData){
                                    recommendAdapter.setGuildToAdapter(arrayList, 1);
                                    if(refreshLayout.getState() == 2){
                                        refreshLayout.refreshFinish(0);
                                    }
                                }else if(arrayList.size()>0){
                                    recommendAdapter.addGuildToAdapter(arrayList, 1);
                                }else{
                                    recommendAdapter.setNeedMore(false);
                                }
                            }else{
                                // On an empty page, a first-page load clears the list by setting
                                // the empty result. Load-more is turned off either way.
                                if(isHeaderData){
                                    recommendAdapter.setGuildToAdapter(arrayList, 1);
                                }
                                recommendAdapter.setNeedMore(false);
                                if(refreshLayout.getState() == 2){
                                    refreshLayout.refreshFinish(0);
                                }
                            }
                            isLoading = false;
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
        });}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Taps on the adapter's last row are ignored.
        if (position != recommendAdapter.getCount() - 1){
            // Both user modes open the contact page for the tapped user. Guild mode opens the
            // guild introduction page instead.
            if(pageTitle.equals("查找结果")||pageTitle.equals("资源所有人")){
                ContactDetailActivity.goToContactDetailActivity(MyGuildDetailsSearchResoultActivity.this, (TiUserInfo) recommendAdapter.getItem(position));
            }else {
                StringBuilder sb = new StringBuilder();
                sb.append(Consts.GUILD_INTRODUCTION_URL).append("guildid=")
                        .append(String.valueOf(recommendAdapter.getItem(position).getId())).append("&userid=")
                        .append(LoginInfo.getInstance().userInfo.getId()).append("&isjoin=");
                // isJoin becomes true when the tapped guild's id equals the id of any guild in the
                // logged-in user's list, and it is appended as "true" or "false".
                Boolean isJoin = false;
                if (LoginInfo.getInstance().userInfo.guilds != null && LoginInfo.getInstance().userInfo.guilds.size() > 0) {
                    for (final TiGuildInfo infoItem : LoginInfo.getInstance().userInfo.guilds) {
                        if (recommendAdapter.getItem(position).getId() == infoItem.getId()) {
                            isJoin = true;
                            break;
                        }
                    }
                }
                sb.append(isJoin);
                Intent intent = new Intent(this, GuildIntroductionActivity.class);
                intent.putExtra("_URL", sb.toString());
                startActivity(intent);
            }
        }
    }
}
