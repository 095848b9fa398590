/*
 * Shows one social post, normally an event, as a list. The list has two headers: the post itself
 * (with event status, sign-up actions and a registered-user grid) and a row of tabs for comments,
 * forwards and likes. A bottom bar holds the like, comment and forward actions. The post either
 * comes from the static handover field or is fetched by the id in the intent; only after that does
 * setupListAdapter build the headers, adapter and listeners. Every view method reads the shared
 * currentContent. Local SOCIAL_CONTENT_UPDATE broadcasts, pull-to-refresh and a 60-second timer
 * re-fetch it and rebind.
 */
package net.alvolia.meetyou.ui.activities;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.util.DraftCache;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentEventUser;
import net.alvolia.meetyou.models.TiSocialContentLike;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.network.SocialCommentType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.EventFragmentGridViewAdapter;
import net.alvolia.meetyou.ui.adapters.SocialMainContentListViewAdapter;
import net.alvolia.meetyou.ui.controls.MyGridView;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableListView;
import net.alvolia.meetyou.ui.controls.SocialContentView;
import net.alvolia.meetyou.ui.controls.TiSocial_InputBar;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.Consts;

/**
 * 活动相关页面
 */
public class EventMainContentActivity extends
		net.alvolia.meetyou.ui.activities.SwipeBackActivity {
	/**
	 * 以下为布局相关
	 */
	private RelativeLayout rootLayout;
	private TiToolbar toolbar;
	private TiSocial_InputBar inputBar;
	private LinearLayout bottomLayout;
	/**
	 * Clickable cells of the bottom action bar; like, comments and forward get actionClickListener
	 * in initListener.
	 */
	private RelativeLayout rewardLayout, likeLayout, commentsLayout, forwardLayout;
	/**
	 * Handover slot: a caller sets it before starting the activity. onCreate takes it and clears
	 * it to null, but only when the intent carries a positive contentID.
	 */
	public static TiSocialContent _eventContent;
	private PullToRefreshLayout refreshLayout;
	private PullableListView listView;
	private RelativeLayout floatingBarLayout;
	private TextView bonusAnimText, bonusBottomText, likeBottomText, commentsBottomText, forwardBottomText;
	private View eventActDivider;
	private TextView registerText, checkAllUserText, statusText, checkTicketText;
	/**
	 * Copies of the tab labels inside floatingBarLayout, the bar that replaces the tab header once
	 * the list scrolls past the post. They share tabClickListener with the real tabs.
	 */
	private TextView bonusHideText, likeHideText, commentsHideText, forwardHideText;
	private MyGridView numbersGrid;
	private TextView bonusText,forwardText,likeText,commentsText;
	/**
	 * Underline inside the floating tab bar. It is sized and moved in step with bottomLine so both
	 * indicators stay at the same x.
	 */
	private View bottomLineAnimHide;
	/**
	 * Second list header, position 1, holding the comment/forward/like/bonus tabs.
	 */
	private View commentsHeaderView;
	/**
	 * First list header, position 0. It is an inflated event layout for event posts, otherwise a
	 * bare SocialContentView.
	 */
	private View headerView;
	private View bottomLine;
	/**
	 * Current translationX of both underlines. It is the start point of the next animation and is
	 * updated by moveIndicator and alignIndicator.
	 */
	private float indicatorX;
	/**
	 * Set while a next-page request is in flight, so idle scroll events at the list end do not
	 * start a second one.
	 */
	private boolean loadingMore;
	/**
	 * 以下为其他相关
	 */
	private TiSocialContent currentContent;
	private SocialMainContentListViewAdapter listAdapter;
	private ProgressDialog progressDialog;
	private SocialContentView contentView;
	/**
	 * Created on the main thread in onCreate, so the Runnables that network callbacks post here
	 * run on the UI thread.
	 */
	private Handler handler;
	/**
	 * firstLayout stays true until the first alignIndicator run applies the tab requested by the
	 * CommentType extra. liked records whether the current user appears in currentContent.likes.
	 */
	private boolean ready, firstLayout, liked;
	private TiSocialContentEvent event;
	/**
	 * Comment id of the current user's like, or -1. deletedComments uses it to remove the like.
	 */
	private long likedCommentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_main_content);
		handler = new Handler();
		firstLayout = true;
		ready = true;
		initViews();
		// With the default of -1, or any id of 0 or below, nothing is loaded and setupListAdapter
		// never runs, so the adapter and listeners stay unset.
		long contentId = getIntent().getLongExtra("contentID", -1);
		if (contentId > 0) {
			// The static is cleared right away so a later opening of this page cannot pick up the
			// same stale object.
			currentContent = _eventContent;
			_eventContent = null;
			if (currentContent != null) {
				event = currentContent.event;
				// A post with no event part gets no list at all, because setupListAdapter is
				// skipped.
				if (event != null) {
					setupListAdapter();
				}
			} else {
				// No handover object, so the post is fetched by id. The result is applied through
				// the handler so view work happens on the UI thread. A null result is ignored and
				// the page stays empty.
				SocialWorker.getContent(contentId, new TiCallback() {
					@Override
					public void process(Object o) {
						handleContent((TiSocialContent) o);
					}
					public void handleContent(final TiSocialContent result) {
						if (result != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									currentContent = result;
									// A deleted post is handed to SocialMainContentActivity
									// through its own static slot, and this page closes.
									if (result.contentType == TiSocialContent.DELETEDTYPE) {
										SocialMainContentActivity._mainContent = currentContent;
										Intent i = new Intent(EventMainContentActivity.this, SocialMainContentActivity.class);
										i.putExtra("anonymous", false);
										i.putExtra("CommentType", -1);
										i.putExtra("contentID", currentContent.contentId);
										startActivity(i);
										finish();
									} else {
										// The fetched object is marked as an event so that
										// contentListener's type check and broadcastUpdate's Type
										// header both use this value.
										currentContent.socialType = TiSocialType.SOCIALEVENT;
										event = currentContent.event;
										if (event != null) {
											setupListAdapter();
										}
									}
								}
							});
						}
					}
				});
			}
		}
		// This listener stays registered for the whole lifetime and is removed in onDestroy. The
		// input-bar listener is registered only between onResume and onPause.
		TiBroadcast.registerBroadcastListener(TiBroadcastType.SOCIAL_CONTENT_UPDATE, contentListener);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
	}

	private TiBroadcastListener contentListener = new TiBroadcastListener() {
		@Override
		public void receive(TiMessage msg) {
			TiHeader typeHeader = msg.getHeader(TiHeaderType.Type);
			TiHeader keyHeader = msg.getHeader(TiHeaderType.Key);
			// Only broadcasts whose type header equals socialType and whose key header equals
			// contentId are handled; content fetched here has socialType 3, content handed over
			// from a feed row keeps the row's type. Id 5 closes the page, 4 rebinds, 6 refetches
			// and then rebinds, 8 adds the comment and resets the adapter data.
			if (typeHeader != null && keyHeader != null && currentContent != null && typeHeader.getInt() == currentContent.socialType && keyHeader.getLong() == currentContent.contentId) {
				if (msg.getId() == 5) {
					finish();
				} else if (msg.getId() == 4) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bindHeaderContent();
							updateCommentCounts();
							refreshLikeState();
							listAdapter.notifyDataSetChanged();
						}
					});
				} else if (msg.getId() == 6) {
					// The callback's argument is not used. The rebind reads currentContent as it
					// stands after the update call.
					SocialContentView.updateSocialContent(currentContent, new TiCallback() {
						@Override
						public void process(Object o) {
							handleContent((TiSocialContent) o);
						}
						public void handleContent(TiSocialContent tiSocialContent) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bindHeaderContent();
									updateCommentCounts();
									refreshLikeState();
									listAdapter.notifyDataSetChanged();
								}
							});
						}
					});
				} else if (msg.getId() == 8) {
					// Unlike ids 4 and 6, this branch is not posted to the UI thread. It appends
					// the broadcast comment and resets the adapter's data.
					SocialMainContentActivity.addMyComment(currentContent, msg);
					listAdapter.setData(currentContent);
					updateCommentCounts();
				}
			}
		}
	};

	/**
	 * Passes input-bar requests to the shared helper. It is registered only while resumed, so a
	 * paused page does not open its bar.
	 */
	private TiBroadcastListener inputListener = new TiBroadcastListener() {
		@Override
		public void receive(TiMessage msg) {
			SocialMainContentActivity.showInputBar(inputBar, msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, inputListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any open input bar is closed when the page leaves the foreground.
		if (inputBar.getIsVisibility()) {
			inputBar.hideTiSocial_InputBar();
		}
		TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, inputListener);
	}

	@Override
	protected void onDestroy() {
		inputBar.dispose();
		TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.SOCIAL_CONTENT_UPDATE, contentListener);
		// Stops the 60-second reload loop so no reload runs after the page is gone.
		handler.removeCallbacks(refreshTask);
		SocialContentView.state = false;
		super.onDestroy();
	}

	/**
	 * Binds only views that live in the activity layout. The header views are inflated later in
	 * setupListAdapter, so their fields stay null until content arrives.
	 */
	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.act_event_rootlayout);
		toolbar = (TiToolbar) findViewById(R.id.top_layout);

		inputBar = (TiSocial_InputBar) findViewById(R.id.act_eventmaincontent_socialinputbar);
		inputBar.init();

		bottomLayout = (LinearLayout) findViewById(R.id.act_event_bottom_layout);
		rewardLayout = (RelativeLayout) findViewById(R.id.reward_layout);
		bonusAnimText = (TextView) findViewById(R.id.bonus_anim_tv);
		bonusBottomText = (TextView)findViewById(R.id.bonus_bottom_tv);
		likeLayout = (RelativeLayout)findViewById(R.id.like_layout);
		likeBottomText = (TextView)findViewById(R.id.like_bottom_tv);
		forwardLayout = (RelativeLayout)findViewById(R.id.forward_layout);
		forwardBottomText = (TextView)findViewById(R.id.forward_bottom_tv);
		commentsLayout = (RelativeLayout)findViewById(R.id.comments_layout);
		commentsBottomText = (TextView)findViewById(R.id.comments_bottom_tv);

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.act_event_refresh_layout);
		listView = (PullableListView) findViewById(R.id.event_listview);

		floatingBarLayout = (RelativeLayout) findViewById(R.id.commentslayout);
		bonusHideText = (TextView) findViewById(R.id.bonus_hide);
		likeHideText = (TextView) findViewById(R.id.like_hide);
		commentsHideText = (TextView) findViewById(R.id.comments_hide);
		forwardHideText = (TextView) findViewById(R.id.forward_hide);
		bottomLineAnimHide = findViewById(R.id.bottom_line_anim_hide);

		initBottomBarPadding();

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// Two header views come before the adapter rows, so the last adapter row sits
					// at list position count + 1. With 20 loaded rows, the next page is requested
					// when position 21 is visible and the list stops.
					if (view.getLastVisiblePosition() == (listAdapter.getCount()+1)) {
						if (!loadingMore) {
							if (listAdapter.getNeedLoadMore()) {
								loadMoreComments();
							}
						}
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Once the first visible item is 1 or more, the post header is off screen and the
				// floating tab copy is shown. INVISIBLE keeps its layout space so the list does
				// not jump.
				if (firstVisibleItem >= 1) {
					floatingBarLayout.setVisibility(View.VISIBLE);
				} else {
					floatingBarLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * Headers are added before setAdapter; older Android versions require addHeaderView before the
	 * adapter is set. Adapter states are 1 comments, 2 forwards, 3 likes and 4 bonuses.
	 * CommentType 1 opens comments, any other positive value opens likes, and a missing value
	 * falls back to comments.
	 */
	private void setupListAdapter() {
		refreshLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		addContentHeader();
		addCommentTabHeader();

		listAdapter = new SocialMainContentListViewAdapter(this, false, 1, currentContent);
		listView.setAdapter(listAdapter);
		int state = getIntent().getIntExtra("CommentType", -1);
		if (state > 0) {
			if (state == 1) {
				listAdapter.setState(1);
			} else {
				listAdapter.setState(3);
			}
		} else {
			listAdapter.setState(1);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// Touching the list closes the input bar. Returning false lets the list still handle the
		// touch and scroll.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (inputBar != null) {
					if (inputBar.getVisibility() == View.VISIBLE) {
						inputBar.hideTiSocial_InputBar();
					}
				}
				return false;
			}
		});

		inputBar.setLayoutChanged(rootLayout, new TiSocial_InputBar.SocialInputBarChange() {
			@Override
			public void change() {
				// Example: root bottom 1800 and bar height 120 give heightDiff 1680. With targetY
				// 1900, the list scrolls by 220 px over 200 ms. Nothing scrolls while targetY is
				// 0.
				int heightDiff = rootLayout.getRootView().getBottom() - inputBar.getHeight();
				if (heightDiff > 0) {
					if (inputBar.targetY != 0) {
						listView.smoothScrollBy(inputBar.targetY - heightDiff, 200);
					}
				}
			}
		});

		refreshLikeState();
		initListener();
		// Starts the periodic reload. refreshTask keeps reposting itself until onDestroy removes
		// it.
		handler.postDelayed(refreshTask, 60000);
	}

	/**
	 * Reloads, then drops any pending copy of itself before reposting, so at most one run is
	 * queued at a time.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			reloadContent();
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 60000);
		}
	};

	/**
	 * A pull reloads the post. reloadContent ends the refresh animation when the layout reports
	 * state 2.
	 */
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			reloadContent();
		}
		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		}
	};

	/**
	 * Real and floating tabs share this handler. The indicator always moves to the x of the real
	 * tab in the header, whichever copy was tapped. setSelection(1) then scrolls the tab header to
	 * the top. Likes map to state 3 and forwards to state 2.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.like_hide:
				case R.id.like:
					int[] location = new int[2];
					likeText.getLocationInWindow(location);
					moveIndicator(location[0]);
					listAdapter.setState(3);
					break;
				case R.id.comments_hide:
				case R.id.comments:
					location = new int[2];
					commentsText.getLocationInWindow(location);
					moveIndicator(location[0]);
					listAdapter.setState(1);
					break;
				case R.id.forward_hide:
				case R.id.forward:
					location = new int[2];
					forwardText.getLocationInWindow(location);
					moveIndicator(location[0]);
					listAdapter.setState(2);
					break;
			}
			listView.setSelection(1);
		}
	};

	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.like_layout:
					// Tapping like again removes the user's earlier like, using the id stored by
					// refreshLikeState.
					if (liked) {
						deletedComments(SocialCommentType.LIKE, likedCommentId);
					} else {
						// On success, a local like record is added and the like counter
						// commentCounts[2] is raised. broadcastUpdate then sends id 6, which this
						// page's own contentListener also receives, so the rebind happens there.
						SocialWorker.comment(SocialCommentType.LIKE, currentContent.contentId, null, new TiCallback() {
							@Override
							public void process(Object o) {
								handleComment((TiSocialContentComment) o);
							}
							public void handleComment(TiSocialContentComment c) {
								if (c != null) {
									TiSocialContentLike like = new TiSocialContentLike();
									like.commentId = c.commentId;
									like.fromId = c.fromId;
									like.dateTime = c.dateTime;
									if (currentContent.likes == null) {
										currentContent.likes = new ArrayList<>();
									}
									currentContent.likes.add(like);
									currentContent.commentCounts[2]++;
									broadcastUpdate(true);
								}
							}
						});
					}
					break;
				case R.id.forward_layout:
					SocialPostCommentActivity.goToSocialPostCommentActivity(EventMainContentActivity.this, currentContent, true, false);
					break;
				case R.id.comments_layout:
					// Jumps to the last adapter row (count + 1 because of the two headers), opens
					// the input bar above the bottom bar, and restores any draft kept in
					// DraftCache under this content id.
					listView.setSelection(listAdapter.getCount()+1);
					inputBar.showTiSocial_InputBar(null, bottomLayout.getTop(), currentContent.contentId, 0, currentContent.socialType);
					inputBar.getContentEdit().setText(DraftCache.instance.contentCache.get(Long.valueOf(currentContent.contentId)));
					break;
			}
		}
	};

	/**
	 * Scans likes for the current user's id and stops at the first match. The bottom label shows
	 * the size of the likes list, for example "3" with three likes, and the plain label "赞" when
	 * the list is null or empty. commentCounts[2] is not used here.
	 */
	private void refreshLikeState() {
		liked = false;
		likedCommentId = -1;
		if (currentContent.likes != null && currentContent.likes.size() > 0) {
			int len = currentContent.likes.size();
			for (int i = 0; i < len; i++) {
				if (currentContent.likes.get(i).fromId == LoginInfo.getInstance().userId) {
					likedCommentId = currentContent.likes.get(i).commentId;
					liked = true;
					break;
				}
			}
			if (liked) {
				likeBottomText.setSelected(true);
			} else {
				likeBottomText.setSelected(false);
			}
			likeBottomText.setText(""+currentContent.likes.size());
		} else {
			likeBottomText.setSelected(false);
			likeBottomText.setText("赞");
		}
	}

	/**
	 * Only event posts get the inflated event header with its status, grid and register views. For
	 * other posts contentView stays null, and bindHeaderContent and refresh skip those posts.
	 */
	private void addContentHeader() {
		if (currentContent.contentType == TiSocialContent.EVENTTYPE) {
			headerView = LayoutInflater.from(this).inflate(R.layout.item_event_headerview, null);
			contentView = (SocialContentView) headerView.findViewById(R.id.event_social_content);
			eventActDivider = headerView.findViewById(R.id.event_act_divider);
			registerText = (TextView) headerView.findViewById(R.id.event_act_register_tv);
			numbersGrid = (MyGridView) headerView.findViewById(R.id.event_act_numbers_gridview);
			checkAllUserText = (TextView) headerView.findViewById(R.id.event_act_checkalluser_tv);
			statusText = (TextView) headerView.findViewById(R.id.event_act_status_tv);
			checkTicketText = (TextView) headerView.findViewById(R.id.event_act_checkyourticket_tv);
			eventActDivider.setVisibility(View.VISIBLE);
			registerText.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.VISIBLE);
		} else {
			headerView = new SocialContentView(this);
			((SocialContentView) headerView).setContent(currentContent);
		}
		// Added first, so this header is list position 0 and the tab header that follows is
		// position 1.
		listView.addHeaderView(headerView);
		bindHeaderContent();
	}

	private void addCommentTabHeader() {
		commentsHeaderView = View.inflate(this, R.layout.item_communitycomments_header, null);
		commentsText = (TextView) commentsHeaderView.findViewById(R.id.comments);
		forwardText = (TextView) commentsHeaderView.findViewById(R.id.forward);
		likeText = (TextView) commentsHeaderView.findViewById(R.id.like);
		bonusText = (TextView) commentsHeaderView.findViewById(R.id.bonus);
		bottomLine = commentsHeaderView.findViewById(R.id.bottom_line);
		listView.addHeaderView(commentsHeaderView);
		// updateCommentCounts schedules alignIndicator 200 ms later. listAdapter is created right
		// after this returns, before that delayed code reads it.
		updateCommentCounts();
	}

	private void initListener() {
		refreshLayout.setOnRefreshListener(refreshListener);
		commentsText.setOnClickListener(tabClickListener);
		likeText.setOnClickListener(tabClickListener);
		forwardText.setOnClickListener(tabClickListener);
		commentsHideText.setOnClickListener(tabClickListener);
		likeHideText.setOnClickListener(tabClickListener);
		forwardHideText.setOnClickListener(tabClickListener);
		likeLayout.setOnClickListener(actionClickListener);
		commentsLayout.setOnClickListener(actionClickListener);
		forwardLayout.setOnClickListener(actionClickListener);
	}

	/**
	 * Rebinds only event posts. A plain SocialContentView header keeps the content set when it was
	 * created.
	 */
	private void bindHeaderContent() {
		if (currentContent.contentType == TiSocialContent.EVENTTYPE) {
			contentView.setMainContentStyle();
			contentView.setContent(currentContent);
			loadEventStatus();
		}
	}

	/**
	 * commentCounts is indexed 0 comments, 1 forwards, 2 likes, 3 bonuses. Both the header tabs
	 * and their floating copies get the same labels, then the underline is realigned.
	 */
	private void updateCommentCounts() {
		commentsText.setText("评论 "+currentContent.commentCounts[0]);
		forwardText.setText("转发 "+currentContent.commentCounts[1]);
		likeText.setText("赞 "+currentContent.commentCounts[2]);
		bonusText.setText("打赏 "+currentContent.commentCounts[3]);
		commentsHideText.setText("评论 " + currentContent.commentCounts[0]);
		forwardHideText.setText("转发 " + currentContent.commentCounts[1]);
		likeHideText.setText("赞 " + currentContent.commentCounts[2]);
		bonusHideText.setText("打赏 " + currentContent.commentCounts[3]);
		alignIndicator();
	}

	/**
	 * The empty list is handed to the worker, which fills it with registered users. The callback
	 * delivers a status code. A null code leaves the header unchanged; any other code is applied
	 * on the UI thread together with the filled list.
	 */
	private void loadEventStatus() {
		final ArrayList<TiSocialContentEventUser> eventUsers = new ArrayList<>();
		SocialWorker.getEventStatus(currentContent.contentId, eventUsers, new TiCallback() {
			@Override
			public void process(Object o) {
				handleStatus((Integer) o);
			}
			public void handleStatus(final Integer integer) {
				if (integer != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							applyEventStatus(integer, eventUsers);
						}
					});
				}
			}
		});
	}

	/**
	 * Status codes: -1 fetch failed, 1 before start, 2 running, 3 end-event action, 4 evaluation,
	 * 5 ended, 6 cancelled. Any other value leaves the status text as it was. The ticket link and
	 * the registered-user section below are set for every status.
	 */
	private void applyEventStatus(int status, final ArrayList<TiSocialContentEventUser> eventUsers) {
		switch (status) {
			case -1:
				HuiyouApplication.getInstance().shortToast("活动状态获取失败,请刷新!");
				statusText.setText("请刷新!");
				setSignUpEnabled(false);
				break;
			case 1:
				// In status 1 the post's creator only sees a disabled "waiting to start" label.
				// Others get sign-up or, when already registered, a link to their ticket.
				if (currentContent.getFromId() == LoginInfo.getInstance().userId) {
					setSignUpEnabled(false);
					statusText.setText("等待开始");
				} else {
					boolean isSignUp = false;
					// The loop does not break; the flag simply ends true if any registered user
					// matches the current user.
					for (TiSocialContentEventUser u : eventUsers) {
						if (u.userId == LoginInfo.getInstance().userId) {
							isSignUp = true;
						}
					}
					if (!isSignUp) {
						setSignUpEnabled(true);
						statusText.setText("报名参加");
						statusText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showSignUpDialog();
							}
						});
					} else {
						setSignUpEnabled(true);
						statusText.setText("查看门票");
						statusText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(EventMainContentActivity.this, MyEventTicketActivity.class);
								// The ticket page receives the post through its static field,
								// which must be set before startActivity.
								MyEventTicketActivity.event = currentContent;
								startActivity(i);
							}
						});
					}
				}
				break;
			case 2:
				statusText.setText("活动进行中");
				setSignUpEnabled(false);
				break;
			case 3:
				setSignUpEnabled(true);
				statusText.setText("结束活动");
				statusText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SocialWorker.eventFinish(currentContent.contentId, new TiCallback<Boolean>() {
							@Override
							public void process(Boolean aBoolean) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (aBoolean != null && aBoolean) {
											HuiyouApplication.getInstance().shortToast("成功结束活动!");
											// On success the post is reloaded, which fetches the
											// status again and rebuilds this header.
											reloadContent();
										} else {
											HuiyouApplication.getInstance().shortToast("活动结束失败,请重试!");
										}
									}
								});
							}
						});
					}
				});
				break;
			case 4:
				setSignUpEnabled(true);
				// In status 4 the creator is sent to rate participants. Anyone else gets a star
				// dialog that rates the creator.
				if (currentContent.getFromId() == LoginInfo.getInstance().userId) {
					statusText.setText("评价参与者");
					statusText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AddEventCommentActivity.goToAddEventCommentActivity(EventMainContentActivity.this, currentContent.contentId);
						}
					});
				} else {
					setSignUpEnabled(true);
					statusText.setText("评价主办方");
					statusText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final TiDialogGlobal dialog = new TiDialogGlobal(EventMainContentActivity.this, TiDialogGlobal.COMMENTSTAR);
							dialog.setTiDialogTitle("评价主办方");
							dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dialogClose();
								}
							});
							dialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ArrayList<Long> fromid = new ArrayList<>();
									// The rating targets a single user id, the post's creator.
									fromid.add(Long.valueOf(currentContent.getFromId()));
									showProgress("评价中");
									SocialWorker.eventEvaluation(currentContent.contentId, fromid, dialog.getDialogCommentLevel(), new TiCallback<Boolean>() {
										@Override
										public void process(Boolean aBoolean) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													if (aBoolean != null && aBoolean) {
														HuiyouApplication.getInstance().shortToast("评价成功!");
														reloadContent();
													} else {
														HuiyouApplication.getInstance().shortToast("评价失败!");
													}
													hideProgress();
												}
											});
										}
									});
									// The dialog closes as soon as the request is sent. The
									// progress dialog stays up until the result is handled.
									dialog.dialogClose();
								}
							});
							dialog.dialogShow();
						}
					});
				}
				break;
			case 5:
				statusText.setText("活动已结束");
				setSignUpEnabled(false);
				break;
			case 6:
				statusText.setText("活动已取消");
				setSignUpEnabled(false);
				break;
		}
		// The ticket link is hidden by default. It is shown again only in status 2 for the current
		// user when that user has no check-in time.
		checkTicketText.setVisibility(View.GONE);
		if (eventUsers != null && eventUsers.size() > 0) {
			long checkInCount = 0;
			for (TiSocialContentEventUser u : eventUsers) {
				// A check-in time above 0 counts as checked in. Five registered users with two
				// check-ins give "已报名5人,已签到2人".
				if (u.checkInDateTime > 0) {
					checkInCount++;
				} else {
					if (status == 2 && u.userId == LoginInfo.getInstance().userId) {
						checkTicketText.setVisibility(View.VISIBLE);
						checkTicketText.setSelected(true);
						checkTicketText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(EventMainContentActivity.this, MyEventTicketActivity.class);
								MyEventTicketActivity.event = currentContent;
								startActivity(i);
							}
						});
					}
				}
			}
			registerText.setVisibility(View.VISIBLE);
			registerText.setText("已报名" + eventUsers.size() + "人,已签到" + checkInCount + "人");
			numbersGrid.setVisibility(View.VISIBLE);
			numbersGrid.setAdapter(new EventFragmentGridViewAdapter(eventUsers));
			checkAllUserText.setVisibility(View.VISIBLE);
			checkAllUserText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user list is handed to the next page through its static field before the
					// activity starts.
					EventAllUserActivity.eventUsers = eventUsers;
					Intent i = new Intent(EventMainContentActivity.this, EventAllUserActivity.class);
					startActivity(i);
				}
			});
		} else {
			numbersGrid.setVisibility(View.GONE);
			checkAllUserText.setVisibility(View.GONE);
			registerText.setVisibility(View.GONE);
		}
	}

	/**
	 * The selected state gives the enabled look. Disabling also removes the click listener.
	 * Enabling leaves any listener in place, and the status case sets a new one.
	 */
	private void setSignUpEnabled(boolean clickable) {
		statusText.setSelected(clickable);
		if (!clickable) statusText.setOnClickListener(null);
	}

	/**
	 * The ring animation runs while the sign-up request is out. The post is reloaded whatever the
	 * outcome. Because the reload is asynchronous, the ticket page gets the currentContent object
	 * held at this moment.
	 */
	private void showSignUpDialog() {
		final TiDialogGlobal ticketDialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
		ticketDialog.setTiDialogTitle("报名");
		ticketDialog.setContentMessage("领取门票即可完成报名!");
		ticketDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ticketDialog.dismiss();
			}
		});
		ticketDialog.setRightTextAndClickListener("领取门票", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ticketDialog.startRingAnim();
				SocialWorker.eventSignUp(currentContent.contentId, new TiCallback<Boolean>() {
					@Override
					public void process(Boolean aBoolean) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								reloadContent();
								if (aBoolean != null && aBoolean) {
									HuiyouApplication.getInstance().shortToast("报名成功!");
									Intent i = new Intent(EventMainContentActivity.this, MyEventTicketActivity.class);
									MyEventTicketActivity.event = currentContent;
									startActivity(i);
								} else {
									HuiyouApplication.getInstance().shortToast("报名失败,请重试!");
								}
								ticketDialog.dismiss();
							}
						});
					}
				});
			}
		});
		ticketDialog.dialogShow();
	}

	private void initBottomBarPadding() {
		// Gap of 5 px between each bottom-bar icon and its text.
		bonusBottomText.setCompoundDrawablePadding(5);
		likeBottomText.setCompoundDrawablePadding(5);
		commentsBottomText.setCompoundDrawablePadding(5);
		forwardBottomText.setCompoundDrawablePadding(5);
	}

	/**
	 * Replaces currentContent with a freshly fetched object, marks it as an event, rebinds the
	 * event views and passes the new object to the adapter. A null result changes nothing and
	 * leaves a running pull animation unfinished.
	 */
	private void reloadContent() {
		SocialWorker.getContent(currentContent.contentId, new TiCallback() {
			@Override
			public void process(Object o) {
				handleContent((TiSocialContent) o);
			}
			public void handleContent(final TiSocialContent result) {
				if (result != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							currentContent = result;
							currentContent.socialType = TiSocialType.SOCIALEVENT;
							refresh();
							listAdapter.setData(currentContent);
							if (refreshLayout.getState() == 2) {
								refreshLayout.refreshFinish(0);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Asks for the next page of the adapter's current tab, continuing after the adapter's last
	 * comment id. The matching list from the result is appended to the adapter.
	 */
	private void loadMoreComments() {
		loadingMore = true;
		SocialWorker.getComment(listAdapter.get_state(), listAdapter.getLastCommentID(), currentContent.contentId, new TiCallback() {
			@Override
			public void process(Object o) {
				handleContent((TiSocialContent) o);
			}
			public void handleContent(final TiSocialContent result) {
				if (result != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The tab is read again when the result arrives, so the rows are
							// appended to whichever tab is active at that time.
							switch (listAdapter.get_state()) {
								case 1:
									listAdapter.updateSocialComments(result.comments);
									break;
								case 2:
									listAdapter.updateSoicalForward(result.forwards);
									break;
								case 3:
									listAdapter.updateSocialLike(result.likes);
									break;
								case 4:
									listAdapter.updateSoicalBonus(result.bonuses);
									break;
							}
							loadingMore = false;
						}
					});
				} else {
					// On failure the flag is cleared at once, so the next idle scroll at the end
					// can retry. The toast is posted to the UI thread.
					loadingMore = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(EventMainContentActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * Runs 200 ms later so the tab views have usually been laid out. If the comments tab is still
	 * unmeasured, it is measured unconstrained. Both underlines get that tab's width and a height
	 * of 2 px, with a left margin of 0, and are then positioned by translationX only.
	 */
	private void alignIndicator() {
		commentsText.postDelayed(new Runnable() {
			@Override
			public void run() {
				int leftMargin;
				int[] location = new int[2];
				int _comments_width = commentsText.getMeasuredWidth();
				if (_comments_width == 0) {
					int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					commentsText.measure(w, h);
					_comments_width = commentsText.getMeasuredWidth();
				}
				if (listAdapter.get_state() == 1) {
					commentsText.getLocationInWindow(location);
					// If the comments tab reports x 0, its position is estimated from the right
					// edge. For example, screen 1080, density 3 and tab width 150 give 1080 - (3 *
					// 16 + 150) = 882. The density is cast to int before multiplying, so 2.75
					// counts as 2.
					if (location[0] == 0) {
						WindowManager manager = getWindowManager();
						DisplayMetrics outMetrics = new DisplayMetrics();
						manager.getDefaultDisplay().getMetrics(outMetrics);
						int width = outMetrics.widthPixels;
						leftMargin = width-(( (int) Consts.getDensity(EventMainContentActivity.this)) * 16 + _comments_width);
					} else {
						leftMargin = location[0];
					}
				} else {
					// Every state other than comments aligns to the likes tab. The fallback is 31
					// density units, for example 93 px at density 3.
					likeText.getLocationInWindow(location);
					if (location[0] == 0) {
						leftMargin = ((int) Consts.getDensity(EventMainContentActivity.this)) * 31;
					} else {
						leftMargin = location[0];
					}
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_comments_width, 2);
				params.leftMargin = 0;
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomLine.setLayoutParams(params);

				RelativeLayout.LayoutParams params_hide = new RelativeLayout.LayoutParams(_comments_width, 2);
				params_hide.leftMargin = 0;
				params_hide.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomLineAnimHide.setLayoutParams(params_hide);
				indicatorX = leftMargin;
				// On the first run the tab requested by CommentType is clicked, which moves the
				// indicator and sets the same state setupListAdapter already chose. The leftMargin
				// computed above therefore agrees with the final move below.
				if (firstLayout) {
					int state = getIntent().getIntExtra("CommentType", -1);
					if (state > 0) {
						if (state == 1) {
							commentsText.performClick();
						} else {
							likeText.performClick();
						}
					} else {
						listAdapter.setState(1);
					}
					firstLayout = false;
				}
				moveIndicator(leftMargin);
			}
		}, 200);
	}

	/**
	 * Both underlines animate from the last recorded x to the target, and the target then becomes
	 * the new start point.
	 */
	private void moveIndicator(float targetX) {
		animateIndicator(bottomLine, indicatorX, targetX);
		animateIndicator(bottomLineAnimHide, indicatorX, targetX);
		indicatorX = targetX;
	}

	private void animateIndicator(View v, float fromX, float targetX) {
		// On API levels below 11 the underlines are not animated and stay where they are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		ObjectAnimator.ofFloat(v,
				"translationX", fromX, targetX)
				.setDuration(300).start();
	}

	/**
	 * Shows the shared progress dialog with the given text. It is cancelable by back but not by
	 * touching outside.
	 */
	private void showProgress(String message) {
		progressDialog.setMessage(message);
		if (progressDialog != null) progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

	/**
	 * Sends message id 6 with the post's type and id headers. Every SOCIAL_CONTENT_UPDATE listener
	 * that matches them, including this page's own, re-fetches and rebinds.
	 */
	private void broadcastUpdate(boolean isUpdate) {
		if (isUpdate) {
			TiMessage msg = new TiMessage((byte) 6);
			msg.addHeader(TiHeaderType.Type, currentContent.socialType);
			msg.addHeader(TiHeaderType.Key, currentContent.contentId);
			TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
		}
	}

	/**
	 * Rebinds only event posts: status, like state and counters.
	 */
	private void refresh() {
		if (currentContent.contentType == TiSocialContent.EVENTTYPE) {
			loadEventStatus();
			refreshLikeState();
			updateCommentCounts();
		} 
	}

	/**
	 * Deletes on the server first. The callback's id, or null on failure, is then applied on the
	 * UI thread.
	 */
	public void deletedComments(final int type, final long commentId) {
		SocialWorker.deleteComment(type, commentId, currentContent.contentId, new TiCallback() {
			@Override
			public void process(Object o) {
				handleId((Long) o);
			}
			public void handleId(final Long id) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (id != null) {
							// The type code picks the list and the counter commentCounts[type - 1]:
							// 1 comments at [0], 2 forwards at [1], 3 likes at [2], 4 bonuses at
							// [3], matching the labels in updateCommentCounts. The counter drops
							// only when a matching item is found locally.
							switch (type) {
								case SocialCommentType.LIKE:
									int pos = -1;
									// Likes are matched by comment id. The counter drops only when
									// a local match exists.
									for (int i = 0; i < currentContent.likes.size(); i++) {
										if (currentContent.likes.get(i).commentId == id.longValue()) {
											pos = i;
											break;
										}
									}
									if (pos >= 0) {
										currentContent.likes.remove(pos);
										currentContent.commentCounts[type - 1]--;
									}
									break;
								case SocialCommentType.COMMENT:
									listAdapter.removeComment(id);
									boolean deleted = false;
									// Removing inside the for-each is followed by an immediate
									// break, so the iterator never advances after the change. The
									// user's own pending comments are searched only when the main
									// list has no match.
									for (TiSocialContentComment c : currentContent.comments) {
										if (c.commentId == id.longValue()) {
											currentContent.comments.remove(c);
											currentContent.commentCounts[type - 1]--;
											deleted = true;
											break;
										}
									}
									if (!deleted && currentContent.mycomments != null) {
										for (TiSocialContentComment c : currentContent.mycomments) {
											if (c.commentId == id.longValue()) {
												currentContent.mycomments.remove(c);
												currentContent.commentCounts[type - 1]--;
												break;
											}
										}
									}
									break;
								case SocialCommentType.FORWARD:
									pos = -1;
									for (int i = 0; i < currentContent.forwards.size(); i++) {
										// Forwards are matched by the id of the forwarding post,
										// not by a comment id.
										if (currentContent.forwards.get(i).contentId == id.longValue()) {
											pos = i;
											break;
										}
									}
									if (pos >= 0) {
										currentContent.forwards.remove(pos);
										currentContent.commentCounts[type - 1]--;
									}
									break;
								case SocialCommentType.BONUS:
									pos = -1;
									for (int i = 0; i < currentContent.bonuses.size(); i++) {
										if (currentContent.bonuses.get(i).commentId == id.longValue()) {
											pos = i;
											break;
										}
									}
									if (pos >= 0) {
										currentContent.bonuses.remove(pos);
										currentContent.commentCounts[type - 1]--;
									}
									break;
							}

							// If the deleted id equals the id of the post this one forwards, the
							// page closes with a success toast. Otherwise an update broadcast
							// refreshes this and other matching listeners.
							if (currentContent.forward != null && commentId == currentContent.forward.contentId) {
								finish();
								Toast.makeText(EventMainContentActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
							} else {
								broadcastUpdate(true);
							}

						} else {
							// A null id from the worker means the deletion failed, and local data
							// is left unchanged.
							Toast.makeText(EventMainContentActivity.this, "删除失败!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
}
