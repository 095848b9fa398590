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
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDraftDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.ui.item.Item_ChatList;
import com.brilerix.ticommon.timessage.TiRequestMethod;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

/**
 * Conversation list rebuilt from the chat list database; each row shows unread count, time, avatar
 * and a preview line.
 */
public class MainChatList extends ListView {
	private static final String TAG = MainChatList.class.getSimpleName();
	ChatListAdapter adapter = null;
	private Handler handler;
	private ArrayList<TiChatListModel> chatList;
	private final Context context;
	
	public MainChatList(Context context, AttributeSet attrs) { 
		super(context, attrs);
		this.context = context;
		handler = new Handler();
		chatList = new ArrayList<TiChatListModel>();
		adapter = new ChatListAdapter(getContext());
		setAdapter(adapter);
        setScrollingCacheEnabled(true);
	}
	
	
	private long lastRefreshTime = 0;
	/**
	 * After each run, further refreshes are held off until 500 ms later.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			loadChatList();
			adapter.notifyDataSetChanged();
			lastRefreshTime = System.currentTimeMillis() + 500;
		}
	};
	
	// Refreshes at most once per 500 ms
	public void dataChanged() {
		// Example: a refresh at t=1000 sets lastRefreshTime to 1500; a call at t=1200 posts with a
		// 300 ms delay. Removing first means a burst of calls leaves one pending refresh.
		if (lastRefreshTime > System.currentTimeMillis()) {
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask,
					lastRefreshTime - System.currentTimeMillis());
		} else {
			handler.removeCallbacks(refreshTask);
			handler.post(refreshTask);
		}
	}
	
	private void loadChatList() {
		Log.w(TAG, "private void initData()");
		// The old list is replaced, not merged; rows from the true query come first and the false
		// query's rows follow.
		chatList = TiChatListDb.getChatList(getContext(), true);
		chatList.addAll(TiChatListDb.getChatList(getContext(), false));
	}
	
	/**
	 * Acts only on the in-memory list; the next refresh replaces it with a fresh database read.
	 */
	public void remove(TiChatListModel remove) {
		chatList.remove(remove);
	}
	
	private class ChatListAdapter extends BaseAdapter {
		public ChatListAdapter(Context context) {
			
		}
		@Override
		public int getCount() {
			return chatList.size();  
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
			return chatList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = new Item_ChatList(getContext(), null);
			}
	
			Item_ChatList item = (Item_ChatList)view;
			item.position = position;
			final TiChatListModel model = chatList.get(position);

			// Count, background and image are set on every bind because row views are recycled and
			// would otherwise keep another conversation's state.
			item.setReminderCount(model.unread);
			if(model.isTop>0){
				item.setBackgroundColor(ContextCompat.getColor(item.getContext(),R.color.ti_top_background)); //获得颜色
			}else {
				item.setBackgroundColor(ContextCompat.getColor(item.getContext(),R.color.tab_bgcolor)); //获得颜色
			}
			item.date.setText(Consts.getChatListTimeStamp(model.dateTime));
			if (!model.isGroup()) {
				// When the user is not in TiUserInfoMap, name and avatar are left as the recycled
				// view last had them.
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
				// A saved draft replaces the last-message preview and is shown after a coloured
				// label.
				String draft = TiChatMessageDraftDb.getDraft(model.sessionId, model.isGroup());
				if(draft != null && ! draft.equals("")){
					SpannableStringBuilder draft_span = new SpannableStringBuilder("[草稿]");
					ForegroundColorSpan contact_noenableColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.draft)); // draft
					draft_span.setSpan(contact_noenableColorSpan, 0, draft_span.length(), 0);
					draft_span.append(draft);
					item.message.setText(TiEmojiHelper.findEmoji(draft_span, 0, draft_span.length(), context, 20));

				} else {
					String body = "";
					if(model.message != null && model.message.getBody() != null){
						body = model.message.getBody().getString();
					}
					item.message.setText(TiEmojiHelper.findEmoji
							(body, context, 20));
				}
			} else {
				TiGroupInfo group = TiGroupDb.getGroupInfo(context, model.sessionId);
				item.name.setText(TiEmojiHelper.findEmoji(group.name, context, 24));
				String icoui = group.getAvatar(true);
				if(icoui != null) {
					if(item.image.getTag() == null || !item.image.getTag().toString().equals(icoui)) {
						// The group id threshold picks both the image options here and the
						// fallback drawable below; keep the two checks on the same value.
						ImageLoader.getInstance().displayImage(icoui, item.image,
								group.id >= 9000000000000L ? Consts.GROUPOPTION : Consts.GUILDOPTION);
						item.image.setTag(icoui);
					}
				} else {
					ImageLoader.getInstance().cancelDisplayTask(item.image);
					item.image.setImageResource((group.id >= 9000000000000L) ? R.drawable.img_groupchat_nor : R.drawable.shequnjia_danwei_small);
					item.image.setTag(null);
				}
				// Status bit 8 adds a coloured label that takes precedence over a draft. Without
				// it, a draft ends the bind early and no sender line is built.
				SpannableStringBuilder spannable = new SpannableStringBuilder(((model.status & 8) == 8) ? "[有人提到我]" : "");
				if(spannable.length()>0){
					ForegroundColorSpan contact_noenableColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.draft));
					spannable.setSpan(contact_noenableColorSpan, 0, spannable.length(), 0);
				}else {
					String draft = TiChatMessageDraftDb.getDraft(model.sessionId, model.isGroup());
					if (draft != null && !draft.equals("")) {
						SpannableStringBuilder draft_span = new SpannableStringBuilder("[草稿]");
						ForegroundColorSpan contact_noenableColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.draft)); // draft
						draft_span.setSpan(contact_noenableColorSpan, 0, draft_span.length(), 0);
						draft_span.append(draft);
						item.message.setText(TiEmojiHelper.findEmoji(draft_span, 0, draft_span.length(), context, 20));
						return view;
					}
				}
				// Messages from others get a sender prefix: the member's nickname, or the raw
				// sourceId when the member is not found. Messages with id 9 or 3 never get a
				// prefix, and own messages show the body alone.
				if (model.sourceId != LoginInfo.getInstance().userId) {
					TiGroupMember groupmember = TiGroupDb.getGroupMember(
							HuiyouApplication.getInstance(), model.sessionId,
							model.sourceId);
					if (groupmember != null) {
						if (model.message.getId() != TiRequestMethod.GroupNotify
								&& model.message.getId() != TiRequestMethod.Notify) {
							spannable.append(groupmember.getNickName() + ": "
									+ (((model.message != null) && (model.message.getBody() != null)) ? model.message.getBody().getString()
											: ""));
						} else {
							spannable.append(((model.message != null) && (model.message.getBody() != null)) ? model.message.getBody().getString()
									: "");
						}
					} else if (model.message != null
							&& (model.message.getId() == TiRequestMethod.GroupNotify
									|| model.message.getId() == TiRequestMethod.Notify)) {
						spannable.append(((model.message != null) && (model.message.getBody() != null)) ? model.message.getBody().getString()
								: "");
					} else {
						spannable.append(model.sourceId
								+ ": "
								+ (((model.message != null) && (model.message.getBody() != null)) ? model.message.getBody().getString()
										: ""));
					}
				} else {
					spannable.append(((model.message != null) && (model.message.getBody() != null)) ? model.message.getBody().getString() : "");
				}
				// Any label from status bit 8 stays in front of the appended text.
				item.message.setText(TiEmojiHelper.findEmoji(spannable, 0, spannable.length(), context, 20));
			}
			return view;
		}
	}
}
