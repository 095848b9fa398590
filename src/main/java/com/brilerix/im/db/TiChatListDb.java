package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;

import java.util.ArrayList;

import net.alvolia.meetyou.utils.Consts;

/**
 * Static access to the chat_list table. Each method opens the shared db handle, does its work and
 * closes it again.
 */
public class TiChatListDb {
	private static SQLiteDatabase db;
	private static final String CHAT_LIST_TABLE_NAME = "chat_list";
	private static final String LIST_DATA_SESSION_ID = "sessionid";
	private static final String LIST_DATA_SOURCE_ID = "sourceid";
	private static final String LIST_DATA_MESSAGE_TYPE = "message_type";
	private static final String LIST_DATA_LAST_MESSAGE = "last_message";
	private static final String LIST_DATA_DATETIME = "datetime";
	private static final String LIST_DATA_UNREAD_COUNT = "unread";
	private static final String LIST_DATA_STATUS = "msg_status";
	private static final String LIST_DATA_IS_TOP = "is_top";

	/**
	 * "INTEGER KEY" is only a type name, not a key. Rows are kept unique by the index below.
	 */
	private static final String SQL_CREATE_CHAT_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ CHAT_LIST_TABLE_NAME
			+ " ("
			+ LIST_DATA_SESSION_ID
			+ " INTEGER KEY, "
			+ LIST_DATA_SOURCE_ID
			+ " INTEGER, "
			+ LIST_DATA_MESSAGE_TYPE
			+ " INTEGER, "
			+ LIST_DATA_LAST_MESSAGE
			+ " BLOB, "
			+ LIST_DATA_DATETIME
			+ " INTEGER KEY, "
			+ LIST_DATA_UNREAD_COUNT
			+ " INTEGER, "
			+ LIST_DATA_STATUS
			+ " INTEGER, "
			+ LIST_DATA_IS_TOP
			+ " INTEGER);";

	/**
	 * Allows one row per (sessionid, sourceid) pair. An insert of an existing pair fails.
	 */
	private static final String SQL_CREATE_CHAT_LIST_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS sessionIndex ON "
			+ CHAT_LIST_TABLE_NAME
			+ " (" + LIST_DATA_SESSION_ID + ", " + LIST_DATA_SOURCE_ID + ");";

	private static String[] LIST_DATA_COLUMNS = new String[] {
			LIST_DATA_SESSION_ID, LIST_DATA_SOURCE_ID, LIST_DATA_MESSAGE_TYPE,
			LIST_DATA_LAST_MESSAGE, LIST_DATA_DATETIME, LIST_DATA_UNREAD_COUNT,
			LIST_DATA_STATUS, LIST_DATA_IS_TOP };

	public static SQLiteDatabase openDb(Context context) {
		db = context.openOrCreateDatabase(Consts.getUserChatPath()
				+ "chatlist.db", 0, null);
		db.execSQL(SQL_CREATE_CHAT_LIST_TABLE);
		db.execSQL(SQL_CREATE_CHAT_LIST_INDEX);
		return db;
	}

	public static void closeDb() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	synchronized public static ArrayList<TiChatListModel> getChatList(
			Context context) {
		Cursor c;
		openDb(context);
		c = db.query(CHAT_LIST_TABLE_NAME, LIST_DATA_COLUMNS, null, null, null,
				null, LIST_DATA_DATETIME + " DESC", null);
		ArrayList<TiChatListModel> result = new ArrayList<TiChatListModel>();
		try {
		if (c.moveToFirst()) {
			do {
				TiChatListModel item = new TiChatListModel();
				byte[] last = c.getBlob(c.getColumnIndex(LIST_DATA_LAST_MESSAGE));
				// A row with no stored message leaves message and messageId unset.
				if(last != null){
					TiMessage tMessage = TiMessageParser
							.parse(last);
					item.message = tMessage;
					if (tMessage != null) {
						// messageId is read from header 7 of the stored message.
						TiHeader id = tMessage.getHeader(TiHeaderType.Key);
						if(id != null){
							item.messageId = id.getValue();
						}
					}
				}
				
				item.sessionId = c.getLong(c
						.getColumnIndex(LIST_DATA_SESSION_ID));
				item.sourceId = c.getLong(c.getColumnIndex(LIST_DATA_SOURCE_ID));
				item.dateTime = c.getLong(c.getColumnIndex(LIST_DATA_DATETIME));
				item.messageType = c.getInt(c
						.getColumnIndex(LIST_DATA_MESSAGE_TYPE));
				item.unread = c.getInt(c.getColumnIndex(LIST_DATA_UNREAD_COUNT));
				item.status = c.getInt(c.getColumnIndex(LIST_DATA_STATUS));
				item.isTop = c.getInt(c.getColumnIndex(LIST_DATA_IS_TOP));
				result.add(item);
			} while (c.moveToNext());
		}
		} finally {
			c.close();
			closeDb();
		}
		return result;
	}

