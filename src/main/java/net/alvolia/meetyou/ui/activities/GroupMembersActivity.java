/*
 * Shows the members of the group named by the "GROUPID" extra, read from TiGroupDb, in a ListView
 * with a ClearEditText filter. loadData builds the full member list once and copies it into
 * members, the list the adapter shows. The filter's search and clear callbacks replace the
 * contents of members through handler and then refresh the adapter. A tap opens the contact detail
 * of the member at that position in the list currently shown.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.adapters.GroupMembersAdapter;
import net.alvolia.meetyou.ui.controls.ClearEditText;

public class GroupMembersActivity extends SwipeBackActivity implements
		AdapterView.OnItemClickListener {
	private long groupId;
	private ListView listView;
	private ClearEditText filterEdit;
	private GroupMembersAdapter membersAdapter;
	private Handler handler;
	/**
	 * Backing list handed to GroupMembersAdapter; it is refilled in place and never replaced, so
	 * the adapter keeps seeing it.
	 */
	private ArrayList<TiUserInfo> members;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);

		Intent intent = getIntent();
        // A missing extra gives groupId 0.
        groupId = intent.getLongExtra("GROUPID", 0);

        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
		members = new ArrayList<>();
		membersAdapter = new GroupMembersAdapter(GroupMembersActivity.this, members);
		listView = findViewById(R.id.listview);
		listView.setAdapter(membersAdapter);
		if (handler == null) {
			// Created during onCreate, so runnables posted to it run on the main thread.
			handler = new Handler();
		}
		filterEdit = findViewById(R.id.filter_edit);
	}

    private void initListener() {
    	listView.setOnItemClickListener(this);
    }

    private void loadData() {
		final ArrayList<TiUserInfo> list = new ArrayList<>();
		ArrayList<TiGroupMember> ms = TiGroupDb.getGroupMembers(GroupMembersActivity.this, groupId);
		for (TiGroupMember member : ms) {
			// Each member goes through TiUserInfoMap; while an entry still needs loading, the
			// group member record supplies its nickname and picture.
			TiUserInfo ui = TiUserInfoMap.get(member.userId);
			if (ui.needLoad) {
				ui.nickName = member.getNickName();
				ui.pictureUrl = member.pictureUrl;
			}
			list.add(ui);
		}
		// list stays the unfiltered set used by the filter and by clear, and members gets its
		// elements.
		members.clear();
		members.addAll(list);
		// 配置过滤器
		filterEdit.setOnStartSearch(new TiCallback<Boolean>() {
			@Override
			public void process(Boolean o) {
				// The filter searches a copy of the full member list when the search starts.
				filterEdit.setList(new ArrayList<>(list));
			}
		});
		filterEdit.setSearchCallback(new TiCallback() {
			@Override
			public void process(Object data) {
				// Results are cast to TiUserInfo entries and applied on the main thread through
				// handler.
				applySearchResult((ArrayList<TiUserInfo>)data);
			}

			public void applySearchResult(final ArrayList<TiUserInfo> results) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						members.clear();
						members.addAll(results);
						membersAdapter.init();
						membersAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		filterEdit.setOnClearCallback(new TiCallback<Boolean>() {
			@Override
			public void process(Boolean o) {
				// This is a reference comparison: the full list is restored only when the filter
				// holds a different list object, as it does after a search start hands it a copy.
				if (list != filterEdit.getList()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							members.clear();
							members.addAll(list);
							membersAdapter.init();
							membersAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position indexes members, so while a filter is active it picks from the filtered results
        // shown.
        ContactDetailActivity.goToContactDetailActivity(GroupMembersActivity.this, members.get(position));
    }
}
