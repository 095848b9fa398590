package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.ticommon.timessage.TiMessage;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.adapters.CommunitiesManageAdapter;

/**
 * Lists the guilds the user leads, with the main guild first.
 */
public class CommunitiesManageActivity extends SwipeBackActivity {
	private ListView listView;
	private CommunitiesManageAdapter adapter;
	private TiUserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_communities_manage);

		// initFindView must run first: it creates the adapter that onResume and the click listener
		// use.
		initFindView();
		loadData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.setUnreadStates();
		userInfo = LoginInfo.getInstance().userInfo;
		// The list is rebuilt only when the user has guilds; otherwise the adapter keeps its
		// previous contents. Without a main guild no guild is moved to the front.
		if (userInfo.guilds != null && userInfo.guilds.size() > 0) {
			// Main guild first, then the other guilds the user leads
			ArrayList<TiGuildInfo> guildInfos = new ArrayList<TiGuildInfo>();
			for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
				if (tiGuildInfo.getId() == userInfo.mainGuildId
						&& tiGuildInfo.isLeader) {
					guildInfos.add(tiGuildInfo);
					// Adds at most one main-guild entry; if the user does not lead it, it is left
					// out.
					break;
				}
			}
			for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
				if (tiGuildInfo.getId() != userInfo.mainGuildId
						&& tiGuildInfo.isLeader) {
					guildInfos.add(tiGuildInfo);
				}
			}
			adapter.setArrayList(guildInfos);
			adapter.notifyDataSetChanged();
		}
	}

	private void initFindView() {
		listView = (ListView) findViewById(R.id.lv_communities);
		adapter = new CommunitiesManageAdapter(this);
		listView.setAdapter(adapter);

		// Paired with the unregister in onDestroy using the same id.
		TiBroadcast.registerBroadcastListener(TiBroadcastType.UNREAD_GUILD_MANAGE_STATE, broadcastListener);

	}

	private void initListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				Intent intent = new Intent(CommunitiesManageActivity.this,
						CommunitiesDetailsActivity.class);
				intent.putExtra("GUILDID", adapter.getItem(position).guildId);
				startActivity(intent);
			}
		});
	}

	private void loadData() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.UNREAD_GUILD_MANAGE_STATE, broadcastListener);
	}

	private TiBroadcastListener broadcastListener = new TiBroadcastListener() {

		@Override
		public void receive(TiMessage msg) {
			// Refreshes only the unread markers; the guild list itself is rebuilt in onResume.
			adapter.setUnreadStates();
		}
	};
}