	synchronized public static ArrayList<TiChatListModel> getChatList(
			Context context, boolean isTop) {
		Cursor c;
		openDb(context);

		if (isTop) {
			c = db.query(CHAT_LIST_TABLE_NAME, LIST_DATA_COLUMNS, LIST_DATA_IS_TOP + "=1",
					null, null, null, LIST_DATA_DATETIME + " DESC", null);
		} else {
			// Rows written without isTop have a NULL is_top, so they are counted as not on top.
			c = db.query(CHAT_LIST_TABLE_NAME, LIST_DATA_COLUMNS, LIST_DATA_IS_TOP + "=0 OR " + LIST_DATA_IS_TOP + " IS NULL",
					null, null, null, LIST_DATA_DATETIME + " DESC", null);
		}
		ArrayList<TiChatListModel> result = new ArrayList<TiChatListModel>();
		try {
		if (c.moveToFirst()) {
			do {
				TiChatListModel item = new TiChatListModel();
				byte[] last = c.getBlob(c.getColumnIndex(LIST_DATA_LAST_MESSAGE));
				if(last != null){
					TiMessage tMessage = TiMessageParser
							.parse(last);
					item.message = tMessage;
					if (tMessage != null) {
						TiHeader id = tMessage.getHeader(TiHeaderType.Key);
						if(id != null){
							item.messageId = id.getValue();
						}

					}
				}
				
				item.sessionId = c.getLong(c
						.getColumnIndex(LIST_DATA_SESSION_ID));
				item.sourceId = c.getLong(c.getColumnIndex(LIST_DATA_SOURCE_ID));
				item.dateTime = c.getLong(c.getColumnIndex(LIST_DATA_DATETIME));
				item.messageType = c.getInt(c
						.getColumnIndex(LIST_DATA_MESSAGE_TYPE));
				item.unread = c.getInt(c.getColumnIndex(LIST_DATA_UNREAD_COUNT));
				item.status = c.getInt(c.getColumnIndex(LIST_DATA_STATUS));
				item.isTop = c.getInt(c.getColumnIndex(LIST_DATA_IS_TOP));
				result.add(item);
			} while (c.moveToNext());
		}
		} finally {
			c.close();
			closeDb();
		}
		return result;
	}

	synchronized public static TiChatListModel getChatListModel(Context context,
			Long sessionId, boolean isGroup) {
		Cursor c;
		openDb(context);
		// sourceid 0 marks a one-to-one chat and sourceid > 0 marks a group chat. Both kinds can
		// share a session id.
		c = db.query(
				CHAT_LIST_TABLE_NAME,
				LIST_DATA_COLUMNS,
				LIST_DATA_SESSION_ID + "=? AND " + LIST_DATA_SOURCE_ID
						+ (isGroup ? ">0" : "=0"), new String[] { sessionId
						.toString() }, null, null, null, null);
		TiChatListModel result = null;
		// If more than one group row matches, the last one read is returned.
		if (c.moveToFirst()) {
			do {
				result = new TiChatListModel();
				TiMessage v = null;
				try {
					// A blob that fails to parse leaves message null; the other fields are still
					// filled in.
					v = TiMessageParser.parse(c.getBlob(c
							.getColumnIndex(LIST_DATA_LAST_MESSAGE)));
				} catch (Exception e) {
				}
				result.sessionId = c.getLong(c
						.getColumnIndex(LIST_DATA_SESSION_ID));
				result.sourceId = c.getLong(c
						.getColumnIndex(LIST_DATA_SOURCE_ID));
				result.message = v;
				if (result.message != null) {
					TiHeader id = v.getHeader(TiHeaderType.Key);
					if(id != null){
						result.messageId = id.getValue();
					}

				}
				result.dateTime = c.getLong(c
						.getColumnIndex(LIST_DATA_DATETIME));
				result.messageType = c.getInt(c
						.getColumnIndex(LIST_DATA_MESSAGE_TYPE));
				result.unread = c.getInt(c
						.getColumnIndex(LIST_DATA_UNREAD_COUNT));
				result.status = c.getInt(c.getColumnIndex(LIST_DATA_STATUS));
				result.isTop = c.getInt(c.getColumnIndex(LIST_DATA_IS_TOP));
			} while (c.moveToNext());
		}
		c.close();
		closeDb();
		return result;
	}

