/*
 * Searches locally stored one-to-one and group chat messages for a keyword and lists one row per
 * matching conversation. startSearching loads all messages from both stores, keeps those whose
 * text or attached file name contains the keyword, and through addMatch builds one TiChatListModel
 * per session plus a per-session match count. The adapter renders each row from those two
 * structures, using highlightMatch either to colour the keyword in a lone match or to show how
 * many matches the session has. Tapping a row filters the kept matches by session and opens a
 * detail screen with them and the keyword.
 */
package com.brilerix.im.ui.listview;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.ui.item.Item_ChatList;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequestMethod;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.activities.SearchChatDetailActivity;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class SearchChatList extends ListView {
	private static final String TAG = SearchChatList.class.getSimpleName();
	SearchResultAdapter adapter = null;
	private Handler handler;
	private ArrayList<TiChatListModel> resultList;
	private final Context context;
	/**
	 * Number of matching messages per session id, filled by addMatch and read by highlightMatch
	 * for each listed session.
	 */
	private HashMap<Long, Integer> sessionCounts;
	/**
	 * After a search, holds only the matching messages from every session, which openChatDetail
	 * filters by session.
	 */
	private ArrayList<TiChatMessage> messages;
	private String keyword;
	
	public SearchChatList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		handler = new Handler();
		resultList = new ArrayList<TiChatListModel>();
		initAllList();
		adapter = new SearchResultAdapter(getContext());
		setAdapter(adapter);
        setScrollingCacheEnabled(true);
	}
	
	/**
	 * Earliest time the next refresh may run; each refresh sets it 500 ms ahead.
	 */
	private long lastRefreshTime = 0;
	private Runnable refreshTask = new Runnable() {
		public void run() {
			reloadResults();
			adapter.notifyDataSetChanged();
			lastRefreshTime = System.currentTimeMillis() + 500;
		}
	};
	
	// Refreshes at most once per 500 ms
	public void dataChanged() {
		// Before that time, any pending refresh is replaced by one delayed until then: a refresh
		// at 1000 sets 1500, so a call at 1200 waits 300 ms. Otherwise the refresh is posted at
		// once, still replacing any pending one, so a burst of calls collapses into one run.
		if (lastRefreshTime > System.currentTimeMillis()) {
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask,
					lastRefreshTime - System.currentTimeMillis());
		} else {
			handler.removeCallbacks(refreshTask);
			handler.post(refreshTask);
		}
	}
	
	private void reloadResults() {
		Log.w(TAG, "private void initData()");
	}
	
	public void remove(TiChatListModel remove) {
		resultList.remove(remove);
	}
	
	// Highlights the keyword for a single match, otherwise shows the match count
	private SpannableStringBuilder highlightMatch(long session, String message) {
		SpannableStringBuilder item_msg = new SpannableStringBuilder();
		// The session must already have been recorded by addMatch.
		int matchCount = sessionCounts.get(session);
		if (matchCount == 1) {
			try {
				// For a single match the text is cut to start five characters before the keyword
				// and prefixed with "...", which puts the keyword at offset 8: a keyword at index
				// 12 gives a substring from 7 where it sits at 5, plus 3 for the dots. A match at
				// index 5 or less keeps the full text and its own offset.
				int start = message.indexOf(keyword);
				if (start > 5) {
					message = message.substring(start - 5);
					start = 8;
					item_msg.append("...");
				}
				item_msg.append(message);
				// Any exception from the substring or span is caught and dropped, and the row
				// shows whatever was appended before it.
				item_msg.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(context, R.color.link_color)),
						start, start + keyword.length(), 0);
			} catch (Exception e) {
				
			}
		} else {
			// More than one match shows the count followed by fixed text instead of a snippet.
			item_msg = item_msg.append(matchCount + "条相关的聊天记录");
		}
		return item_msg;
	}
	
	private class SearchResultAdapter extends BaseAdapter {
		public SearchResultAdapter(Context context) {
			
		}
		@Override
		public int getCount() {
			return resultList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return getChatListModel(position);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		public TiChatListModel getChatListModel(int position) {
			return resultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = new Item_ChatList(getContext(), null);
				((Item_ChatList)view).setReminderCount(0);
			}
	
			Item_ChatList item = (Item_ChatList)view;
			item.position = position;
			final TiChatListModel model = resultList.get(position);
			// Recycled rows keep the previous row's date and background, so both are reset on
			// every bind.
			item.date.setText("");
			item.setBackgroundColor(ContextCompat.getColor(item.getContext(),R.color.ti_white)); //获得颜色
			if (!model.isGroup()) {
				// One-to-one rows take their name and avatar from the user map.
				TiUserInfo info = TiUserInfoMap.get(model.sessionId);
				if(info != null) {
					item.name.setText(TiEmojiHelper.findEmoji(info.nickName, context , 24));
					String icoui = info.getAvatar(true);
					if(icoui != null) {
						if(item.image.getTag() == null || (! icoui.equals(item.image.getTag()))) {
							ImageLoader.getInstance().displayImage(icoui, item.image, Consts.USEROPTION);
							item.image.setTag(icoui);
						}
					} else {
						ImageLoader.getInstance().cancelDisplayTask(item.image);
						item.image.setImageResource(R.drawable.img_defaulthead_nor);
						item.image.setTag(null);
					}
				}
				// For a guild notice with a file description the search matched the file name, so
				// that is highlighted; if the description cannot be parsed a fixed label is shown.
				if (model.messageType == TiChatMessageType.GUILDNOTICE && model.message.getHeader(TiHeaderType.Description) != null) {
					TiFileDescription fileInfo = TiFileDescription.getObj(model.message.getHeader(TiHeaderType.Description).getValue());
					if (fileInfo != null) {
						item.message.setText(highlightMatch(model.sessionId, fileInfo.fileName));
					} else {
						item.message.setText("商会文件");
					}
				} else {
					item.message.setText(highlightMatch(model.sessionId, model.message.getBody().getString()));
				}
			} else {
				TiGroupInfo group = TiGroupDb.getGroupInfo(context, model.sessionId);
				item.name.setText(TiEmojiHelper.findEmoji(group.name, context, 24));
				String icoui = group.getAvatar(true);
				if(icoui != null) {
					if(item.image.getTag() == null || !item.image.getTag().toString().equals(icoui)) {
						ImageLoader.getInstance().displayImage(icoui, item.image, Consts.GROUPOPTION);
						item.image.setTag(icoui);
					}
				} else {
					ImageLoader.getInstance().cancelDisplayTask(item.image);
					// Group ids at or above this threshold get one default image, lower ids
					// another.
					item.image.setImageResource((group.id >= 9000000000000L) ? R.drawable.img_groupchat_nor :
							R.drawable.shequnjia_danwei_small);
					item.image.setTag(null);
				}
				if(model.messageType == TiChatMessageType.MESSAGE){
					item.message.setText(highlightMatch(model.sessionId, model.message.getBody().getString()));
				}else if(model.messageType == TiChatMessageType.GUILDNOTICE){
					if(model.message.getHeader(TiHeaderType.Description)!=null) {
						TiFileDescription fileInfo = TiFileDescription.getObj(model.message.getHeader(TiHeaderType.Description).getValue());
						if (fileInfo != null) {
							item.message.setText(highlightMatch(model.sessionId, fileInfo.fileName));
						} else {
							item.message.setText("商会文件");
						}
					}else {
						if (model.message.getBody() != null) {
							item.message.setText(highlightMatch(model.sessionId, model.message.getBody().getString()));
						}
					}
				}
			}
            // Set on each bind so a recycled view opens the conversation of the row it now shows.
            view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChatDetail(model.sessionId, model.isGroup());
				}
			});
			return view;
		}
	}
	
	public void initAllList() {
		sessionCounts = new HashMap<Long, Integer>();
		messages = new ArrayList<TiChatMessage>();
	}
	
	/**
	 * Clears the previous results first; matching is a case-sensitive substring test on the
	 * message body or, for guild notices with a description, on the file name.
	 */
	public void startSearching(String key) {
		keyword = key;
		sessionCounts.clear();
		resultList.clear();
		messages.clear();
		ArrayList<TiChatMessage> tempList = new ArrayList<TiChatMessage>();
		ArrayList<TiChatMessage> tempmessages = new ArrayList<TiChatMessage>();
		tempmessages.addAll(TiChatMessageDb.readMessageForSearch(getContext()));
		tempmessages.addAll(TiGroupMessageDb.readMessageForSearch(getContext()));
		messages.addAll(tempmessages);
		for (TiChatMessage msg : tempmessages) {
			// Messages whose request id is either notify type are skipped.
			if (msg.message.getId() == TiRequestMethod.GroupNotify || msg.message.getId() == TiRequestMethod.Notify) {
			} else {
				if (msg.type == TiChatMessageType.MESSAGE) {
					if (msg.message.getBody() != null) {
						String message = msg.message.getBody().getString();
						if (message.contains(key)) {
							tempList.add(msg);
							addMatch(msg);
						}
					}
				} else if (msg.type == TiChatMessageType.GUILDNOTICE) {
					if(msg.message.getHeader(TiHeaderType.Description)!=null){
						TiFileDescription fileInfo = TiFileDescription.getObj(msg.message.getHeader(TiHeaderType.Description).getValue());
						if (fileInfo!= null && fileInfo.fileName.contains(key)) {
							tempList.add(msg);
							addMatch(msg);
						}
					}else if (msg.message.getBody() != null) {
						String message = msg.message.getBody().getString();
						if (message.contains(key)) {
							tempList.add(msg);
							addMatch(msg);
						}
					}
				}
			}
		}
		// messages first held everything read; it now keeps only the matches, which openChatDetail
		// later filters.
		messages.clear();
		messages.addAll(tempList);
		adapter.notifyDataSetChanged();
	}
	
	private void addMatch(TiChatMessage message) {
		int messageCount = 1;
		// The first match in a session creates its row from that message, so rows keep the order
		// in which sessions first matched and show the first matching message; later matches only
		// raise the count. Two matches in session 7 give one row with a count of 2.
		if (sessionCounts.containsKey(message.sessionId)) {
			messageCount = sessionCounts.get(message.sessionId) + 1;
			sessionCounts.put(message.sessionId, messageCount);
		} else {
			TiChatListModel model = new TiChatListModel();
			model.sessionId = message.sessionId;
			if(message.sourceId != null){
				model.sourceId = message.sourceId;
			}
			model.messageType = message.type;
			model.message = message.message;
			resultList.add(model);
		}
		sessionCounts.put(message.sessionId, messageCount);
	}
	
	private void openChatDetail(long session, boolean isGroup){
		
		// Collects this session's matches in stored order and hands them, with the current
		// keyword, to the detail screen.
		ArrayList<TiChatMessage> sessionMessages = new ArrayList<TiChatMessage>();
		for (TiChatMessage message : messages) {
			if(message.sessionId == session){
				sessionMessages.add(message);
			}
		}
		SearchChatDetailActivity.goToSearchChatDetailActivity(getContext(), sessionMessages, keyword, isGroup);
	}
}
