/*
 * Stores group chat messages in a private SQLite table through one shared handle, opened lazily by
 * initAndOpen; every public method that reads or writes the table reaches it before touching db,
 * and dispose closes it. insertRecv and the insertSend overloads all lead into saveMessage.
 * saveMessage serialises the request into a blob, keys the row by a unique hex message id and, for
 * a new row, refreshes the chat list summary and broadcasts NEW_MESSAGE. update and
 * updateRecallMessage rewrite an existing row and broadcast MESSAGE_STATE_UPDATE, while delete
 * marks rows deleted and moves the chat list summary back one message. Reads order by
 * server_db_id, then message_pos and datetime, and most methods are synchronized on the class so
 * the shared handle and chat list changes run one caller at a time.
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
import com.brilerix.im.model.TiGroupInfo;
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

import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.alvolia.meetyou.utils.Consts;

public class TiGroupMessageDb {
	/**
	 * Projection shared by the message queries; its order does not matter, because every read
	 * looks columns up by name with getColumnIndex.
	 */
	private static String[] columnNames = new String[10];
	/**
	 * Single handle for all methods; it is null until initAndOpen runs and again after dispose, so
	 * each access goes through initAndOpen first.
	 */
	private static SQLiteDatabase db;
	static{
		columnNames[0] = "id";
		columnNames[1] = "groupid";
		columnNames[2] = "userid";
		columnNames[3] = "type";
		columnNames[4] = "message";
		columnNames[5] = "message_id";
		columnNames[6] = "datetime";
		columnNames[7] = "send_mark";
		columnNames[8] = "message_pos";
		columnNames[9] = "server_db_id";
	}
	
	/**
	 * Returns the cached handle, or opens the per-user file under Consts.getUserChatPath(),
	 * migrates it, creates the table and unique index, and resets pending rows. Because of the
	 * early return, everything after it runs only on the first call after start or after dispose.
	 */
	public static synchronized SQLiteDatabase initAndOpen(Context context) {
		if (db != null) {
			return db;
		}
		db = context.openOrCreateDatabase(Consts.getUserChatPath() + "groupmessage.db", Context.MODE_PRIVATE, null);
		// Must run before CREATE TABLE: at version 0 it drops any existing table, so the statement
		// below recreates it with the current columns.
		migrateDatabase(db);
		String sql = "CREATE TABLE IF NOT EXISTS group_message ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "groupid INTEGER KEY, userid INTEGER KEY, type INTEGER, message BLOB, message_pos INTEGER KEY, "
				+ "message_id VARCHAR(32), datetime INTEGER KEY, send_mark INTEGER KEY, server_db_id INTEGER);";
		db.execSQL(sql);
		// A second insert with the same message_id fails because of this index, and saveMessage
		// relies on that to turn a duplicate into an update; SQLite unique indexes still allow
		// many rows whose message_id is NULL.
		sql = "CREATE UNIQUE INDEX IF NOT EXISTS messageId ON group_message (message_id);";
		db.execSQL(sql);
		// Rows left with send_mark 1 are rewritten as TiChatMessage.SENDFAILED.
		ContentValues cv = new ContentValues();
		cv.put("send_mark", TiChatMessage.SENDFAILED);
		String whereClause = "send_mark=?";
		String[] whereArgs = new String[] { "1" };
		db.update("group_message", cv, whereClause, whereArgs);
		return db;
	}

	/**
	 * At user_version 0 the old group_message table and all its rows are dropped and version 1 is
	 * recorded, so this drop happens at most once per file.
	 */
	private static void migrateDatabase(SQLiteDatabase db) {
		if (db.getVersion() == 0) {
			boolean exisits = false;
			Cursor cr = db.rawQuery("SELECT * FROM sqlite_master WHERE TYPE='table' AND NAME='group_message' ;", null);
			if (cr.moveToFirst()) {
				exisits = true;
			}
			cr.close();
			if (exisits) {
				db.execSQL("DROP TABLE group_message;");
			}
			db.setVersion(1);
		}
	}
	
	/**
	 * Pages backwards: returns at most 20 rows of the group whose server_db_id is strictly below
	 * dbPos, newest first. For example, dbPos 100 yields ids 99, 98 and so on, and passing the
	 * smallest returned id fetches the next older page. Rows with a NULL server_db_id never
	 * satisfy the comparison, and deleted rows are not filtered out here. On error the stack trace
	 * is printed and the rows read so far are returned.
	 */
	public static synchronized ArrayList<TiChatMessage> readMessage(Context context, Long sessionId, Long dbPos) {
		initAndOpen(context);
		ArrayList<TiChatMessage> messages = new ArrayList<TiChatMessage>();
		Cursor cr = null;
		try {
			String selection = "groupid=? AND server_db_id<?";
			String[] selectionArgs = new String[] { sessionId.toString(), dbPos.toString() };
			cr = db.query("group_message", // The table to query
					columnNames, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					"server_db_id DESC, message_pos DESC, datetime DESC", "20");
			if (cr.moveToFirst()) {
				do {
					TiChatMessage message = new TiChatMessage();
					// The message id carries message_pos, not the table's autoincrement id.
					message.id = cr.getLong(cr.getColumnIndex("message_pos"));
					message.sessionId = cr.getLong(cr.getColumnIndex("groupid"));
					message.sourceId = cr.getLong(cr.getColumnIndex("userid"));
					message.type = cr.getInt(cr.getColumnIndex("type"));
					message.sendMark = cr.getInt(cr.getColumnIndex("send_mark"));
					message.dateTime = cr.getLong(cr.getColumnIndex("datetime"));
					// The blob is the request as saveMessage stored it, including any placeholder
					// body it set.
					message.message = TiMessageParser.parse(cr.getBlob(cr.getColumnIndex("message")));
					message.messageId = cr.getString(cr.getColumnIndex("message_id"));
					message.serverDBId = cr.getLong(cr.getColumnIndex("server_db_id"));
					messages.add(message);
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null)
				cr.close();
		}
		return messages;
	}

	/**
	 * Forward read: every row of the group with server_db_id >= dbPosition, oldest first and
	 * without a limit, so the position itself is included, unlike the exclusive bound in
	 * readMessage.
	 */
	public static synchronized ArrayList<TiChatMessage> readMessageFromPosition(Context context, Long sessionId,
			Long dbPosition) {
		initAndOpen(context);
		ArrayList<TiChatMessage> messages = new ArrayList<TiChatMessage>();
		Cursor cr = null;
		try {
			String selection = "groupid=? AND server_db_id>=?";
			String[] selectionArgs = new String[] { sessionId.toString(), dbPosition.toString() };
			cr = db.query("group_message", // The table to query
					columnNames, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					"server_db_id ASC, message_pos ASC, datetime ASC", null);
			if (cr.moveToFirst()) {
				do {
					TiChatMessage message = new TiChatMessage();
					message.id = cr.getLong(cr.getColumnIndex("message_pos"));
					message.sessionId = cr.getLong(cr.getColumnIndex("groupid"));
					message.sourceId = cr.getLong(cr.getColumnIndex("userid"));
					message.type = cr.getInt(cr.getColumnIndex("type"));
					message.sendMark = cr.getInt(cr.getColumnIndex("send_mark"));
					message.dateTime = cr.getLong(cr.getColumnIndex("datetime"));
					message.message = TiMessageParser.parse(cr.getBlob(cr.getColumnIndex("message")));
					message.messageId = cr.getString(cr.getColumnIndex("message_id"));
					message.serverDBId = cr.getLong(cr.getColumnIndex("server_db_id"));
					messages.add(message);
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null)
				cr.close();
		}
		return messages;
	}
	
	
	/**
	 * Scans all groups for rows with send_mark >= 0, so rows with a negative mark drop out;
	 * results come newest first with no limit, and the type filter below runs in Java after each
	 * blob is parsed.
	 */
	public static synchronized ArrayList<TiChatMessage> readMessageForSearch(Context context) {
		initAndOpen(context);
		ArrayList<TiChatMessage> messages = new ArrayList<TiChatMessage>();
		Cursor cr = null;
		try {
			String selection = "send_mark>=0";
			String[] selectionArgs = null;
			cr = db.query("group_message", // The table to query
					columnNames, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					"server_db_id DESC, message_pos DESC, datetime DESC", null);
			if (cr.moveToFirst()) {
				do {
					TiChatMessage message = new TiChatMessage();
					message.id = cr.getLong(cr.getColumnIndex("message_pos"));
					message.sessionId = cr.getLong(cr.getColumnIndex("groupid"));
					message.sourceId = cr.getLong(cr.getColumnIndex("userid"));
					message.type = cr.getInt(cr.getColumnIndex("type"));
					message.sendMark = cr.getInt(cr.getColumnIndex("send_mark"));
					message.dateTime = cr.getLong(cr.getColumnIndex("datetime"));
					message.message = TiMessageParser.parse(cr.getBlob(cr.getColumnIndex("message")));
					message.messageId = cr.getString(cr.getColumnIndex("message_id"));
					message.serverDBId = cr.getLong(cr.getColumnIndex("server_db_id"));
					// Only these two types are kept; rows of every other type are parsed and then
					// discarded.
					if (message.type == TiChatMessageType.MESSAGE || message.type == TiChatMessageType.GUILDNOTICE) { 
						messages.add(message);
					}
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null)
				cr.close();
		}
		return messages;
	}
	
	
	/**
	 * Takes the routing fields from the request headers; when header 3 is absent the sender falls
	 * back to the group id, and a missing Type header counts as type 0.
	 */
	public static long insertRecv(Context context, TiRequest request, boolean needSendNotify) {
		long groupId = request.getHeader(TiHeaderType.From).getLong();
		long fromId = request.getHeader((byte) 3) == null ? groupId : request.getHeader((byte) 3).getLong();
		int tiType = request.getHeader(TiHeaderType.Type) != null ? request.getHeader(TiHeaderType.Type).getInt() : 0;
		long messagePos = request.getHeader(TiHeaderType.Index).getLong();
		long tiTime = request.getHeader(TiHeaderType.Time).getLong();
		byte[] msgId = request.getHeader(TiHeaderType.Key).getValue();
		return insertMessage(context, groupId, fromId, tiType, msgId, messagePos, request, tiTime, needSendNotify);
	}

	/**
	 * Same extraction as insertRecv, except that header 3 has no fallback here and the row is
	 * stored with status TiChatMessage.SENDOK.
	 */
	public static long insertSend(Context context, TiRequest request, boolean needBroadcast) {
		long groupId = request.getHeader(TiHeaderType.From).getLong();
		long fromId = request.getHeader((byte) 3).getLong();
		int tiType = request.getHeader(TiHeaderType.Type) != null ? request.getHeader(TiHeaderType.Type).getInt() : 0;
		long messagePos = request.getHeader(TiHeaderType.Index).getLong();
		long tiTime = request.getHeader(TiHeaderType.Time).getLong();
		byte[] msgId = request.getHeader(TiHeaderType.Key).getValue();
		return insertSend(context, groupId, fromId, tiType, msgId, messagePos, request, tiTime, needBroadcast);
	}
	
	/**
	 * Receiving path: the status TiChatMessage.RECEVIED later turns on unread counting and the
	 * local broadcast in updateChatListAndBroadcast.
	 */
	private synchronized static long insertMessage(Context context, long sessionId, long fromId, int tiType,
			byte[] msgId, Long messagePos, TiMessage request, long tiTime, boolean needSendNotify) {
		return saveMessage(context, sessionId, fromId, tiType, msgId, messagePos, request, tiTime, TiChatMessage.RECEVIED, needSendNotify);
	}

	public synchronized static long insertSend(Context context, long sessionId, long fromId, int tiType, byte[] msgId,
			Long messagePos, TiMessage request, long tiTime, boolean needSendNotify) {
		return saveMessage(context, sessionId, fromId, tiType, msgId, messagePos, request, tiTime, TiChatMessage.SENDOK, needSendNotify);
	}
	
	/**
	 * Variant with status TiChatMessage.SENDING, where notification is always on.
	 */
	public synchronized static long insertSend(Context context, long sessionId, long fromId, int tiType, byte[] msgId,
			Long messagePos, TiMessage request, long tiTime) {
		return saveMessage(context, sessionId, fromId, tiType, msgId, messagePos, request, tiTime, TiChatMessage.SENDING, true);
	}
	
	/**
	 * Shared writer for every insert path. The request is changed in place (an Index header may be
	 * added and the body replaced) before it is serialised, so the stored blob, the chat list
	 * entry and the broadcast all carry these changes. Returns the new row id, or -1 when the
	 * insert failed; that includes a duplicate message_id, in which case an existing row with
	 * positive send_mark is updated instead. Notification follows only a fresh insert.
	 */
	private static synchronized long saveMessage(Context context, long sessionId, long fromId, int tiType,
			byte[] msgId, Long messagePos, TiMessage request, long tiTime, int status, boolean needSendNotify) {
		initAndOpen(context);
		long id = -1;
		// Gives the stored blob its position; an existing Index header is kept even if it differs
		// from messagePos.
		if (request.getHeader(TiHeaderType.Index) == null && messagePos != null) {
			request.addHeader(TiHeaderType.Index, messagePos.longValue());
		}
		ContentValues values = new ContentValues();
		values.put("groupid", sessionId);
		values.put("userid", fromId);
		values.put("type", tiType);
		// Media types have their body replaced by a fixed bracketed label; the same request object
		// is serialised below and handed to the chat list, so both see the label.
		switch (tiType) {
			case TiChatMessageType.VOICE:
				request.setBody("[语音]");
				break;
			case TiChatMessageType.IMAGE:
				request.setBody("[图片]");
				break;
			case TiChatMessageType.FILE:
				request.setBody("[文件]");
				break;
			case TiChatMessageType.VCARD:
				request.setBody("[名片]");
				break;
			case TiChatMessageType.URL:
				request.setBody("[链接]");
				break;
			case TiChatMessageType.LOCATION:
				request.setBody("[位置]");
				break;
			case TiChatMessageType.VIDEO:
				request.setBody("[视频]");
				break;
			case TiChatMessageType.SOCIALMESSAGE:
				request.setBody("[圈子]");
				break;
			case TiChatMessageType.VIDEOCLIP:
				request.setBody("[小视频]");
				break;
			case TiChatMessageType.URLMESSAGE:  
				// The body becomes the title decoded from header 10; without that header the body
				// is left as it is.
				if(request.getHeader((byte) 10) != null)
				{
					TiURLMessageInfo tuInfo = TiObjectConverter.getObject(TiURLMessageInfo.class, request.getHeader((byte) 10).getValue());
			    	request.setBody(tuInfo.title);
				}
				break;
			// Type 180 with an empty body string is stored with status -1, which keeps it out of
			// the send_mark >= 0 queries and out of the duplicate update below.
			case 180:
				if(request.getBody().getString().equals(""))
					status = -1;
				break;
			default:
				break;
		}
		// A null position or id leaves the column NULL; a NULL message_id never collides under the
		// unique index.
		if (messagePos != null) {
			values.put("message_pos", messagePos);
		}
		if (msgId != null) {
			values.put("message_id", TiHelperHex.getHexString(msgId));
		}
		// Serialised after the header and body changes above.
		values.put("message", request.toBytes());
		values.put("datetime", tiTime);
		values.put("send_mark", status);

		// Header 12 becomes server_db_id, the ordering key for reads; without it the column stays
		// NULL and the range filters in readMessage and readMessageFromPosition never match the
		// row.
		if (request.getHeader((byte) 12) != null) {
			values.put("server_db_id", request.getHeader((byte) 12).getLong());
		}

		try {
			// SQLiteDatabase.insert reports constraint failures by returning -1, and anything
			// thrown is swallowed, so a failure leaves id at -1.
			id = db.insert("group_message", null, values);
		} catch (Throwable e) {}

		// On a duplicate message_id the existing row is overwritten only if its own send_mark is
		// positive, so a row stored with 0 or a negative mark is left as it is.
		if (id < 0 && status > 0) { // status >= 1
			db.update(
				"group_message",
				values,
				"message_id=? AND send_mark>0",
				new String[] { TiHelperHex.getHexString(msgId) });
		}

		// An update in place above leaves id at -1, so only a newly inserted row triggers the chat
		// list update and broadcasts.
		if (id > 0 && needSendNotify == true) {
			updateChatListAndBroadcast(context, sessionId, fromId, tiType, request, tiTime, status);
		}
		
		return id;
	}
	
	/**
	 * Refreshes the group's chat list summary and broadcasts the message, and does nothing when
	 * TiGroupDb has no record of the group. The unread count is set, not incremented, from the gap
	 * between the group's stored messagePos and the incoming Index header, and only for received
	 * messages in a session that is not the current one.
	 */
	private static void updateChatListAndBroadcast(Context context, long sessionId, long fromId, int tiType,
			TiMessage request, long tiTime, int status) {
		TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(context, sessionId);
		if (!groupInfo.isNull) {
			TiChatListModel chatListModel = TiChatListDb.getChatListModel(context, sessionId, true);
			if (chatListModel == null) {
				chatListModel = new TiChatListModel();
				chatListModel.sessionId = sessionId;
				chatListModel.unread = 0;
				chatListModel.status = 0;
			}
            
			// if current doesn't show the msg session, set unread count
            long addUnreadCount = 0;
            if (status == TiChatMessage.RECEVIED) {
            	// The session counts as current only if both the id and the group flag match; a
            	// null current group flag always counts as not current.
            	if (chatListModel.sessionId.longValue() == TiMessengerService.getInstance().getCurrentSessionId() && 
            			(TiMessengerService.getInstance().getCurrentIsGroup() != null && 
            			chatListModel.isGroup() == TiMessengerService.getInstance().getCurrentIsGroup().booleanValue())){
            		//do nothing
            	} else {
            		long newUnreadPos = request.getHeader(TiHeaderType.Index).getLong();
            		long oldUnreadPos = newUnreadPos;		                
            		// The gap is counted only when the stored position is behind and either the
            		// group has a datetime or its id is below 9000000000000; otherwise old equals
            		// new and the gap is zero. Example: stored 40 with incoming 45 gives unread 5;
            		// stored 50 with incoming 45 gives 0 and leaves unread as it was.
            		if((groupInfo.isNull == false) && (groupInfo.messagePos < newUnreadPos)){ //only count those > local pos
    					if((groupInfo.datetime > 0) || (sessionId < 9000000000000L)){
    		                oldUnreadPos = groupInfo.messagePos;
    					}
            		}
            		addUnreadCount = newUnreadPos - oldUnreadPos;
	                // Values above Integer.MAX_VALUE are capped before the int cast below.
	                if(addUnreadCount > 1 && addUnreadCount > Integer.MAX_VALUE){
	                	addUnreadCount = Integer.MAX_VALUE; // clamp to int range
	                }
	                if(addUnreadCount > 0){
	                	// Replaces the count rather than adding to it; a gap of 0 keeps the
	                	// previous unread value.
	                	chatListModel.unread = (int)addUnreadCount;
	                }
            	}
            }
            
            TiHeader check = request.getHeader(TiHeaderType.Type);
    		// Type 180 with an empty or missing body skips the summary update and both broadcasts.
    		if(check == null || (check.getInt() != 180 || (check.getInt() == 180 && 
    				request.getBody() != null && !request.getBody().getString().equals("") ))){		
                if (addUnreadCount >= 0) {
                	chatListModel.sourceId = fromId;
                	// A sender of -1 is replaced by the logged-in user's id.
                	if(fromId == -1 )
                		chatListModel.sourceId= LoginInfo.getInstance().userId;
                    chatListModel.messageType = tiType;
                    chatListModel.dateTime = tiTime;
                    // Keeps only bit 0x0008 of the previous status and ORs in the new one; for
                    // example, a previous 0x0009 with status 2 gives 0x000A.
                    chatListModel.status = (chatListModel.status & 0x0008)
                            | status;
                    chatListModel.message = request;
                    TiChatListDb.update(context, chatListModel);
                }

                // Header 6 receives the status before broadcasting, and the Time header is added
                // only when it is missing.
                request.addHeader((byte) 6, status);
                if (request.getHeader(TiHeaderType.Time) == null) {
                    request.addHeader(TiHeaderType.Time, tiTime);
                }
                // The remote broadcast goes out for every status; the local one goes out only for
                // received messages.
                TiBroadcast.sendRemoteBroadcast(
                		TiBroadcastType.NEW_MESSAGE,
                        request);
                if (status == TiChatMessage.RECEVIED) {
                    TiBroadcast.sendLocalBroadcast(
                    		TiBroadcastType.NEW_MESSAGE,
                            request);
                }
    		}
        }
	}
	
	
	/**
	 * Rewrites the row whose message_id and datetime both match, setting status and type and, when
	 * given, the blob and position. It then broadcasts MESSAGE_STATE_UPDATE as a GroupNotify
	 * request that carries the status in headers 6 and 16 along with the request body. Without a
	 * chat list entry it runs updateChatListAndBroadcast with header 3 as sender; otherwise it
	 * replaces the preview only when the entry's dateTime equals tiTime.
	 */
	public static synchronized void updateRecallMessage(Context context, long sessionId, int tiType, 
			byte[] msgId, TiMessage request, Long messagePos, Long tiTime, int status) {
		initAndOpen(context);
		
		ContentValues values = new ContentValues();
		values.put("send_mark", status);
		values.put("type", tiType);
		if (request != null) {		
			values.put("message", request.toBytes());
		}
		if (messagePos != null) {
			values.put("message_pos", messagePos);
		}
		if (tiTime != null) {
			values.put("datetime", tiTime);
		}
		
		try {
			// Matching datetime as well restricts the change to the row with exactly this
			// timestamp; a failing update is ignored.
			db.update("group_message", values, "message_id=? AND datetime=?", new String[] { TiHelperHex.getHexString(msgId), tiTime.toString() });
		} catch (Exception e) { }

		TiRequest req = new TiRequest(TiRequestMethod.GroupNotify);
		req.addHeader((byte) 1, sessionId);
		req.addHeader((byte) 2, msgId);
		req.addHeader(TiHeaderType.Type, 1);
		req.addHeader((byte) 6, status);
		req.addHeader(TiHeaderType.Time, tiTime.longValue());
		req.addHeader((byte) 16, status); 
		// Header 12, which saveMessage stores as server_db_id, is copied across when present.
		if (request.getHeader((byte) 12) != null) {
			req.addHeader(request.getHeader((byte) 12));
		}
		req.setBody(request.getBody());
		// An Index header is added only for a positive position.
		if (messagePos != null && messagePos > 0) {
			req.addHeader(TiHeaderType.Index, messagePos.longValue());
		}
		
		TiBroadcast.sendRemoteBroadcast(TiBroadcastType.MESSAGE_STATE_UPDATE, req);
		TiChatListModel chatListModel = TiChatListDb.getChatListModel(context, sessionId, true);
		if (chatListModel == null) {
			long srcId = request.getHeader((byte) 3).getLong();
			updateChatListAndBroadcast(context, sessionId, srcId, tiType, request, tiTime.longValue(), status);
		} else {
			// The preview changes only when the list entry shows the message with this same
			// timestamp.
			if( chatListModel.dateTime.longValue() == tiTime.longValue() ){
				chatListModel.message = request;
				TiChatListDb.update(context, chatListModel);
			}
		}
		
	}
	
	/**
	 * Rewrites the row with this message_id and a positive send_mark, setting the new status and,
	 * when given, the position, time, blob and server_db_id. It then broadcasts
	 * MESSAGE_STATE_UPDATE and refreshes the chat list when the group is known. A row with
	 * send_mark 0 or below is left untouched, but the broadcast and chat list update still happen.
	 */
	public static synchronized void update(Context context, long sessionId, byte[] msgId, TiMessage request,
			Long messagePos, Long tiTime, int status) {
		initAndOpen(context);
		ContentValues values = new ContentValues();
		values.put("send_mark", status);

		if (request != null) {
			// write the new position into the existing header bytes
			TiHeader posHeader = request.getHeader(TiHeaderType.Index);
			// When the Index header holds exactly 8 bytes, the new position is written into the
			// array getValue returns as a big-endian long, before the request is serialised below.
			if (posHeader != null && posHeader.getValue().length == 8
					&& messagePos != null) {
				ByteBuffer buffer = ByteBuffer.wrap(posHeader.getValue());
				buffer.putLong(messagePos.longValue());
			}
			values.put("message", request.toBytes());
			if (request.getHeader((byte) 12) != null) {
				values.put("server_db_id", request.getHeader((byte) 12).getLong());
			}
		}
		if (messagePos != null) {
			values.put("message_pos", messagePos);
		}
		if (tiTime != null) {
			values.put("datetime", tiTime);
		}

		try {			
			db.update("group_message", values, "message_id=? AND send_mark>0", new String[] { TiHelperHex.getHexString(msgId) });
		} catch (Exception e) { }

		// The broadcast request always carries Type 1 and the status in header 6; Time is added
		// only when given, and Index only when the position is positive.
		TiRequest req = new TiRequest(TiRequestMethod.GroupMessage);
		req.addHeader((byte) 1, sessionId);
		req.addHeader((byte) 2, msgId);
		req.addHeader(TiHeaderType.Type, 1);
		req.addHeader((byte) 6, status);
		if (tiTime != null)
			req.addHeader(TiHeaderType.Time, tiTime.longValue());
		if (request != null && request.getHeader((byte) 12) != null) {
			req.addHeader(request.getHeader((byte) 12));
		}

		if (messagePos != null && messagePos > 0) {
			req.addHeader(TiHeaderType.Index, messagePos.longValue());
		} 
		TiBroadcast.sendRemoteBroadcast(TiBroadcastType.MESSAGE_STATE_UPDATE, req);
		// An existing list entry gets only a new time and message, and its unread count and sender
		// stay. A new entry starts with unread 1, the logged-in user as sender and a status equal
		// to the given one, since 0 & 0x0008 is 0.
		TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(context, sessionId);
		if (!groupInfo.isNull) {
			TiChatListModel chatListModel = TiChatListDb.getChatListModel(context, sessionId, true);
			if (chatListModel != null) {
				chatListModel.dateTime = tiTime;
				chatListModel.message = request;
			} else {
				chatListModel = new TiChatListModel();
				chatListModel.dateTime = tiTime;
				chatListModel.message = request;
				chatListModel.sessionId = sessionId;
				chatListModel.unread = 1;
				chatListModel.sourceId = LoginInfo.getInstance().userId;
				chatListModel.messageType = 0;
				chatListModel.status = 0;
				chatListModel.status = (chatListModel.status & 0x0008) | status;

			}
			TiChatListDb.update(context, chatListModel);
		}

	}
	
	/**
	 * Returns the largest message_pos stored for the group, or 0 when it has no rows; the limit of
	 * 1 means the loop body runs once. Errors are printed and the value read so far is returned.
	 */
	public static synchronized long getLastMessagePos(Context context, Long sessionId) {
		initAndOpen(context);
		long lastMsgPos = 0;
		try {
			String selection = "groupid=?";
			String[] selectionArgs = new String[] { sessionId.toString() };
			Cursor cr = db.query("group_message", // The table to query
					columnNames, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					"message_pos DESC", "1");
			if (cr.moveToFirst()) {
				do {
					lastMsgPos = cr.getLong(cr.getColumnIndex("message_pos"));
				} while (cr.moveToNext());
			}
			cr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastMsgPos;
	}

	/**
	 * Same as getLastMessagePos but for server_db_id; SQLite sorts NULL lowest, so a row without
	 * one is picked only when no row of the group has a value.
	 */
	public static synchronized long getLastServerDBId(Context context, Long sessionId) {
		initAndOpen(context);
		long lastServerDBId = 0;
		try {
			String selection = "groupid=?";
			String[] selectionArgs = new String[] { sessionId.toString() };
			Cursor cr = db.query("group_message", // The table to query
					columnNames, // The columns to return
					selection, // The columns for the WHERE clause
					selectionArgs, // The values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					"server_db_id DESC", "1");
			if (cr.moveToFirst()) {
				do {
					lastServerDBId = cr.getLong(cr.getColumnIndex("server_db_id"));
				} while (cr.moveToNext());
			}
			cr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastServerDBId;
	}

	/**
	 * Unlike updateChatListAndBroadcast, this overwrites the status entirely without keeping bit
	 * 0x0008, keeps the unread count of an existing entry and broadcasts nothing.
	 */
	private static void updateChatList(Context context, long sessionId, long fromId, int tiType, TiMessage request, Long timestamp, int status) {
		TiChatListModel chatListModel = TiChatListDb.getChatListModel(context, sessionId, true);
		if (chatListModel == null) {
			chatListModel = new TiChatListModel();
			chatListModel.sessionId = sessionId;
			chatListModel.sourceId = 0L;
			chatListModel.unread = 0;
		}
		chatListModel.sourceId = fromId;
		chatListModel.messageType = tiType;
		chatListModel.message = request;
		chatListModel.dateTime = timestamp;
		chatListModel.status = status;
		TiChatListDb.update(context, chatListModel);

	}

	/**
	 * Soft delete: sets send_mark to TiChatMessage.DELETED on the group's rows with this message
	 * id and returns how many changed. First it reads the two newest rows with send_mark >= 0 to
	 * fix the chat list summary. msgId must be in the hex form that saveMessage writes to
	 * message_id.
	 */
	public static synchronized int delete(Context context, Long sessionId, String msgId) {
		initAndOpen(context);
		String selection = "groupid=? AND send_mark >= ?"; 
		String[] selectionArgs = new String[] { sessionId.toString(), "0" };
		Cursor cr = db.query("group_message", // The table to query
				columnNames, // The columns to return
				selection, // The columns for the WHERE clause
				selectionArgs, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				"server_db_id DESC, message_pos DESC, datetime DESC", "2");
		boolean refreshMessage = false;
		TiChatMessage lastMessage = null;
		if (cr.moveToFirst()) {
			do {
				TiChatMessage message = new TiChatMessage();
				message.id = cr.getLong(cr.getColumnIndex("message_pos"));
				message.sessionId = cr.getLong(cr.getColumnIndex("groupid"));
				message.sourceId = cr.getLong(cr.getColumnIndex("userid"));
				message.type = cr.getInt(cr.getColumnIndex("type"));
				message.sendMark = cr.getInt(cr.getColumnIndex("send_mark"));
				message.dateTime = cr.getLong(cr.getColumnIndex("datetime"));
				message.message = TiMessageParser.parse(cr.getBlob(cr.getColumnIndex("message")));
				message.messageId = cr.getString(cr.getColumnIndex("message_id"));
				// A row is taken only when it follows the match; with two rows that happens only
				// when the target is the newest.
				if (refreshMessage) {
					lastMessage = message;
				}
				if (message.messageId.equals(msgId)) {
					refreshMessage = true;
				}
			} while (cr.moveToNext());
			if (refreshMessage) {
				if (lastMessage != null) {
					updateChatList(context, sessionId, lastMessage.sourceId,
							lastMessage.type, lastMessage.message,
							lastMessage.dateTime, lastMessage.sendMark);
				} else {
					// If the target is the second row, the count is 2 and nothing changes; only a
					// lone target row clears the summary to an empty GroupMessage body with a null
					// time.
					if(cr.getCount() == 1) {
						TiRequest nullRequest = new TiRequest(TiRequestMethod.GroupMessage);
						nullRequest.setBody("");
						updateChatList(context, sessionId, LoginInfo.getInstance().userId, 0, nullRequest, null, 0);
					}
				}
			}
		}
		cr.close();
		ContentValues cv = new ContentValues();
		cv.put("send_mark", TiChatMessage.DELETED); // -1 means deleted
		// Rows stay in the table; the queries that filter on send_mark >= 0 skip them, while
		// readMessage and readMessageFromPosition still return them.
		return db.update("group_message", cv, "groupid=? AND message_id=?", new String[] { sessionId.toString(), msgId });
	}

	/**
	 * Before removing every row of the group for good, passes the message_pos of the row with the
	 * largest server_db_id to TiGroupDb.updateGroupMessagePos. This read must come before the
	 * delete, and with no rows no position is passed.
	 */
	public static synchronized void deleteAll(Context context, Long sessionId) {
		initAndOpen(context);
		String selection = "groupid=?";
		String[] selectionArgs = new String[] { sessionId.toString() };
		Cursor cr = db.query("group_message", // The table to query
				new String[]{"message_pos"}, // The columns to return
				selection, // The columns for the WHERE clause
				selectionArgs, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				"server_db_id DESC", "1");

		if (cr.moveToFirst()) {
			long lastMessagePos = cr.getLong(cr.getColumnIndex("message_pos"));
			TiGroupDb.updateGroupMessagePos(context, sessionId, lastMessagePos);
		}
		cr.close();

		db.delete(
				"group_message",
				"groupid=?",
				new String[] { sessionId.toString() });

	}

	/**
	 * Closing and clearing the handle makes the next initAndOpen reopen the file and rerun the
	 * setup, including the send_mark reset.
	 */
	public static synchronized void dispose() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

}
