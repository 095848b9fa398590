/*
 * Shows one social post with its comments, forwards, likes and bonuses in a pull-to-refresh list,
 * where the post view and a tab row are the first two list headers. The post comes from the static
 * _mainContent handed over before launch or, when that is null, from SocialWorker.getContent using
 * the "contentID" extra; setupContentViews runs only once _content is set. Local broadcasts on
 * SOCIAL_CONTENT_UPDATE keep the counts, the like state and the list in step across screens, and
 * this screen sends them itself after a like or a delete. Tab clicks set the adapter state 1 to 4
 * and slide two indicator lines, and scrolling to the end pages in more rows for that state. An
 * input bar opens on MAIN_SOCIAL_INPUTBAR broadcasts while the screen is resumed and closes on
 * touches over the list.
 */
package net.alvolia.meetyou.ui.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.util.DraftCache;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentLike;
import net.alvolia.meetyou.models.TiSocialOrder;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.SocialCommentType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.SocialMainContentListViewAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableListView;
import net.alvolia.meetyou.ui.controls.SocialContentView;
import net.alvolia.meetyou.ui.controls.TiSocial_InputBar;

/**
 * Description:社群主内容页
 */
public class SocialMainContentActivity extends SwipeBackActivity {
    /**
     * onActivityResult matches this request code; with RESULT_OK the result data carries a
     * "commentid" long and a serialized "socialorder" byte array.
     */
    public static final int PAY_BONUS_FOR_SOCIAL_REQUEST_CODE = 3;
    /**
     * Handoff slot that callers fill before starting the screen. onCreate moves it into _content
     * and sets it back to null, so the static does not keep holding the post and a later launch
     * that leaves it empty fetches by id instead.
     */
    public static TiSocialContent _mainContent;
    /**
     * Read from the "anonymous" extra. It picks socialType 2 for fetched non-event posts and is
     * also passed to the adapter and to the post-comment screen.
     */
    private boolean anonymous;
    /**
     * The hide* texts are the pinned copy of the tab row shown through commentsLayout, and the
     * header* texts sit in the list header; updateCounts writes the same labels to both.
     */
    private TextView hideCommentsText, hideForwardText, hideLikeText, hideBonusText, headerCommentsText, headerForwardText, headerLikeText, headerBonusText, bottomLikeText;
    /**
     * bottomLineHide and headerBottomLine are the two tab indicators. They are always sized and
     * moved together, so the pinned row and the header row point at the same tab.
     */
    private View bottomLineHide, headerBottomLine, headerView, bottomLayout;
    private RelativeLayout rewardLayout, likeLayout, commentsClickLayout, forwardLayout, commentsLayout, rootLayout;
    /**
     * Window x of the tab the indicators currently sit under. moveIndicator uses it as the
     * animation start point.
     */
    private float lastLineX;
    private PullableListView listView;
    private SocialContentView contentView;
    /**
     * Model shared by the whole screen and changed in place by the like, delete and broadcast
     * handlers. commentCounts holds comments, forwards, likes and bonuses at indexes 0 to 3, which
     * matches updateCounts and the adapter states 1 to 4.
     */
    private TiSocialContent _content;
    /**
     * Id of the current user's like entry, or -1 when updateLikeState finds none; the like button
     * sends it to deletedComments to undo the like.
     */
    private long myLikeCommentId;
    /**
     * Created on the main thread in onCreate. Network callbacks post their UI work through it.
     */
    private Handler handler;
    private TiSocial_InputBar inputBar;
    /**
     * loadingMore blocks a second page request until the first one answers. While firstLoad is
     * true, each alignBottomLines run applies the "CommentType" extra; the first idle scroll to
     * the list end or a pull refresh clears it.
     */
    private boolean loadingMore, firstLoad, liked;
    private SocialMainContentListViewAdapter adapter;
    /**
     * Holds the same array as _content.commentCounts, not a copy, so it reflects in-place
     * increments and decrements.
     */
    private int[] commentCountCache;
    /**
     * Reacts only to messages whose Type and Key headers match this post's socialType and
     * contentId. Until _content is set, every message is ignored.
     */
    private TiBroadcastListener contentListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            TiHeader typeHeader = msg.getHeader(TiHeaderType.Type);
            TiHeader keyHeader = msg.getHeader(TiHeaderType.Key);
            if (_content != null && typeHeader != null && keyHeader != null && typeHeader.getInt() == _content.socialType && keyHeader.getLong() == _content.contentId) {
                // sendContentBroadcast(false) sends id 5, which closes the screen. It sends id 4
                // only after the model has already been changed, so the id 4 branch just redraws
                // from _content without fetching.
                if (msg.getId() == 5) {
                    finish();
                } else if (msg.getId() == 4) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLikeState();
                            updateCounts();
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else if (msg.getId() == 6) {
                    // For id 6 the post is fetched again through updateSocialContent, and the
                    // screen closes once that callback fires, whatever object it returns.
                    SocialContentView.updateSocialContent(_content, new TiCallback() {
                        @Override
                        public void process(Object o) {
                            handleUpdated((TiSocialContent) o);
                        }

                        public void handleUpdated(TiSocialContent tiSocialContent) {
                            finish();
                        }
                    });
                } else if (msg.getId() == 8) {
                    // For id 8 a comment built from the message headers is added to mycomments.
                    // The adapter is then given _content again so it can show the new entry, and
                    // the counts and like state are redrawn.
                    addMyComment(_content, msg);
                    adapter.setData(_content);
                    updateLikeState();
                    updateCounts();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Registered in onResume and removed in onPause, so only the screen in the foreground opens
     * its input bar.
     */
    private TiBroadcastListener inputListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            showInputBar(inputBar, msg);
        }
    };

