/*
 * Holds the message list behind a RecyclerView chat screen, with the oldest message at index 0 and
 * the newest at the end. Single messages arrive through appendData and update at the tail, and
 * older pages are prepended by the list form of appendData. Each change is followed by the
 * matching notify call so the view stays in step with the list. Binding decides for each row
 * whether to show a time stamp by looking back at earlier rows, and the id getters read the ends
 * of the list.
 */
package com.brilerix.im.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.ui.holder.MessageHolder;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.alvolia.meetyou.R;

public class ChatMessageAdapter extends RecyclerView.Adapter<MessageHolder> {

	private ArrayList<TiChatMessage> messages = new ArrayList<>();
	/**
	 * Highest read position reported so far; it starts at -1 so the first non-negative position is
	 * always sent.
	 */
	private long messagePos = -1;
	private View.OnLongClickListener longClickListener;
	private View.OnLongClickListener atUserLongClickListener;

	public long getMessagePos() {
		return messagePos;
	}

	/**
	 * Positions only move forward: a value not above the stored one is ignored and sends nothing.
	 * A larger value is stored and sent as a service request carrying destId and the position.
	 */
	public void setMessagePos(long messagePos, long destId) {
		if (messagePos > this.messagePos) {
			this.messagePos = messagePos;
			TiRequest reqPos = new TiRequest(TiRequestMethod.Service);
			reqPos.addHeader((byte) 1, destId);
			reqPos.addHeader(TiHeaderType.Index, messagePos);
			reqPos.setEvent(TiBroadcast.SERVICE_UPDATE_GROUP_READ_POS);
			TiBroadcast broadcast = TiBroadcast.create(reqPos);
			broadcast.sendRequest();
		}
	}

	public void setLongClickListener(View.OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}
	

	public void setATUserLongClickListener(
			View.OnLongClickListener onLongClickListener) {
		atUserLongClickListener = onLongClickListener;

	}

	public void clear() {
		messages.clear();
		notifyDataSetChanged();
	}

	public ArrayList<TiChatMessage> getList() {
		return messages;
	}

	public void appendData(TiChatMessage cm) {
		if (cm.sourceId != null && cm.message != null) {
			TiHeader header = cm.message.getHeader(TiHeaderType.Index);
			if(header != null) {
				header.getLong();
			}
		}
		// A message is dropped only when it repeats the last entry's messageId with the same
		// sendMark, and messages without a messageId are always added. For example, with last
		// entry "a", an incoming "a" with the same sendMark is skipped, but one with a different
		// sendMark is added.
		if (messages.size() > 0) {
			if (cm.messageId != null) {
				if (messages.get(messages.size() - 1).sendMark != cm.sendMark
						|| !cm.messageId
						.equals(messages.get(messages.size() - 1).messageId)) {
					messages.add(cm);

					notifyItemRangeInserted(messages.size() - 1, 1);
				}
			} else {
				messages.add(cm);

				notifyItemRangeInserted(messages.size() - 1, 1);
			}

		} else {
			messages.add(cm);

			notifyItemRangeInserted(messages.size() - 1, 1);

		}
	}

	public void appendData(ArrayList<TiChatMessage> messages) {
		if (messages == null || messages.size() == 0)
			return;
		// Older pages go in front, shifting every existing row down by the page size.
		this.messages.addAll(0, messages);

		notifyItemRangeInserted(0, messages.size());
		// Existing rows may need their time stamp redrawn now that earlier rows come before them,
		// so when fewer than 20 existed they are all marked changed. For example, 5 existing rows
		// and a page of 10 give inserts at 0 to 9 and changes at 10 to 14.
		if (this.messages.size() - messages.size() < 20)
			notifyItemRangeChanged(messages.size(), this.messages.size()
					- messages.size());
	}

	public TiChatMessage getItem(int position) {
		if (messages.size() > 0)

			return position < messages.size() && position >= 0 ? messages
					.get(position) : null;
		else
			return null;
	}

	/**
	 * Matches on messageId, so the incoming messageId must be non-null. A match is replaced in
	 * place, and anything else is appended at the end.
	 */
	public void update(TiChatMessage message) {
		int index = -1;
		for (int i = 0; i < messages.size(); i++) {
			TiChatMessage m = messages.get(i);
			if (message.messageId.equals(m.messageId)) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			messages.set(index, message);
			notifyItemChanged(index);
		} else {
			messages.add(message);
			notifyItemInserted(messages.size() - 1);
		}
	}

