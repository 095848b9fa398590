/*
 * Shows the signed-in user's red-envelope totals and a paged list of either received or sent
 * records, both held in one adapter. loadData fills the header, requests the summary and loads the
 * first received page. Tapping the received or sent tile recolors the tiles and reloads the first
 * page of that list, and pull-to-refresh reloads the first page of whichever list the adapter's
 * state model currently reports (1 for received, 2 for sent). Scrolling to the last row while idle
 * appends the next page, starting from the adapter's last id. Every network result is posted
 * through the main-thread handler before views or the adapter are touched, and isLoadingMore is
 * shared between the scroll listener and the result handlers so scrolling starts only one
 * next-page request at a time.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBasiceBounsModel;
import net.alvolia.meetyou.models.TiBonusHistory;
import net.alvolia.meetyou.models.TiBonusPickHistory;
import net.alvolia.meetyou.models.TiBonusSummary;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.adapters.RedEnvelopeRecordAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableListView;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiDoubleCallback;

public class RedEnvelopeRecordActivity extends SwipeBackActivity implements View.OnClickListener {
    private ImageView cancelButton;
    private ImageView userHeadView;
    private TextView nicknameView;

    private RelativeLayout totalGetLayout;
    private TextView totalGetMoneyView;
    private TextView totalGetCountView;
    private RelativeLayout totalPutLayout;
    private TextView totalPutMoneyView;
    private TextView totalPutCountView;
    private TextView lookBalanceView;
    private PullToRefreshLayout refreshLayout;
    private PullableListView recordListView;
    private RedEnvelopeRecordAdapter adapter;

    private Handler handler;
    private ArrayList<TiBonusPickHistory> pickHistoryList;
    private ArrayList<TiBonusHistory> historyList;

    /**
     * True from when the scroll listener sends a next-page request until its result handler
     * finishes. Header (first-page) loads never set or clear it.
     */
    private boolean isLoadingMore;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_envelope_record);
        // Views, the adapter and the handler must exist before listeners are attached and data is
        // requested, because both steps dereference them.
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        cancelButton = (ImageView) findViewById(R.id.toolbar_left_cancel);

        userHeadView = (ImageView)findViewById(R.id.iv_record_user_head);
        nicknameView = (TextView)findViewById(R.id.tv_record_comes);
        totalGetLayout = (RelativeLayout)findViewById(R.id.rl_record_total_get);
        totalPutLayout = (RelativeLayout)findViewById(R.id.rl_record_total_put);
        totalGetMoneyView = (TextView)findViewById(R.id.tv_record_total_get_money);
        totalGetCountView = (TextView)findViewById(R.id.tv_record_total_get_count);
        totalPutMoneyView = (TextView)findViewById(R.id.tv_record_total_put_money);
        totalPutCountView = (TextView)findViewById(R.id.tv_record_total_put_count);

        lookBalanceView = (TextView)findViewById(R.id.tv_record_look_balance);

        recordListView = (PullableListView)findViewById(R.id.lv_record_record);

        adapter = new RedEnvelopeRecordAdapter(this);
        recordListView.setAdapter(adapter);

        // Created on the UI thread in onCreate, so it is bound to the main looper and every
        // Runnable posted from network callbacks runs where views may be changed.
        handler = new Handler();
        pickHistoryList = new ArrayList<TiBonusPickHistory>();
        historyList = new ArrayList<TiBonusHistory>();

        refreshLayout = (PullToRefreshLayout)findViewById(R.id.act_redenveloperecord_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    private void initListener() {
        cancelButton.setOnClickListener(this);
        totalGetLayout.setOnClickListener(this);
        totalPutLayout.setOnClickListener(this);
        lookBalanceView.setOnClickListener(this);
        recordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Paging fires only when scrolling has stopped, the last row is visible, no page
                // request is pending and the adapter still expects more data. For example, with 20
                // rows the last visible position must be 19, which is 20 - 1.
                if (i == SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == adapter.getCount() - 1
                        && !isLoadingMore && adapter.getNeedLoadMore()) {
                    // The adapter's state model decides which list is paged, so the next page
                    // always matches the list currently on screen.
                    if(adapter.getStateModel() == 1){
                        loadPickHistory(false, adapter.getLoadLastId());
                    }else {
                        loadHistory(false, adapter.getLoadLastId());
                    }
                    // Set after the request goes out. The result handlers clear it once a page
                    // request ends.
                    isLoadingMore = true;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    /**
     * onLoadMore is empty, so paging comes only from the scroll listener. A pull refresh asks for
     * a first page with id -1, which replaces the current list.
     */
    PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        }

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            if(adapter.getStateModel() == 1){
                loadPickHistory(true, -1);
            }else {
                loadHistory(true, -1);
            }
        }
    };

    private void loadData() {
        nicknameView.setText(LoginInfo.getInstance().userInfo.getNickName());
        String url = LoginInfo.getInstance().userInfo.getAvatar(true);
        // The avatar is loaded only when a URL exists, so a user without one keeps the layout's
        // default image.
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, userHeadView, Consts.BONUSROUNDIMGOPTION);
        }

        //收发汇总
        BonusProcessor.getBonusSummary(new TiCallback() {
            @Override
            public void process(Object o) {
                showSummary((TiBonusSummary) o);
            }

            public void showSummary(final TiBonusSummary tiBonusSummary) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tiBonusSummary != null) {
                            DecimalFormat df = new DecimalFormat(getString(R.string.money_format));
                            // Amounts are divided by 100 before formatting with the money_format
                            // pattern and getting the 元 suffix. For example, 1234 becomes 12.34
                            // before the pattern is applied.
                            totalGetMoneyView.setText(df.format(Double.valueOf(tiBonusSummary.receiveAmount).doubleValue()/100.0) + "元");
                            totalGetCountView.setText("收到" + tiBonusSummary.receiveCount + "个");
                            totalPutMoneyView.setText(df.format(Double.valueOf(tiBonusSummary.sendAmount).doubleValue()/100.0) + "元");
                            totalPutCountView.setText("发出" + tiBonusSummary.sendCount + "个");
                        }else {
                            // A null summary is treated as a failed request. The header values
                            // stay as they were, and a toast is shown.
                            HuiyouApplication.getInstance().shortToast("获取数据失败...");
                        }
                    }
                });
            }
        });

        //领取记录
        loadPickHistory(true, -1);
    }

    /**
     * isHeaderData true replaces the list with a first page, and false appends a later page. id is
     * the paging cursor, with -1 for the first page. The callback delivers the next cursor and the
     * page of records, and setDatatoAdapter with model 1 switches the adapter to the received
     * list.
     */
    private void loadPickHistory(final boolean isHeaderData, long id){
        //领取记录
        BonusProcessor.getBonusPickHistory(id, new TiDoubleCallback() {
            @Override
            public void process(Object o, Object o1) {
                // The callback passes untyped objects. The first is cast to the Long cursor and
                // the second to the page list.
                showPickHistory((Long) o, (ArrayList) o1);
            }

            public void showPickHistory(final Long id, final ArrayList<TiBasiceBounsModel> tiBonusPickHistories) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A received page that arrives after another list is shown is dropped.
                        if (!isHeaderData && adapter.getStateModel() != 1) {
                            isLoadingMore = false;
                            return;
                        }
                        if (tiBonusPickHistories != null) {
                            // An empty first page still replaces the list, so a refresh with no
                            // records shows an empty list. An empty later page turns paging off
                            // through setNeedLoadMore(false).
                            if (tiBonusPickHistories.size() == 0) {
                                if(isHeaderData) {
                                    // The refresh indicator is finished only when the layout
                                    // reports state 2. Success paths pass 0 to refreshFinish, and
                                    // the failure path passes 1.
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                    adapter.setDatatoAdapter(tiBonusPickHistories, 1);
                                }else {
                                    adapter.setNeedLoadMore(false);
                                    isLoadingMore = false;
                                }
                            } else {
                                // The cursor is saved only when a page has rows. A null cursor is
                                // stored as -1L.
                                if(id != null){
                                    adapter.setLastId(id);
                                }else {
                                    adapter.setLastId(-1L);
                                }

                                if(isHeaderData) {
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                    adapter.setDatatoAdapter(tiBonusPickHistories, 1);
                                }else {
                                    adapter.addDatatoAdapter(tiBonusPickHistories, 1);
                                    isLoadingMore = false;
                                }
                            }
                        }else {
                            // Clearing the flag after a failed next-page request lets a later
                            // scroll try again. A failed first-page request leaves the flag
                            // unchanged.
                            if (!isHeaderData) {
                                isLoadingMore = false;
                            }
                            if (refreshLayout.getState() == 2) {
                                refreshLayout.refreshFinish(1);
                            }
                            HuiyouApplication.getInstance().shortToast("获取数据失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Mirrors loadPickHistory for the sent list. It uses state model 2 in the adapter and the same
     * cursor, empty-page and failure rules.
     */
    private void loadHistory(final boolean isHeaderData, long id){
        //发放记录回调
        BonusProcessor.getBonusHistory(id, new TiDoubleCallback() {
            @Override
            public void process(Object o, Object o1) {
                showHistory((Long) o, (ArrayList) o1);
            }

            public void showHistory(final Long id, final ArrayList<TiBasiceBounsModel> tiBonusHistories) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A sent page that arrives after another list is shown is dropped.
                        if (!isHeaderData && adapter.getStateModel() != 2) {
                            isLoadingMore = false;
                            return;
                        }
                        if (tiBonusHistories != null) {
                            // An empty first page clears the sent list. An empty later page
                            // disables further paging.
                            if (tiBonusHistories.size() == 0) {
                                if(isHeaderData) {
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                    adapter.setDatatoAdapter(tiBonusHistories, 2);
                                }else {
                                    adapter.setNeedLoadMore(false);
                                    isLoadingMore = false;
                                }
                            } else {
                                // The cursor returned with this non-empty page becomes the
                                // starting point for the next scroll-triggered request.
                                if(id != null){
                                    adapter.setLastId(id);
                                }else {
                                    adapter.setLastId(-1L);
                                }

                                if(isHeaderData) {
                                    if (refreshLayout.getState() == 2) {
                                        refreshLayout.refreshFinish(0);
                                    }
                                    adapter.setDatatoAdapter(tiBonusHistories, 2);
                                }else{
                                    adapter.addDatatoAdapter(tiBonusHistories, 2);
                                    isLoadingMore = false;
                                }
                            }
                        }else {
                            // Only a next-page failure releases the paging flag. Either failure
                            // finishes a running refresh with 1 and shows a toast.
                            if (!isHeaderData) {
                                isLoadingMore = false;
                            }
                            if (refreshLayout.getState() == 2) {
                                refreshLayout.refreshFinish(1);
                            }
                            HuiyouApplication.getInstance().shortToast("获取数据失败");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.toolbar_left_cancel:
                finish();
                break;
            case R.id.rl_record_total_get:
                // The chosen tile gets the red_toolbar background with white text, and the other
                // tile is reset to white with text_color. The highlight changes at once, before
                // the list data arrives.
                totalGetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.red_toolbar));
                totalGetMoneyView.setTextColor(ContextCompat.getColor(this, R.color.white));
                totalGetCountView.setTextColor(ContextCompat.getColor(this, R.color.white));
                totalPutLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                totalPutMoneyView.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                totalPutCountView.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                switchTab(true);
                break;
            case R.id.rl_record_total_put:
                totalGetLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                totalGetMoneyView.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                totalGetCountView.setTextColor(ContextCompat.getColor(this, R.color.text_color));
                totalPutLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.red_toolbar));
                totalPutMoneyView.setTextColor(ContextCompat.getColor(this, R.color.white));
                totalPutCountView.setTextColor(ContextCompat.getColor(this, R.color.white));
                switchTab(false);
                break;
            case R.id.tv_record_look_balance:
                // Opens the wallet screen on top of this one without finishing it.
                Intent i = new Intent(this, MyWalletActivity.class);
                startActivity(i);
                break;
        }
    }

    /**
     * Each tap reloads the first page, even when that list is already shown. The adapter changes
     * its state model only when the result arrives, so a pull refresh before then reloads the old
     * list.
     */
    private void switchTab(boolean isGet) {
        if(isGet){
            loadPickHistory(true, -1);
        }else {
            loadHistory(true, -1);
        }
    }
}