	synchronized public static void update(Context context, TiChatListModel item) {
		openDb(context);
		ContentValues values = new ContentValues();
		values.put(LIST_DATA_SESSION_ID, item.sessionId);
		values.put(LIST_DATA_SOURCE_ID, item.sourceId);
		// Null fields are left out, so an update keeps the old column values and an insert leaves
		// them NULL.
		if (item.messageType != null) {
			values.put(LIST_DATA_MESSAGE_TYPE, item.messageType);
		}
		if (item.message != null) {
			values.put(LIST_DATA_LAST_MESSAGE, item.message.toBytes());
		}
		if (item.dateTime != null) {
			values.put(LIST_DATA_DATETIME, item.dateTime);
		}
		if (item.status != null) {
			values.put(LIST_DATA_STATUS, item.status);
		}
		if (item.isTop != null) {
			// Stored as exactly 0 or 1 so that the is_top=1 and is_top=0 filters match.
			values.put(LIST_DATA_IS_TOP, (item.isTop <= 0 ? 0 : 1));
		}

		// The chat that is open in the messenger never stores an unread count above 0.
		if (TiMessengerService.getInstance() != null
				&& TiMessengerService.getInstance().getCurrentSessionId() == item.sessionId
				&& TiMessengerService.getInstance().getCurrentIsGroup() == item.isGroup()) {
			item.unread = 0;
		}

		if (item.unread != null) {
			values.put(LIST_DATA_UNREAD_COUNT, item.unread);
		}

		// Update first, and insert only if no row matched. The match uses the chat kind, not the
		// exact sourceid, so a group row also takes on the new sourceid.
		int updated = db.update(
				CHAT_LIST_TABLE_NAME,
				values,
				LIST_DATA_SESSION_ID
						+ "=? AND "
						+ LIST_DATA_SOURCE_ID
						+ ((item.sourceId == 0) ? "=0"
								: ">0"), new String[] { String.valueOf(item.sessionId)});
		if (updated == 0) {
			db.insert(CHAT_LIST_TABLE_NAME, null, values);
		}
		closeDb();
		// Broadcast 17 is sent after update and delete, but not after cleanUnreadCount.
		TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CHAT_LIST_CHANGED, null);
	}

	synchronized public static void delete(Context context, TiChatListModel item) {
		openDb(context);
		// A group item removes only its group rows. Any other item removes every row with that
		// session id, group rows included.
		if (item.sourceId > 0) {
			db.delete(CHAT_LIST_TABLE_NAME, LIST_DATA_SESSION_ID + "=? AND "
					+ LIST_DATA_SOURCE_ID + ">0",
					new String[] { String.valueOf(item.sessionId)});
		} else {
			db.delete(CHAT_LIST_TABLE_NAME, LIST_DATA_SESSION_ID + "=?",
					new String[] { String.valueOf(item.sessionId)});
		}
		closeDb();

		// The message history is removed according to isGroup(), independently of which rows were
		// deleted above.
		if (item.isGroup()) {
			TiGroupMessageDb.deleteAll(context, item.sessionId);
		} else {
			TiChatMessageDb.deleteAll(context, item.sessionId);
		}
		TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CHAT_LIST_CHANGED, null);
	}

	/**
	 * Sets status bit 8, "someone mentioned me", on the group's row.
	 */
	synchronized public static void updateAtNotify(Context context, long groupId) {
		openDb(context);
		db.execSQL("UPDATE " + CHAT_LIST_TABLE_NAME + " SET " + LIST_DATA_STATUS + "=IFNULL("
				+ LIST_DATA_STATUS + ",0)|8 WHERE " + LIST_DATA_SESSION_ID + "=? AND "
				+ LIST_DATA_SOURCE_ID + ">0", new Object[] { groupId });
		closeDb();
		TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CHAT_LIST_CHANGED, null);
	}

	synchronized public static void cleanUnreadCount(Context context,
			Long sessionId, boolean group) {
		openDb(context);
		ContentValues values = new ContentValues();
		values.put(LIST_DATA_UNREAD_COUNT, 0);
		db.update(
				CHAT_LIST_TABLE_NAME,
				values,
				LIST_DATA_SESSION_ID
						+ "=? AND "
						+ LIST_DATA_SOURCE_ID
						+ (group ? ">0"
								: "=0"), new String[] { sessionId.toString() });
		closeDb();
	}

	/**
	 * Total unread across all chat rows, both one-to-one and group.
	 */
	synchronized public static int getChatListUnreadCount(Context context) {
		openDb(context);
		Cursor cr = db.query(CHAT_LIST_TABLE_NAME, new String[] {LIST_DATA_UNREAD_COUNT}, null, null, null, null, null, null);
		int nSum = 0;

		if (cr.moveToFirst()) {
			do {
				nSum += cr.getInt(cr.getColumnIndex(LIST_DATA_UNREAD_COUNT));
			}while (cr.moveToNext());
		}

		cr.close();
		closeDb();

		return nSum;
	}
}