    /**
     * The listener's work, shared with the event page's and the main frame's input bars.
     */
    static void showInputBar(TiSocial_InputBar inputBar, TiMessage msg) {
        // Messages without header 1 are ignored. A sender id of -1 opens the bar with no user, and
        // any other id is looked up in TiUserInfoMap. The commentId then picks the draft: 0
        // restores the draft saved under the contentId (for example contentCache.get(42) for post
        // 42), and any other value restores that comment's draft.
        if (msg != null && msg.getHeader((byte) 1) != null) {
            long fromId = msg.getHeader((byte) 1).getLong();
            int y = msg.getHeader((byte) 9).getInt();
            long contentId = msg.getHeader(TiHeaderType.Key).getLong();
            long commentId = msg.getHeader((byte) 3).getLong();
            int socialType = msg.getHeader(TiHeaderType.Type).getInt();
            if (fromId == -1) {
                inputBar.showTiSocial_InputBar(null, y, contentId, commentId, socialType);
            } else {
                inputBar.showTiSocial_InputBar(TiUserInfoMap.get(msg.getHeader((byte) 1).getLong()), y, contentId, commentId, socialType);
            }
            if (commentId == 0) {
                inputBar.getContentEdit().setText(DraftCache.instance.contentCache.get(contentId));
            } else {
                inputBar.getContentEdit().setText(DraftCache.instance.commentCache.get(commentId));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_main_content);
        // The handler has to exist before SocialWorker.getContent below can answer and post to it.
        handler = new Handler();
        firstLoad = true;
        hideCommentsText = (TextView) findViewById(R.id.comments_hide);
        hideForwardText = (TextView) findViewById(R.id.forward_hide);
        hideBonusText = (TextView) findViewById(R.id.bonus_hide);
        hideLikeText = (TextView) findViewById(R.id.like_hide);
        bottomLineHide = findViewById(R.id.bottom_line_hide);
        rewardLayout = (RelativeLayout) findViewById(R.id.reward_layout);
        likeLayout = (RelativeLayout) findViewById(R.id.socialcontent_like_layout);
        commentsClickLayout = (RelativeLayout) findViewById(R.id.comments_layout);
        forwardLayout = (RelativeLayout) findViewById(R.id.socialcontent_forward_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        bottomLikeText = (TextView) findViewById(R.id.praise_bottom_tv);
        commentsLayout = (RelativeLayout) findViewById(R.id.commentslayout);
        listView = (PullableListView) findViewById(R.id.community_list);
        rootLayout = (RelativeLayout) findViewById(R.id.act_socialmaincontent_rootlayout);
        inputBar = (TiSocial_InputBar) findViewById(R.id.act_socialmaincontent_socialinputbar);
        // init runs before setLayoutChanged so the bar is ready when the first layout change
        // arrives.
        inputBar.init();
        inputBar.setLayoutChanged(rootLayout, new TiSocial_InputBar.SocialInputBarChange() {
            @Override
            public void change() {
                // Example: with a root bottom of 1920 and a bar height of 400, heightDiff is 1520,
                // so a targetY of 1700 scrolls the list by 180 px over 200 ms. Nothing scrolls
                // when targetY is 0.
                int heightDiff = rootLayout.getRootView().getBottom() - inputBar.getHeight();
                if (heightDiff > 0 && inputBar.targetY != 0) {
                    listView.smoothScrollBy(inputBar.targetY - heightDiff, 200);
                }
            }
        });
        initHeaderView();
        // A missing "contentID" extra gives -1.
        anonymous = getIntent().getBooleanExtra("anonymous", false);
        long contentID = getIntent().getLongExtra("contentID", -1);
        if (contentID != -1 && !anonymous) {
        }
        // A post handed over this way keeps its own socialType. Only the fetch path below sets
        // socialType.
        this._content = _mainContent;
        _mainContent = null;
        if (this._content != null) {
            setupContentViews();
        } else {
            // The callback is not assumed to run on the main thread, so it posts to the handler.
            // Event posts get socialType 3, anonymous ones 2 and all others 1. A null result sets
            // nothing up, so the list stays empty and no click listeners are set.
            SocialWorker.getContent(contentID, new TiCallback() {
                @Override
                public void process(Object o) {
                    handleContent((TiSocialContent) o);
                }

                public void handleContent(final TiSocialContent result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _content = result;
                            if (_content != null) {
                                if (_content.contentType == TiSocialContent.EVENTTYPE) {
                                    _content.socialType = 3;
                                } else if (anonymous) {
                                    _content.socialType = 2;
                                } else {
                                    _content.socialType = 1;
                                }
                                setupContentViews();
                            }
                        }
                    });
                }
            });
        }
        // Registered here and removed in onDestroy, so updates still arrive while the screen is
        // paused or behind another screen.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.SOCIAL_CONTENT_UPDATE, contentListener);
    }

    private void initHeaderView() {
        // Inflated without a parent. setupContentViews adds it as the second list header, under
        // the post view.
        headerView = View.inflate(this, R.layout.item_communitycomments_header, null);
        headerCommentsText = (TextView) headerView.findViewById(R.id.comments);
        headerForwardText = (TextView) headerView.findViewById(R.id.forward);
        headerLikeText = (TextView) headerView.findViewById(R.id.like);
        headerBonusText = (TextView) headerView.findViewById(R.id.bonus);
        headerBottomLine = headerView.findViewById(R.id.bottom_line);
    }

    /**
     * Needs _content to be non-null, and each path in onCreate calls it once. Both headers are
     * added before setAdapter, because older ListView versions reject addHeaderView after an
     * adapter is set.
     */
    private void setupContentViews() {
        ((PullToRefreshLayout) findViewById(R.id.refresh_view)).setOnRefreshListener(refreshListener);
        hideCommentsText.setOnClickListener(tabClickListener);
        hideForwardText.setOnClickListener(tabClickListener);
        hideBonusText.setOnClickListener(tabClickListener);
        hideLikeText.setOnClickListener(tabClickListener);
        rewardLayout.setOnClickListener(bottomClickListener);
        likeLayout.setOnClickListener(bottomClickListener);
        commentsClickLayout.setOnClickListener(bottomClickListener);
        forwardLayout.setOnClickListener(bottomClickListener);
        adapter = new SocialMainContentListViewAdapter(this, anonymous, 1, _content);
        initContentView();
        headerCommentsText.setOnClickListener(headerClickListener);
        headerForwardText.setOnClickListener(headerClickListener);
        headerLikeText.setOnClickListener(headerClickListener);
        headerBonusText.setOnClickListener(headerClickListener);
        listView.addHeaderView(contentView);
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The two headers take positions 0 and 1, so the last data row sits at
                // adapter.getCount() + 1. For example, with 10 rows the list end is position 11.
                // With no rows that position is the tab header itself.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == adapter.getCount() + 1) {
                    if (!loadingMore && adapter.getNeedLoadMore()) {
                        loadMoreComments();
                    }
                    if (firstLoad) {
                        alignBottomLines();
                        firstLoad = false;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The pinned tab row appears once the post view at position 0 has scrolled off,
                // and hides again when the post comes back.
                if (firstVisibleItem >= 1) {
                    commentsLayout.setVisibility(View.VISIBLE);
                } else {
                    commentsLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list closes an open input bar. Returning false lets the list
                // still scroll and handle clicks.
                if (inputBar != null && inputBar.getVisibility() == View.VISIBLE) {
                    inputBar.hideTiSocial_InputBar();
                }
                return false;
            }
        });
        updateCounts();
        updateLikeState();
        commentsLayout.setVisibility(View.VISIBLE);
        // A post of DELETEDTYPE loses the bottom action bar, so it cannot be liked, commented on
        // or forwarded from here.
        updateBottomVisibility();
        // The forward tab is hidden in both rows, while its click handlers stay registered.
        hideForwardViews();
    }

    private void initContentView() {
        contentView = new SocialContentView(this);
        // The main-content style is set before setContent, so the post is bound in that style.
        contentView.setMainContentStyle();
        contentView.setContent(_content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, inputListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The input bar is closed before the listener is removed, so a paused screen does not keep
        // it open.
        if (inputBar.getIsVisibility()) {
            inputBar.hideTiSocial_InputBar();
        }
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, inputListener);
    }

    @Override
    protected void onDestroy() {
        // The content listener is removed before the input bar is disposed and the static
        // SocialContentView.state flag is reset to false.
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.SOCIAL_CONTENT_UPDATE, contentListener);
        inputBar.dispose();
        SocialContentView.state = false;
        super.onDestroy();
    }

    private void alignBottomLines() {
        // Posting defers the work until after layout, when the comments tab has a measured width
        // and a window position. Both indicators become 2 px lines as wide as the comments tab,
        // pinned to the parent bottom with a left margin at that tab's window x.
        headerCommentsText.post(new Runnable() {
            @Override
            public void run() {
                int _comments_width = headerCommentsText.getMeasuredWidth();
                int[] location = new int[2];
                headerCommentsText.getLocationInWindow(location);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_comments_width, 2);
                params.leftMargin = location[0];
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                headerBottomLine.setLayoutParams(params);
                RelativeLayout.LayoutParams params_hide = new RelativeLayout.LayoutParams(_comments_width, 2);
                params_hide.leftMargin = location[0];
                params_hide.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomLineHide.setLayoutParams(params_hide);
                lastLineX = location[0];
                if (firstLoad) {
                    // CommentType 1 to 4 picks the starting tab: the adapter state is set first,
                    // then a click on the matching header text is posted so the indicators animate
                    // and the list jumps to the tab row. Any other value of 0 or more only sets
                    // the adapter state, and a missing extra (-1) selects comments.
                    final int showComments = getIntent().getIntExtra("CommentType", -1);
                    if (showComments > -1) {
                        adapter.setState(showComments);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                View v = null;
                                switch (showComments) {
                                    case 1:
                                        v = headerCommentsText;
                                        break;
                                    case 2:
                                        v = headerForwardText;
                                        break;
                                    case 3:
                                        v = headerLikeText;
                                        break;
                                    case 4:
                                        v = headerBonusText;
                                        break;
                                }
                                if (v != null) {
                                    tabClickListener.onClick(v);
                                }
                            }
                        });
                    } else {
                        adapter.setState(1);
                    }
                }
            }
        });
    }

    /**
     * The indicators are laid out under the comments tab, so translations are measured from that
     * tab's x. Example: comments at 40, indicators under forward at 220, like tapped at 400 gives
     * an animation from 180 to 360, and lastLineX becomes 400.
     */
    private void moveIndicator(float lineX) {
        int[] location = new int[2];
        headerCommentsText.getLocationInWindow(location);
        float targetY = lineX - location[0];
        animateTranslation(headerBottomLine, (lastLineX - location[0]), targetY);
        animateTranslation(bottomLineHide, (lastLineX - location[0]), targetY);
        lastLineX = lineX;
    }

    private void animateTranslation(View v, float fromX, float targetX) {
        // ObjectAnimator exists only from API level 11, so below that the indicators stay where
        // alignBottomLines put them.
        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator.ofFloat(v, "translationX", fromX, targetX).setDuration(300).start();
        }
    }

    private void loadMoreComments() {
        loadingMore = true;
        // Paging uses the adapter's current state and its last comment id as the cursor for this
        // post.
        SocialWorker.getComment(adapter.get_state(), adapter.getLastCommentID(), _content.contentId, new TiCallback() {
            @Override
            public void process(Object o) {
                handleComments((TiSocialContent) o);
            }

            public void handleComments(final TiSocialContent result) {
                if (result != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The state is read again when the result is posted, and the matching
                            // list from the result is appended to the adapter. loadingMore is
                            // cleared only after that, so no overlapping request starts in
                            // between.
                            switch (adapter.get_state()) {
                                case 1:
                                    adapter.updateSocialComments(result.comments);
                                    break;
                                case 2:
                                    adapter.updateSoicalForward(result.forwards);
                                    break;
                                case 3:
                                    adapter.updateSocialLike(result.likes);
                                    break;
                                case 4:
                                    adapter.updateSoicalBonus(result.bonuses);
                                    break;
                            }
                            loadingMore = false;
                        }
                    });
                } else {
                    // On failure the flag is cleared at once, so the next idle scroll at the list
                    // end retries, and the toast is posted to the main thread.
                    loadingMore = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SocialMainContentActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Serves the texts in the list header row. Unlike tabClickListener, it switches the tab
     * without scrolling the list.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int[] location = new int[2];
            int[] vLineLocation = new int[2];
            switch (v.getId()) {
                case R.id.comments:
                    headerCommentsText.getLocationInWindow(location);
                    headerBottomLine.getLocationInWindow(vLineLocation);
                    moveIndicator(location[0]);
                    adapter.setState(1);
                    break;
                case R.id.forward:
                    headerForwardText.getLocationInWindow(location);
                    headerBottomLine.getLocationInWindow(vLineLocation);
                    moveIndicator(location[0]);
                    adapter.setState(2);
                    break;
                case R.id.like:
                    headerLikeText.getLocationInWindow(location);
                    headerBottomLine.getLocationInWindow(vLineLocation);
                    moveIndicator(location[0]);
                    adapter.setState(3);
                    break;
                case R.id.bonus:
                    headerBonusText.getLocationInWindow(location);
                    headerBottomLine.getLocationInWindow(vLineLocation);
                    moveIndicator(location[0]);
                    adapter.setState(4);
                    break;
            }
        }
    };

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int[] location = new int[2];
            int[] vLineLocation = new int[2];
            switch (v.getId()) {
                case R.id.comments_hide:
                // Ids from both rows share one case, so the simulated click in alignBottomLines on
                // a header text works through this listener too.
                case R.id.comments:
                    headerCommentsText.getLocationInWindow(location);
                    bottomLineHide.getLocationInWindow(vLineLocation);
                    moveIndicator(location[0]);
                    adapter.setState(1);
                    break;
                case R.id.forward_hide:
                case R.id.forward:
                    headerForwardText.getLocationInWindow(location);
                    bottomLineHide.getLocationInWindow(vLineLocation);
                    moveIndicator(location[0]);
                    adapter.setState(2);
                    break;
                case R.id.like_hide:
                case R.id.like:
                    headerLikeText.getLocationInWindow(location);
                    bottomLineHide.getLocationInWindow(vLineLocation);
                    moveIndicator(location[0]);
                    adapter.setState(3);
                    break;
                case R.id.bonus_hide:
                case R.id.bonus:
                    headerBonusText.getLocationInWindow(location);
                    bottomLineHide.getLocationInWindow(vLineLocation);
                    moveIndicator(location[0]);
                    adapter.setState(4);
                    break;
            }
            // Position 1 is the tab header, so the list scrolls to start right at the chosen tab's
            // rows.
            listView.setSelection(1);
        }
    };
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // Clearing firstLoad stops later alignBottomLines runs from applying the "CommentType"
            // extra again. The spinner is closed once refreshContent reports back.
            firstLoad = false;
            refreshContent(new TiCallback<Boolean>() {
                @Override
                public void process(Boolean aBoolean) {
                    if (pullToRefreshLayout != null) {
                        pullToRefreshLayout.refreshFinish(0);
                    }
                }
            });
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        }
    };

    /**
     * The object updateSocialContent returns is not used; the redraw reads _content. The callback,
     * when one is given, always receives true after that redraw on the main thread.
     */
    private void refreshContent(final TiCallback<Boolean> callback) {
        SocialContentView.updateSocialContent(_content, new TiCallback() {
            @Override
            public void process(Object o) {
                handleUpdated((TiSocialContent) o);
            }

            public void handleUpdated(final TiSocialContent tiSocialContent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCounts();
                        updateLikeState();
                        adapter.notifyDataSetChanged();
                        if (callback != null) {
                            callback.process(true);
                        }
                    }
                });
            }
        });
    }

    private void updateCounts() {
        // commentCounts needs at least four entries, one per tab label. alignBottomLines then
        // measures again, because a longer count such as 9 becoming 10 widens the comments tab.
        commentCountCache = _content.commentCounts;
        hideCommentsText.setText("评论 " + commentCountCache[0]);
        hideForwardText.setText("转发 " + commentCountCache[1]);
        hideLikeText.setText("赞 " + commentCountCache[2]);
        hideBonusText.setText("打赏 " + commentCountCache[3]);
        headerCommentsText.setText("评论 " + commentCountCache[0]);
        headerForwardText.setText("转发 " + commentCountCache[1]);
        headerLikeText.setText("赞 " + commentCountCache[2]);
        headerBonusText.setText("打赏 " + commentCountCache[3]);
        alignBottomLines();
    }

    private void updateLikeState() {
        liked = false;
        myLikeCommentId = -1;
        // The first like whose fromId is the logged-in user sets liked and myLikeCommentId.
        // Example: three likes with the second from this user marks the button selected, shows "3"
        // and stores that like's commentId. A null or empty list shows the plain label unselected.
        if (_content.likes != null && _content.likes.size() > 0) {
            int len = _content.likes.size();
            for (int i = 0; i < len; i++) {
                if (_content.likes.get(i).fromId == LoginInfo.getInstance().userId) {
                    myLikeCommentId = _content.likes.get(i).commentId;
                    liked = true;
                    break;
                }
            }
            if (liked) {
                bottomLikeText.setSelected(true);
            } else {
                bottomLikeText.setSelected(false);
            }
            // The number shown is the size of the loaded likes list, not commentCounts[2].
            bottomLikeText.setText(_content.likes.size() + "");
        } else {
            bottomLikeText.setSelected(false);
            bottomLikeText.setText("赞");
        }
    }

    private View.OnClickListener bottomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.comments_layout:
                    // The list jumps to its last row first, and the bar is opened in a posted step
                    // after that move. The bar uses the list bottom as its y, 0 as the comment id
                    // so the reply goes to the post, and the draft saved for this post.
                    listView.setSelection(listView.getCount() - 1);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            inputBar.showTiSocial_InputBar(null, listView.getBottom(), _content.contentId,
                                    0, _content.socialType);
                            inputBar.getContentEdit().setText(DraftCache.instance.contentCache.get(_content.contentId));
                        }
                    });
                    break;
                case R.id.socialcontent_forward_layout:
                    goToPostComment(true);
                    break;
                case R.id.socialcontent_like_layout:
                    // The like button toggles: a known own like is deleted by its comment id,
                    // otherwise a LIKE with no text is sent.
                    if (liked) {
                        deletedComments(SocialCommentType.LIKE, myLikeCommentId);
                    } else {
                        SocialWorker.comment(SocialCommentType.LIKE, _content.contentId, null, new TiCallback() {
                            @Override
                            public void process(Object o) {
                                handleLike((TiSocialContentComment) o);
                            }

                            public void handleLike(TiSocialContentComment c) {
                                // A null result changes nothing. On success the like is appended
                                // and the like count raised, and the update broadcast also reaches
                                // this screen's contentListener, which redraws the counts, the
                                // like state and the list.
                                if (c != null) {
                                    TiSocialContentLike like = new TiSocialContentLike();
                                    like.commentId = c.commentId;
                                    like.fromId = c.fromId;
                                    like.dateTime = c.dateTime;
                                    if (_content.likes == null) {
                                        _content.likes = new ArrayList<TiSocialContentLike>();
                                    }
                                    _content.likes.add(like);
                                    _content.commentCounts[2]++;
                                    sendContentBroadcast(true);
                                }
                            }
                        });
                    }
                    break;
            }
        }
    };

    private void sendContentBroadcast(boolean isUpdate) {
        // Id 4 means the model was updated and id 5 means the post is gone. The Type and Key
        // headers are what contentListener on any screen showing this post matches on.
        TiMessage msg = new TiMessage(isUpdate ? (byte) 4 : (byte) 5);
        msg.addHeader(TiHeaderType.Type, _content.socialType);
        msg.addHeader(TiHeaderType.Key, _content.contentId);
        TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
    }

    /**
     * The server is asked to delete the entry. On success the local copy is patched so it matches
     * without a refetch. type - 1 indexes commentCounts, so the type constants have to follow the
     * tab order used in updateCounts.
     */
    public void deletedComments(final int type, final long commentId) {
        SocialWorker.deleteComment(type, commentId, _content.contentId, new TiCallback() {
            @Override
            public void process(Object o) {
                handleDeleted((Long) o);
            }

            public void handleDeleted(final Long id) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id != null) {
                            switch (type) {
                                // The adapter drops the row first. The search then checks comments
                                // and falls back to mycomments. Each loop breaks right after its
                                // remove, which keeps the for-each from touching the changed list
                                // again.
                                case SocialCommentType.COMMENT: {
                                    adapter.removeComment(id);
                                    boolean deleted = false;
                                    for (TiSocialContentComment c : _content.comments) {
                                        if (c.commentId == id) {
                                            _content.comments.remove(c);
                                            _content.commentCounts[type - 1]--;
                                            deleted = true;
                                            break;
                                        }
                                    }
                                    if (!deleted && _content.mycomments != null) {
                                        for (TiSocialContentComment c : _content.mycomments) {
                                            if (c.commentId == id) {
                                                _content.mycomments.remove(c);
                                                _content.commentCounts[type - 1]--;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case SocialCommentType.FORWARD: {
                                    int pos = -1;
                                    for (int i = 0; i < _content.forwards.size(); i++) {
                                        // Forward entries are themselves posts, so they are
                                        // matched on contentId rather than commentId.
                                        if (_content.forwards.get(i).contentId == id) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                    if (pos >= 0) {
                                        _content.forwards.remove(pos);
                                        _content.commentCounts[type - 1]--;
                                    }
                                    break;
                                }
                                case SocialCommentType.LIKE: {
                                    int pos = -1;
                                    for (int i = 0; i < _content.likes.size(); i++) {
                                        if (_content.likes.get(i).commentId == id) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                    if (pos >= 0) {
                                        _content.likes.remove(pos);
                                        _content.commentCounts[type - 1]--;
                                    }
                                    break;
                                }
                                case SocialCommentType.BONUS: {
                                    int pos = -1;
                                    for (int i = 0; i < _content.bonuses.size(); i++) {
                                        if (_content.bonuses.get(i).commentId == id) {
                                            pos = i;
                                            break;
                                        }
                                    }
                                    if (pos >= 0) {
                                        _content.bonuses.remove(pos);
                                        _content.commentCounts[type - 1]--;
                                    }
                                    break;
                                }
                            }
                            // When the deleted id is the post this one forwards, the screen closes
                            // with a success toast. Otherwise the update broadcast lets every
                            // screen showing this post redraw.
                            if (_content.forward != null && commentId == _content.forward.contentId) {
                                finish();
                                Toast.makeText(SocialMainContentActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            } else {
                                sendContentBroadcast(true);
                            }
                        } else {
                            // A null id means the server deletion failed, and the local lists and
                            // counts stay unchanged.
                            Toast.makeText(SocialMainContentActivity.this, "删除失败!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void goToPostComment(boolean isForward) {
        // Forward and comment posting both go through the post-comment screen, with the flag
        // choosing which one.
        SocialPostCommentActivity.goToSocialPostCommentActivity(this, _content, isForward, anonymous);
    }

    private void hideForwardViews() {
        headerForwardText.setVisibility(View.GONE);
        hideForwardText.setVisibility(View.GONE);
    }

    private void updateBottomVisibility() {
        if (_content.contentType == TiSocialContent.DELETEDTYPE) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Header 3 holds the id, 1 the sender, 10 the text, 8 the time and 2 the reply id. A comment
     * id already in mycomments is skipped, so a repeated broadcast does not raise the count twice.
     * A missing header throws, and the whole message is dropped. The event page adds its
     * comments here too.
     */
    static void addMyComment(TiSocialContent content, TiMessage msg) {
        try {
            TiSocialContentComment c = new TiSocialContentComment();
            c.commentId = msg.getHeader((byte) 3).getLong();
            c.fromId = msg.getHeader(TiHeaderType.From).getLong();
            c.comment = msg.getHeader(TiHeaderType.Description).getString();
            c.dateTime = msg.getHeader(TiHeaderType.Time).getLong();
            c.replyId = msg.getHeader(TiHeaderType.To).getLong();
            if (content.mycomments == null) {
                content.mycomments = new ArrayList<TiSocialContentComment>();
                content.mycomments.add(c);
                // Index 0 of commentCounts is the comment count shown on the comments tab.
                content.commentCounts[0]++;
            } else {
                for (TiSocialContentComment comment : content.mycomments) {
                    if (c.commentId == comment.commentId) {
                        // Setting c to null marks a duplicate, so only the check below decides
                        // whether it is added. Only mycomments is searched, not comments.
                        c = null;
                        break;
                    }
                }
                if (c != null) {
                    content.mycomments.add(c);
                    content.commentCounts[0]++;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. A missing "commentid" defaults to 0.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PAY_BONUS_FOR_SOCIAL_REQUEST_CODE:
                    long commentId = data.getLongExtra("commentid", 0);
                    // 获取打赏支付信息
                    TiSocialOrder socialOrder = (TiSocialOrder) TiObjectConverter.
                            getObject(TiSocialOrder.class, data.getByteArrayExtra("socialorder"));
                    // Only an order with a non-empty orderString counts as paid. Then a toast is
                    // shown and the one adapter row for that comment id is updated, rather than
                    // the whole list.
                    if (socialOrder != null && !socialOrder.orderString.equals("")) {
                        HuiyouApplication.getInstance().shortToast("感谢成功");
                        adapter.notifySocialOrderItem(commentId, socialOrder.orderString); // 购买成功，更新单个item
                    }
                    break;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Before normal dispatch, any touch above the list's bottom edge closes the open input
        // bar, while touches lower down leave it open. Dispatch then continues in every case, so
        // the touch still reaches its view.
        if (inputBar != null && inputBar.getIsVisibility() && ev.getY() < listView.getBottom()) {
            inputBar.hideTiSocial_InputBar();
        }
        return super.dispatchTouchEvent(ev);
    }
}
