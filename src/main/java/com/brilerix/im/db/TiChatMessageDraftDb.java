/*
 * Keeps each session's unsent draft text in the SQLite table chat_draft and mirrors it in two
 * in-memory maps, one for private chats and one for group chats. The maps are loaded from the
 * table only when initAndOpen opens the database. updateDraft and deleteDraft then write both the
 * map and the table, and getDraft reads only the map. dispose closes the database and empties both
 * maps.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;

import java.util.HashMap;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.utils.Consts;

public class TiChatMessageDraftDb {
	private static SQLiteDatabase db;
	/**
	 * Session id to draft text for private chats; filled from rows with isgroup 0.
	 */
	private final static HashMap<Long, String> privateDrafts = new HashMap<Long,String>();
	/**
	 * Session id to draft text for group chats; filled from rows with isgroup 1.
	 */
	private final static HashMap<Long, String> groupDrafts = new HashMap<Long, String>();
	private final static String[] columns = new String[3];
	
	static{
		columns[0] = "sessionid";
		columns[1] = "content";
		columns[2] = "isgroup";
	}
	
	/**
	 * Opens the draft file under the user's draft path, creates the table, and fills the maps, but
	 * only when no handle is open.
	 */
	public static SQLiteDatabase initAndOpen(Context context){
		if(db!=null) return db;
		db = context.openOrCreateDatabase(Consts.getUserChatDraft() + "chat_draft.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS chat_draft " +
				"(sessionid INTEGER KEY, " +
				"content TEXT, " +
				"isgroup INTEGER KEY " +
				" " +
				");");
		// Runs only on a fresh open, so the maps match the table from this point on.
		loadDrafts();
		return db;
	}

	/**
	 * Closes the current user's drafts; the next call opens those of the user then logged in.
	 */
	public synchronized static void dispose() {
		if (db != null) {
			db.close();
			db = null;
		}
		privateDrafts.clear();
		groupDrafts.clear();
	}
	
	/**
	 * Reads private rows first, then group rows. Rows with the same session id and flag overwrite
	 * each other in the map, so the last row read wins.
	 */
	private static void loadDrafts(){
		Cursor cursor = db.query("chat_draft", columns, "isgroup=? ",
				new String[]{"0"}, null, null, null);
		
		if(cursor.moveToFirst()){
			do {
				Long sessionId = cursor.getLong(cursor.getColumnIndex("sessionid"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				privateDrafts.put(sessionId, content);
			}while(cursor.moveToNext());
			
		}
		
		cursor.close();
		cursor = db.query("chat_draft", columns, "isgroup=? ",
				new String[]{"1"}, null, null, null);
		
		if(cursor.moveToFirst()){
			do {
				Long sessionId = cursor.getLong(cursor.getColumnIndex("sessionid"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				groupDrafts.put(sessionId, content);
			}while(cursor.moveToNext());
			
		}
		cursor.close();
	}
	
	public synchronized static void updateDraft(Context context,Long sessionid,String content,Boolean isgroup){
		initAndOpen(context);
		// isgroup is unboxed, so it must not be null.
		if(isgroup){
			groupDrafts.put(sessionid, content);
		}else{
			privateDrafts.put(sessionid, content);
		}
		ContentValues values = new ContentValues();
		values.put("sessionid", sessionid);
		values.put("content", content);
		values.put("isgroup", isgroup?1:0);
		// The table has no unique key, so this does an update and then inserts only when no row
		// matched. That keeps one row per session and group flag.
		int resoult = db.update("chat_draft", values, "sessionid=? AND isgroup=?",
				new String[] {sessionid.toString(),isgroup?"1":"0"});
		if (resoult == 0) {
			db.insert("chat_draft", null, values);
		}
		// Tells the chat list to refresh so it shows the new draft; deleteDraft sends no such
		// broadcast.
		TiBroadcast.sendLocalBroadcast(TiBroadcastType.CHAT_LIST_CHANGED, null);
		
	}
	
	public synchronized static void deleteDraft(Context context,Long sessionid,Boolean isgroup){
		initAndOpen(context);
		if(isgroup){
			groupDrafts.remove(sessionid);
		}else{
			privateDrafts.remove(sessionid);
		}
		db.delete("chat_draft", "sessionid=? AND isgroup=?",
				new String[] {sessionid.toString(),isgroup?"1":"0"});
	}
	
	/**
	 * Returns null when the session has no draft of that kind.
	 */
	public synchronized static String getDraft(Long sessionid,Boolean isgroup){
		String draft = null;
		// Opens with the application context, so getDraft works without a Context.
		initAndOpen(HuiyouApplication.getInstance());
		if(isgroup){
			draft = groupDrafts.get(sessionid);
		}else{
			draft = privateDrafts.get(sessionid);
		}
		return draft;
	}
	
}