	@Override
	public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_chat_message, parent, false);
		MessageHolder holder = new MessageHolder(view);
		// The at-user listener is attached only when the plain long-click listener is also set.
		if (longClickListener != null) {
			holder.setLongClickListener(longClickListener);
			holder.setATUserLongClickListener(atUserLongClickListener);
		}
		view.setTag(holder);
		return holder;
	}

	@Override
	public void onBindViewHolder(MessageHolder holder, int position) {
		holder.setMessage(messages.get(position));
		// A stamp is shown for the first row, and for any other row more than five minutes (300000
		// ms) from the row it is compared with. When the previous row has a negative sendMark, the
		// loop walks back to the nearest row with a positive sendMark and compares against that;
		// if none is found down to index 0, the stamp is shown.
		if (position > 0) {

			if (messages.get(position - 1).sendMark < 0) {

				for (int i = position - 1; i >= 0; i--) {
					if (messages.get(i).sendMark > 0) {
						if (Math.abs((messages.get(i).dateTime
								- messages.get(position).dateTime)) > 5 * 60 * 1000) {
							holder.showTimeStamp(messages.get(position).dateTime);
						}
						break;
					}
					if (i == 0) {
						holder.showTimeStamp(messages.get(position).dateTime);

					}
				}
			} else if (Math.abs(messages.get(position - 1).dateTime
					- messages.get(position).dateTime) > 5 * 60 * 1000) {
				holder.showTimeStamp(messages.get(position).dateTime);

			}
		} else {
			holder.showTimeStamp(messages.get(position).dateTime);

		}

	}

	@Override
	public int getItemCount() {
		return messages == null ? 0 : messages.size();
	}

	/**
	 * Index 0 holds the oldest message, so this returns its serverDBId for groups or its local id
	 * otherwise. When the list is empty it returns Long.MAX_VALUE, so no id lies above it.
	 */
	public Long getLastId(boolean isGroup) {
		return messages != null && messages.size() != 0 ? (isGroup ? messages
				.get(0).serverDBId : messages.get(0).id) : Long.MAX_VALUE;
	}

	public Long getNewestId() {
		return messages != null && messages.size() != 0 ? messages
				.get(messages.size() - 1).id : 0;
	}

	public Long getNewestServerDBId() {
		return messages != null && messages.size() != 0 ? messages
				.get(messages.size() - 1).serverDBId : 0;
	}

	public void remove(String msgId, boolean isRecv) {
		int pos = -1;

		for (int i = 0; i < messages.size(); i++) {
			TiChatMessage m = messages.get(i);
			// Matches the first row with this id whose received state equals isRecv, so a sent
			// copy and a received copy with the same id can be removed separately.
			if (m.messageId != null && m.messageId.equals(msgId) && (m.sendMark == TiChatMessage.RECEVIED) == isRecv) {
				pos = i;
				break;
			}

		}

		if (pos >= 0) {
			messages.remove(pos);
			notifyItemRemoved(pos);
		}
	}

	public void remove(String msgId) {
		int pos = -1;

		for (int i = 0; i < messages.size(); i++) {
			TiChatMessage m = messages.get(i);
			if (m.messageId != null && m.messageId.equals(msgId)) {
				pos = i;
				break;
			}
		}

		if (pos >= 0) {
			messages.remove(pos);
			notifyItemRemoved(pos);
		}
	}

	/**
	 * Orders by local id, largest first; neither sort method calls notify, so the caller must
	 * refresh the view.
	 */
	public void sortByDESC(){
		Collections.sort(messages, new Comparator(){
			@Override
			public int compare(Object o, Object o1) {
				return this.compareByIdDesc((TiChatMessage)o, (TiChatMessage)o1);
			}

			public int compareByIdDesc(TiChatMessage lhs, TiChatMessage rhs) {
				if(lhs.id > rhs.id){
					return -1;
				}else if(lhs.id == rhs.id){
					return 0;
				}
				return 1;
			}

		});
	}

	public void sort(){
		Collections.sort(messages, new Comparator(){
			@Override
			public int compare(Object o, Object o1) {
				return this.compareByServerDBId((TiChatMessage)o, (TiChatMessage)o1);
			}

			public int compareByServerDBId(TiChatMessage lhs, TiChatMessage rhs) {
				if(lhs.serverDBId > rhs.serverDBId){
					return 1;
				}else if(lhs.serverDBId == rhs.serverDBId){
					return 0;
				}
				return -1;
			}

		});
	}


}
