/*
 * Stores one user's chat messages in the SQLite table chat_message behind a single static database
 * handle, which every public method opens through initAndOpen before use and dispose closes.
 * Incoming and outgoing messages enter through saveMessage, which serializes the message, writes a
 * row keyed by a hex message id, then refreshes the session's entry in TiChatListDb and broadcasts
 * the new message. The read methods turn rows back into TiChatMessage objects by parsing the
 * stored blob, and the update and delete methods rewrite or remove rows by that key while keeping
 * the chat-list preview in step. All public methods are synchronized on the class, so they share
 * the one handle one call at a time.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.model.TiURLMessageInfo;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.utils.Consts;

public class TiChatMessageDb {
	/**
	 * Shared by every method; null before the first initAndOpen and again after dispose.
	 */
	private static SQLiteDatabase db;
	/**
	 * Readers fetch values with getColumnIndex by name, so this array only selects columns and its
	 * order does not matter.
	 */
	private static String[] columns = new String[7];
	
	static {
		columns[0] = "id";
		columns[1] = "userid";
		columns[2] = "type";
		columns[3] = "message";
		columns[4] = "message_id";
		columns[5] = "datetime";
		columns[6] = "send_mark";
	}

	/**
	 * Returns the open handle if there is one; otherwise it opens the file under the user's chat
	 * path, creates the table and index if absent, and resets interrupted sends.
	 */
	public synchronized static SQLiteDatabase initAndOpen(Context context) {
		if (db != null)
			return db;
		// The local variable shadows the field; both hold the same handle.
		SQLiteDatabase db = TiChatMessageDb.db = context.openOrCreateDatabase(Consts.getUserChatPath() + "chatmessage.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS chat_message " +
						"(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"userid INTEGER KEY, " +
						"type INTEGER, " +
						"message BLOB, " +
						"message_id VARCHAR(33), " +
						"datetime INTEGER KEY, " +
						"send_mark INTEGER KEY" +
					");");
		// Because message_id is unique, a second insert with the same key fails, and saveMessage
		// uses that failure to fall back to an update.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS messageId ON chat_message (message_id);");

		// messages still marked as sending (1) are moved to state 3 on open
		ContentValues contentValue = new ContentValues();
		// Runs only on a fresh open, since later calls return early, so interrupted sends are
		// reset once per open rather than on every call.
		contentValue.put("send_mark", TiChatMessage.SENDFAILED);
		db.update("chat_message", contentValue, "send_mark=?", new String[] { "1" });
		return db;
	}
	
	/**
	 * Pages backwards: the query takes at most 20 visible rows below the given id, newest first,
	 * and inserting each at index 0 returns them oldest first. With ids 1 to 50 and id 41, rows 40
	 * down to 21 are read and returned as 21 to 40. Rows with negative send_mark are hidden, and a
	 * parse failure ends the loop and returns what was already read.
	 */
	public synchronized static ArrayList<TiChatMessage> readMessage(Context context, Long sessionId, Long id) {
		initAndOpen(context);
		ArrayList<TiChatMessage> messages = new ArrayList<TiChatMessage>();
		Cursor cursor = null;
		try {
			cursor = db.query("chat_message", columns, "userid=? AND id<? AND send_mark>=0", 
					new String[] { sessionId.toString(), id.toString() }, null, null, "id DESC", "20");
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage message = new TiChatMessage();
					message.id = cursor.getInt(cursor.getColumnIndex("id"));
					message.sessionId = cursor.getLong(cursor.getColumnIndex("userid"));
					message.type = cursor.getInt(cursor.getColumnIndex("type"));
					message.sendMark = cursor.getInt(cursor.getColumnIndex("send_mark"));
					message.dateTime = cursor.getLong(cursor.getColumnIndex("datetime"));
					message.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex("message")));
					message.messageId = cursor.getString(cursor.getColumnIndex("message_id"));
					messages.add(0, message);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return messages;
	}

	/**
	 * Same mapping as readMessage, but with no row limit and including the given id, so it returns
	 * everything from that message to the newest, oldest first.
	 */
	public synchronized static ArrayList<TiChatMessage> readMessageFromPosition(Context context, Long sessionId, Long id) {
		initAndOpen(context);
		ArrayList<TiChatMessage> messages = new ArrayList<TiChatMessage>();
		Cursor cursor = null;
		try {
			cursor = db.query("chat_message", columns, "userid=? AND id>=? AND send_mark>=0",
					new String[] { sessionId.toString(), id.toString() }, null, null, "id DESC", null);
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage message = new TiChatMessage();
					message.id = cursor.getInt(cursor.getColumnIndex("id"));
					message.sessionId = cursor.getLong(cursor.getColumnIndex("userid"));
					message.type = cursor.getInt(cursor.getColumnIndex("type"));
					message.sendMark = cursor.getInt(cursor.getColumnIndex("send_mark"));
					message.dateTime = cursor.getLong(cursor.getColumnIndex("datetime"));
					message.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex("message")));
					message.messageId = cursor.getString(cursor.getColumnIndex("message_id"));
					messages.add(0, message);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return messages;
	}

	/**
	 * Covers every session, newest first, without reversing, and keeps only plain messages and
	 * guild notices.
	 */
	public synchronized static ArrayList<TiChatMessage> readMessageForSearch(Context context) {
		initAndOpen(context);
		ArrayList<TiChatMessage> messages = new ArrayList<TiChatMessage>();
		Cursor cursor = null;
		try {
			cursor = db.query("chat_message", columns, "send_mark>=0", null, null, null, "id DESC", null);
			if (cursor.moveToFirst()) {
				do {
					TiChatMessage message = new TiChatMessage();
					message.id = cursor.getInt(cursor.getColumnIndex("id"));
					message.sessionId = cursor.getLong(cursor.getColumnIndex("userid"));
					message.type = cursor.getInt(cursor.getColumnIndex("type"));
					message.sendMark = cursor.getInt(cursor.getColumnIndex("send_mark"));
					message.dateTime = cursor.getLong(cursor.getColumnIndex("datetime"));
					message.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex("message")));
					message.messageId = cursor.getString(cursor.getColumnIndex("message_id"));
					// filter message
					if (message.type == TiChatMessageType.MESSAGE || message.type == TiChatMessageType.GUILDNOTICE)
						messages.add(message);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return messages;
	}
	
	/**
	 * Received rows get the RECEVIED state; the key for these rows is built with an extra "0"
	 * suffix in saveMessage.
	 */
	public synchronized static void insertRecv(Context context, long fromId, int type, byte[] messageId, TiMessage message, long date) {
		saveMessage(context, fromId, type, messageId, message, date, TiChatMessage.RECEVIED);
	}

	public synchronized static void insertSend(Context context, long toId, int type, byte[] messageId, TiMessage message, long date) {
		saveMessage(context, toId, type, messageId, message, date, TiChatMessage.SENDING);
	}
	
	/**
	 * The stored blob, the chat-list preview and the broadcast all use message after the switch
	 * below, so they carry the replaced body, not the original.
	 */
	private synchronized static void saveMessage(Context context, long sessionId, int type, byte[] messageId, TiMessage message, long date, int state) {
		initAndOpen(context);
		long i = -1;
		ContentValues cv = new ContentValues();
		cv.put("userid", sessionId);
		cv.put("type", type);
		
		switch (type) {
		case TiChatMessageType.VOICE:
			message.setBody("[语音]");
			break;
		case TiChatMessageType.IMAGE:
			message.setBody("[图片]");
			break;
		case TiChatMessageType.FILE:
			message.setBody("[文件]");
			break;
		case TiChatMessageType.VCARD:
			message.setBody("[名片]");
			break;
		case TiChatMessageType.URL:
			message.setBody("[链接]");
			break;
		case TiChatMessageType.LOCATION:
			message.setBody("[位置]");
			break;
		case TiChatMessageType.VIDEO:
			message.setBody("[视频]");
			break;
		case TiChatMessageType.SOCIALMESSAGE:
			message.setBody("[圈子]");
			break;
		case TiChatMessageType.VIDEOCLIP:
			message.setBody("[小视频]");
			break;
		case TiChatMessageType.URLMESSAGE:
			// Header 10 holds a serialized TiURLMessageInfo whose title becomes the body; without
			// that header the body is kept.
			if (message.getHeader((byte) 10) != null) {
				TiURLMessageInfo urlMessageInfo = TiObjectConverter.getObject(TiURLMessageInfo.class,
						message.getHeader((byte) 10).getValue());
				message.setBody(urlMessageInfo.title);
			}
			break;
		case TiChatMessageType.GUILDNOTICE: {
			// Looks up the guild id from header 3 among the logged-in user's guilds and adds that
			// guild's name as header 5; with no match the message is left as is.
			if (LoginInfo.getInstance().userInfo.guilds != null) {
				TiHeader guildIdHeader = message.getHeader((byte) 3);
				if (guildIdHeader != null) {
					long guildId = guildIdHeader.getLong();
					for (TiGuildInfo guild : LoginInfo.getInstance().userInfo.guilds) {
						if (guild.getId() == guildId) {
							message.addHeader((byte) 5, guild.getName());
							break;
						}
					}
				}
			}
			break;
		}
		// Type 181 with an empty body is stored with state -1, which the read methods exclude with
		// send_mark>=0.
		case 181:
			if (message.getBody().getString().equals(""))
				state = -1;
			break;
		}
		
		// A received row's key is the hex id plus "0", so a received and a sent message with the
		// same id get different keys under the unique index; update, updateRecallMessage and
		// delete apply the same rule. For example, hex "ab12" is stored as "ab120" when received.
		cv.put("message_id", state == TiChatMessage.RECEVIED ? (TiHelperHex.getHexString(messageId) + "0") : TiHelperHex.getHexString(messageId));
		cv.put("message", message.toBytes());
		
		cv.put("datetime", date);
		cv.put("send_mark", state);

		try {
			// insert returns -1 when the unique index rejects the row; any other throwable is
			// treated the same way.
			i = db.insert("chat_message", null, cv);
		} catch (Throwable e) {
			i = -1;
		}
		// A failed insert with a positive state overwrites the row whose key is the plain hex id.
		// A failed insert with state -1 or lower is dropped.
		if (i < 0 && state > 0) {
			db.update("chat_message", cv, "message_id=?",new String[] {TiHelperHex.getHexString(messageId)});
		}
		// Only a newly inserted row refreshes the chat list and broadcasts, so an overwritten
		// duplicate does not add to the unread count again.
		if (i > 0) {
			updateChatList(context, sessionId, type, message, date, state);
			// The broadcast copy gets the state as header 6, and the Time header defaults to date
			// when the message has none.
			TiMessage tiMessage = new TiMessage(message.getId());
			tiMessage.addHeaders(message.getHeaders());
			tiMessage.addHeader((byte) 6, state);
			if (message.getHeader(TiHeaderType.Time) == null)
				tiMessage.addHeader(TiHeaderType.Time, date);
			tiMessage.setBody(message.getBody());
			TiBroadcast.sendRemoteBroadcast(TiBroadcastType.NEW_MESSAGE, tiMessage);
			// Every new row is broadcast remotely; only received ones are also broadcast locally.
			if (state == TiChatMessage.RECEVIED)
				TiBroadcast.sendLocalBroadcast(TiBroadcastType.NEW_MESSAGE, tiMessage);
		}
	}
	
	/**
	 * Rewrites the row matched by session, key and datetime, so date must equal the stored
	 * datetime for the row to change. It then broadcasts a Notify carrying the state in header 16.
	 */
	public synchronized static void updateRecallMessage(Context context, Long sessionId, int type, byte[] messageId, TiMessage message, Long date, int state) {
		initAndOpen(context);
		ContentValues cv = new ContentValues();
		cv.put("send_mark", state);
		cv.put("type",type);
		if (message != null)
			cv.put("message", message.toBytes());
		if (date != null)
			cv.put("datetime", date);

		String messageIdStr = state == TiChatMessage.RECEVIED ? (TiHelperHex.getHexString(messageId) + "0") : TiHelperHex.getHexString(messageId);
		try {
			db.update("chat_message", cv, "userid=? AND message_id=? AND datetime=?",
					new String[] { sessionId.toString(), messageIdStr, date.toString() });
		} catch (Exception e) {
			e.printStackTrace();
		}
		TiRequest request = new TiRequest(TiRequestMethod.Notify);
		request.addHeader((byte) 1, sessionId.longValue());
		request.addHeader(TiHeaderType.Time, date.longValue());
		request.addHeader(TiHeaderType.Type, 0);
		request.addHeader((byte) 2, messageId);
		request.addHeader((byte) 16, state);
		request.setBody(message.getBody());
		TiBroadcast.sendRemoteBroadcast(TiBroadcastType.MESSAGE_STATE_UPDATE, request);
		// update chat list
		TiChatListModel chat = TiChatListDb.getChatListModel(context, sessionId, false);
		if (chat == null)
			updateChatList(context, sessionId, type, message, date, state);
		else if (chat.dateTime.longValue() == date.longValue()) {
			chat.message = message;
			TiChatListDb.update(context, chat);
		}
	}
	
	/**
	 * Matches by session and key only, broadcasts the state in header 6, and always makes this
	 * message the chat-list preview, whether or not it is the latest one.
	 */
	public synchronized static void update(Context context, Long sessionId, int type, byte[] messageId, TiMessage message, Long date, int state) {
		initAndOpen(context);
		ContentValues cv = new ContentValues();
		cv.put("send_mark", state);
		cv.put("type",type);
		if (message != null)
			cv.put("message", message.toBytes());
		if (date != null)
			cv.put("datetime", date);

		String messageIdStr = state == TiChatMessage.RECEVIED ? (TiHelperHex.getHexString(messageId) + "0") : TiHelperHex.getHexString(messageId);
		try {
			db.update("chat_message", cv, "userid=? AND message_id=?", new String[] { sessionId.toString(), messageIdStr });
		} catch (Exception e) {
			e.printStackTrace();
		}
		TiRequest request = new TiRequest(TiRequestMethod.Message);
		request.addHeader((byte) 1, sessionId.longValue());
		request.addHeader(TiHeaderType.Type, 0);
		request.addHeader((byte) 2, messageId);
		request.addHeader((byte) 6, state);
		request.addHeader(TiHeaderType.Time, date.longValue());
		TiBroadcast.sendRemoteBroadcast(TiBroadcastType.MESSAGE_STATE_UPDATE, request);
		// update chat list
		updateChatList(context, sessionId, type, message, date, state);
	}

	/**
	 * Loads the session's chat-list entry or starts a new one with no unread messages, then sets
	 * the preview, time and status from the arguments.
	 */
	private static void updateChatList(Context context, long sessionId, int type, TiMessage message, Long date, int state) {
		TiChatListModel chat = TiChatListDb.getChatListModel(context, sessionId, false);
		if (chat == null) {
			chat = new TiChatListModel();
			chat.sessionId = sessionId;
			chat.sourceId = 0L;
			chat.unread = 0;
		}
		chat.messageType = type;
		chat.message = message;
		chat.dateTime = date;
		// A received message counts as unread unless its session is the one currently open with
		// the same group flag. A message for session 5 while session 5 is open as the same kind
		// adds nothing; while session 7 is open, or with no current group flag, it adds 1.
		if (state == TiChatMessage.RECEVIED && (chat.sessionId != TiMessengerService.getInstance().getCurrentSessionId() ||
				TiMessengerService.getInstance().getCurrentIsGroup() == null ||
				chat.isGroup() != TiMessengerService.getInstance().getCurrentIsGroup()))
			chat.unread += 1;
		chat.status = state;
		TiChatListDb.update(context, chat);
	}

	/**
	 * Before deleting, it reads the two newest visible rows of the session to fix the chat-list
	 * preview, then deletes the row whose stored key equals messageKey. messageKey is compared to
	 * message_id as given, so callers must pass the stored key, including any "0" suffix. Returns
	 * the number of rows deleted.
	 */
	public synchronized static int delete(Context context, Long sessionId, String messageKey, int state) {
		initAndOpen(context);
		//delete local chat
		Cursor cursor = db.query("chat_message", columns, "userid=? AND send_mark >= ?",
				new String[]{sessionId.toString(), "0" }, null, null, "id DESC", "2");
		try {
		boolean flag = false;
		TiChatMessage nModel = null;
		if (cursor.moveToFirst()) {
			do {
				TiChatMessage model = new TiChatMessage();
				model.id = cursor.getInt(cursor.getColumnIndex("id"));
				model.sessionId = cursor.getLong(cursor.getColumnIndex("userid"));
				model.type = cursor.getInt(cursor.getColumnIndex("type"));
				model.sendMark = cursor.getInt(cursor.getColumnIndex("send_mark"));
				model.dateTime = cursor.getLong(cursor.getColumnIndex("datetime"));
				model.message = TiMessageParser.parse(cursor.getBlob(cursor.getColumnIndex("message")));
				model.messageId = cursor.getString(cursor.getColumnIndex("message_id"));
				// flag is set after this check, so nModel becomes the row after the match, which
				// is the older one. With at most two rows this only happens when the newest row is
				// the one being deleted.
				if(flag)
					nModel = model;
				if(model.messageId.equals(messageKey)){
					flag = true;
				}

			} while (cursor.moveToNext());

			//update chatlist database
			if (flag) {
				// The next older message becomes the preview.
				if (nModel != null) {
					updateChatList(context, sessionId, nModel.type, nModel.message, nModel.dateTime, nModel.sendMark);
				} else if (cursor.getCount() == 1) {
					TiRequest request = new TiRequest(TiRequestMethod.Message);
					request.setBody("");
					updateChatList(context, sessionId, 0, request, null, 0);
				}
			}
		}
		} finally {
			cursor.close();
		}
		// For RECEVIED the row must have send_mark 0; for any other state the row must have
		// send_mark above 0.
		return db.delete("chat_message", "userid=? AND message_id=? AND send_mark" + (state == TiChatMessage.RECEVIED ? "=0" : ">0"), new String[] {sessionId.toString(), messageKey});
	}
	
	/**
	 * Removes every row of the session, but leaves its chat-list entry unchanged.
	 */
	public synchronized static void deleteAll(Context context, Long sessionId) {
		initAndOpen(context);
		db.delete("chat_message", "userid=?", new String[] { sessionId.toString() });
	}

	/**
	 * The next call opens the database again, which again resets the rows still marked as sending.
	 */
	public synchronized static void dispose() {
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
