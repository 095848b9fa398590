/*
 * Lists the user's course check-in records with pull-to-refresh and load-more on scroll. Both
 * paths go through getContent, which asks SocialWorker.getMySceneSignupInfos for the page after
 * the cursor lastId and then, on the UI thread, either replaces the adapter data for a head load
 * or appends it for a later page. A null cursor means the first page, so refresh and resume reset
 * lastId before fetching, and each non-empty page stores the cursor returned by the callback.
 * isLoading blocks a second scroll-triggered load until the pending one answers.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.widget.AbsListView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSceneSignupInfo;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.MyCourseCheckinRecordAdapter;
import net.alvolia.meetyou.ui.controls.PullToRefreshLayout;
import net.alvolia.meetyou.ui.controls.PullableListView;
import net.alvolia.meetyou.utils.TiDoubleCallback;

/** 我的签到记录 ：我的签到记录包含：我的签到记录列表   */
public class MyCourseCheckinRecordActivity extends SwipeBackActivity
{

	private PullableListView listView;
	private PullToRefreshLayout refreshLayout;
	private MyCourseCheckinRecordAdapter adapter;
	private boolean isLoading;
	private Handler handler;
	/** 分页游标，为 null 时从头加载	*/
	Long lastId;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_course_checkin_record);

		handler = new Handler();

		initFindView();
		initListener();
		loadData();
	}


	private void initFindView()
	{
		listView = (PullableListView) findViewById(R.id.act_record_lv);
		adapter = new MyCourseCheckinRecordAdapter(this);
		listView.setAdapter(adapter);

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs half a second after every resume, not only the first; if refreshLayout.show()
		// returns true the list reloads from the first page.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (refreshLayout.show())
				{
					lastId = null;
					getContent(true);
				}
			};
		}, 500);
	}


	private void initListener()
	{
		refreshLayout.setOnRefreshListener(refreshListener);
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					// Example: with 20 rows, coming to rest with row 19 visible starts a load, but
					// only when no load is pending and the adapter still wants more.
					if (view.getLastVisiblePosition() == (adapter.getCount() - 1)
							&& !isLoading && adapter.getNeedLoadMore())
					{
						getContent(false);
						// Set after the request is sent; the callback clears it on failure and
						// after any later page, empty or not.
						isLoading = true;
					}
				}
			}


			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{

			}
		});

	}

	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener()
	{

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
		{
			lastId = null;
			getContent(true);
			// Load-more is re-enabled on refresh, since an empty page turns it off.
			adapter.setNeedMore(true);
		}


		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
		{

		}
	};


	private void loadData()
	{
	}


	private void getContent(final boolean isHeadData)
	{
		System.err.println("111111111111111111111" + isHeadData);
		SocialWorker.getMySceneSignupInfos(lastId,
				new TiDoubleCallback<Long, ArrayList<TiSceneSignupInfo>>()
				{

					@Override
					public void process(final Long lastId,
							final ArrayList<TiSceneSignupInfo> myRecordsInfos)
					{
						MyCourseCheckinRecordActivity.this
								.runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										// 状态 2 为刷新中；refreshFinish 参数 0 成功、1 失败
										if (myRecordsInfos == null)
										{
											// A null list means the request failed; a refresh in
											// progress (state 2) is finished with the failure code
											// and the existing rows stay.
											if (refreshLayout.getState() == 2)
											{
												refreshLayout
														.refreshFinish(1);
											}
											HuiyouApplication.getInstance()
													.shortToast("请求数据失败");
											isLoading = false;
										}
										else if (myRecordsInfos.size() == 0)
										{
											// An empty first page finishes the refresh as a
											// success and turns off load-more while leaving the
											// adapter's current rows in place.
											if (isHeadData)
											{
												if (refreshLayout.getState() == 2)
												{
													refreshLayout
															.refreshFinish(0);
												}
												adapter.setNeedMore(false);
											}
											else
											{
												adapter.setNeedMore(false);
												isLoading = false;
											}
										}
										else
										{
											// The cursor advances only on a non-empty page, so an
											// empty answer keeps the previous cursor.
											MyCourseCheckinRecordActivity.this.lastId = lastId;
											if (isHeadData)
											{
												adapter.setDataToAdapter(myRecordsInfos);
												if (refreshLayout.getState() == 2)
												{
													refreshLayout
															.refreshFinish(0);
												}
											}
											else
											{
												adapter.addDataToAdapter(myRecordsInfos);
												isLoading = false;
											}
										}
									}
								});
					}

				});
	}

}
