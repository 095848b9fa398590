/*
 * Shows chat messages found by a search. The list is handed over through the static
 * SEARCH_CHAT_LIST rather than the intent, while the search key and a group flag come from the
 * extras. goToSearchChatDetailActivity sets the list and starts the screen, and loadSearchData
 * gives it to the adapter once and then clears the field.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.marshalchen.ultimaterecyclerview.divideritemdecoration.HorizontalDividerItemDecoration;
import com.brilerix.im.model.TiChatMessage;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.adapters.SearchChatDetailAdapter;

public class SearchChatDetailActivity extends SwipeBackActivity {
	private RecyclerView recyclerView;
	private SearchChatDetailAdapter adapter;
	public static ArrayList<TiChatMessage> SEARCH_CHAT_LIST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_chat_detail);
		initFindView();
		loadSearchData();
	}

	private void initFindView() {
		recyclerView = (RecyclerView) findViewById(R.id.act_searchchatdetail_recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).color(ContextCompat.getColor(this, R.color.divider_color)).size(getResources().getDimensionPixelSize(R.dimen.recyclerview_divider)).margin(0, 0).build());
		adapter = new SearchChatDetailAdapter(this);
		recyclerView.setAdapter(adapter);
	}

	private void loadSearchData() {
		if (SEARCH_CHAT_LIST != null) {
			// The key and isGroup are read from the extras; isGroup is false when absent.
			adapter.setData(SEARCH_CHAT_LIST, getIntent().getStringExtra("key"), getIntent().getBooleanExtra("isGroup", false));
			// Clearing the field means only the first onCreate after a launch gets the list; a
			// later re-creation of this screen leaves the adapter without data.
			SEARCH_CHAT_LIST = null;
		}
	}


	public static void goToSearchChatDetailActivity(Context context, ArrayList<TiChatMessage> list, String key, boolean isGroup) {
		SEARCH_CHAT_LIST = list;
		Intent i = new Intent(context, SearchChatDetailActivity.class);
		i.putExtra("isGroup", isGroup);
		i.putExtra("key", key);
		context.startActivity(i);
	}
}
