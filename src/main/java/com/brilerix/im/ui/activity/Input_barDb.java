/*
 * Keeps unsent input-bar drafts in a local SQLite table, with social rows keyed by content and
 * comment ids and chat rows keyed by session id and group flag. Every public method first calls
 * initAndOpen, which opens the database once and caches it in the static db field, so later calls
 * reuse that handle. All methods are static synchronized, so they share one class lock and take
 * turns using the handle.
 */
package com.brilerix.im.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.alvolia.meetyou.utils.Consts;

public class Input_barDb{
	
	public static String INPUTBAR_TABLE_NAME = "inputbar_table";
	public static String INPUTBAR_DATA_ID = "id";
 
	public static String INPUTBAR_CONTENTID = "inputbar_contentid";
	public static String INPUTBAR_COMMENTID = "inputbar_commentid";
	public static String INPUTBAR_SESSIONID = "inputbar_sessionid";
	public static String INPUTBAR_ISSOCIAL = "inputbar_issocial";
	public static String INPUTBAR_ISGROUP = "inputbar_isgroup";
	
	public static String INPUTBAR_CONTENT = "inputbar_content";
	
	/**
	 * Each row fills only one key pair: social rows leave the session and group columns NULL, chat
	 * rows leave the content and comment columns NULL, and the issocial column tells the two kinds
	 * apart.
	 */
	private static String createTableSql =  "CREATE TABLE IF NOT EXISTS "+INPUTBAR_TABLE_NAME+" ("
			+INPUTBAR_DATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+INPUTBAR_CONTENTID + " INTEGER KEY , "
			+INPUTBAR_COMMENTID + " INTEGER KEY , "
			+INPUTBAR_SESSIONID + " INTEGER KEY, "
			+INPUTBAR_ISSOCIAL + " INTEGER KEY, "
			+INPUTBAR_ISGROUP + " INTEGER KEY, "
			+INPUTBAR_CONTENT + " VARCHAR(32));";
	
	public	static SQLiteDatabase db;
	
	private final static String[] columns =new String[] {
		INPUTBAR_DATA_ID,
		INPUTBAR_CONTENTID,
		INPUTBAR_COMMENTID,
		INPUTBAR_SESSIONID,
		INPUTBAR_ISSOCIAL,
		INPUTBAR_ISGROUP,
		INPUTBAR_CONTENT
	};
	
	/**
	 * Every call after the first returns the cached handle, so the CREATE TABLE IF NOT EXISTS step
	 * runs only once per process.
	 */
	public synchronized static SQLiteDatabase initAndOpen(Context context) {
		if (db != null)
			return db;

		db = context.openOrCreateDatabase(Consts.getUserChatPath()+"inputbar_content.db", 0, null);
		db.execSQL(createTableSql);
		return db;
	}
	
	/**
	 * Each call adds a new row with its own autoincrement id, and nothing here replaces an earlier
	 * draft for the same pair. Returns the new row id, or -1 if the insert fails.
	 */
	public static synchronized long insertSocialInputbarContent(Context context, long contentId, long commentId,
			String content) {
		initAndOpen(context);

		ContentValues values = new ContentValues();
		values.put(INPUTBAR_CONTENTID,contentId);
		values.put(INPUTBAR_COMMENTID,commentId);
		values.put(INPUTBAR_ISSOCIAL,1);
		values.put(INPUTBAR_CONTENT, content);
		return db.insert(INPUTBAR_TABLE_NAME, null,values);
	}
	
	public static synchronized long insertChatInputbarContent(Context context,  long sessionId,  boolean isGroup,String content) {
		initAndOpen(context);

		ContentValues values = new ContentValues();
		values.put(INPUTBAR_SESSIONID,sessionId);
		values.put(INPUTBAR_ISGROUP,isGroup?1:0);
		values.put(INPUTBAR_ISSOCIAL,0);
		values.put(INPUTBAR_CONTENT, content);
		return db.insert(INPUTBAR_TABLE_NAME, null,values);
	}
	
	/**
	 * Numbers are bound as strings, which SQLite converts to match the INTEGER columns, so
	 * contentId 7 matches a stored 7. Returns "" when no row matches, otherwise the content of the
	 * first row the cursor yields.
	 */
	public synchronized static String getInputbarDraftString(Context context, long contentId, long commentId) {
		initAndOpen(context);
		
		String resultStr = "";
		
		Cursor cr =  db.query(INPUTBAR_TABLE_NAME, columns, INPUTBAR_CONTENTID+"=? AND "+INPUTBAR_COMMENTID+" =?",
						new String[] { contentId+"", commentId+"" }, null, null, null, null);
		if(cr.moveToFirst()) {
			resultStr = cr.getString(cr.getColumnIndex(INPUTBAR_CONTENT));
		}
		
		cr.close();
		
		return resultStr;
	}
	
	
	/**
	 * The group flag is stored and queried as 1 or 0, so isGroup true matches only rows written
	 * with 1.
	 */
	public synchronized static String getInputbarDraftString(Context context, long sessionId, boolean isGroup) {
		initAndOpen(context);
		
		String resultStr = "";
		
		Cursor cr =  db.query(INPUTBAR_TABLE_NAME, columns,  INPUTBAR_SESSIONID+"=? AND "+INPUTBAR_ISGROUP+" =?",
						new String[] { sessionId+"" , 	(isGroup?1:0)+""}, null, null, null, null);
		if(cr.moveToFirst()) {
			resultStr = cr.getString(cr.getColumnIndex(INPUTBAR_CONTENT));
		}
		
		cr.close();
		
		return resultStr;
	}
	
	
	/**
	 * Returns the number of rows removed, which is 0 when none match; every row with the given
	 * pair is removed, so repeated drafts are cleared together.
	 */
	public synchronized static long deleteSocialInputbarContent(Context context, long contentId,long commentId) {
		initAndOpen(context);

		return db.delete(INPUTBAR_TABLE_NAME   ,INPUTBAR_CONTENTID+" =? AND "+INPUTBAR_COMMENTID +" =? ",
				new String[] { contentId+""  , commentId == 0? 0+"" : commentId+""  });
	}
	
	/**
	 * Removes chat drafts by session id and group flag. Returns the number of rows deleted.
	 */
	public synchronized static long deleteChatInputbarContent(Context context, long sessionId,boolean isGroup) {
		initAndOpen(context);

		return db.delete(INPUTBAR_TABLE_NAME   ,INPUTBAR_SESSIONID +" =? AND "+INPUTBAR_ISGROUP +" =?" ,
				new String[] { sessionId+""  , (isGroup?1:0)+""  });
	}
	
}
