/*
 * Lists the blocked users read from TiFriendsDb, sorted with TiSortByName, in a ListView backed by
 * PrivacySetBlackListAdapter. The list is rebuilt on every onResume rather than in onCreate, so
 * the screen reflects blocks changed elsewhere each time it returns to the foreground.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.util.TiSortByName;

import java.util.ArrayList;
import java.util.Collections;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.adapters.PrivacySetBlackListAdapter;

/**
 * 隐私设置黑名单
 * 
 */
public class PrivacySetBlackListActivity extends SwipeBackActivity implements AdapterView.OnItemClickListener{
	
	private PrivacySetBlackListAdapter adapter;
	
	private ListView listView;
	
	private ArrayList<TiUserInfo> blockedUsers = new ArrayList<TiUserInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_privacy_set_black_list);
		
		initFindView();
		
		loadData();
		
		initListener();
		
	}
	
	public void initFindView() {
		
		listView = (ListView)findViewById(R.id.lv_privacyset_blacklist);
		
		adapter = new PrivacySetBlackListAdapter(this);
		
		listView.setAdapter(adapter);
		
	}
	
	private void loadData() {
		
	}
	
	public void initListener() {
		
		listView.setOnItemClickListener(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(blockedUsers!=null){
			// The same list object is reused on every resume and handed to the adapter each time,
			// so it is emptied before being refilled.
			blockedUsers.clear();
		}
		
		 TiFriendsDb.readAllBlock(this, blockedUsers);
		 
		// Sorting happens before the list goes to the adapter, so rows appear in name order.
		Collections.sort(blockedUsers,new TiSortByName());
		
		adapter.setArrayList(blockedUsers);
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		
		
	}
}
