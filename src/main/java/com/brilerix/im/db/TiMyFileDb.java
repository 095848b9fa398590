/*
 * Keeps a list of files in a per-user chat database, one row per file with an auto-increment id
 * plus file name, URL, session id, source id and time. Each method opens the database on the
 * shared static handle, runs one query or change, then closes it. getAll maps every row into a
 * TiFileModel, newest first.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.im.model.TiFileModel;

import java.util.ArrayList;

import net.alvolia.meetyou.utils.Consts;

public class TiMyFileDb {

	/**
	 * Shared handle, replaced on each openDb and set to null by closeDb.
	 */
	private static SQLiteDatabase db;

	private static String[] columnNames = { "id", "filename", "sessionid",
			"sourceid", "fileurl", "datetime" };

	public static synchronized SQLiteDatabase openDb(Context context) {
		db = context.openOrCreateDatabase(Consts.getUserChatPath()
				+ "my_files.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS my_files "
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, filename VARCHAR(200), sessionid INTEGER, sourceid INTEGER, "
				+ "fileurl VARCHAR(200), datetime INTEGER KEY);");
		return db;
	}

	public static synchronized void closeDb() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public static synchronized ArrayList<TiFileModel> getAll(Context context) {
		ArrayList<TiFileModel> results = new ArrayList<TiFileModel>();
		try {

			openDb(context);

			Cursor cr = db.query("my_files", columnNames, null, null, null,
					null, "datetime DESC");

			if (cr.moveToFirst()) {
				do {
					TiFileModel file = new TiFileModel();

					file.id = cr.getInt(cr.getColumnIndex("id"));
					file.fileName = cr.getString(cr.getColumnIndex("filename"));
					file.fileUrl = cr.getString(cr.getColumnIndex("fileurl"));
					file.sessionId = cr.getLong(cr.getColumnIndex("sessionid"));
					file.sourceId = cr.getLong(cr.getColumnIndex("sourceid"));
					file.dateTime = cr.getLong(cr.getColumnIndex("datetime"));

					results.add(file);
				} while (cr.moveToNext());
			}

			cr.close();

			closeDb();
		} catch (Exception ex) {
			// Errors are only printed; the rows gathered before the failure are still returned.
			ex.printStackTrace();
		}
		return results;
	}

	public static synchronized long insert(Context context, String fileName,
			String fileUrl, Long sessionId, Long sourceId, long dateTime) {
		openDb(context);
		// Stays -1 if insert throws; SQLiteDatabase.insert itself also returns -1 when the row
		// cannot be added.
		long rs = -1;
		ContentValues value = new ContentValues();
		value.put("filename", fileName);
		value.put("fileurl", fileUrl);
		// A null session or source id is stored as 0.
		value.put("sessionid", sessionId == null ? 0 : sessionId.longValue());
		value.put("sourceid", sourceId == null ? 0 : sourceId.longValue());
		value.put("datetime", dateTime);
		try {
			rs = db.insert("my_files", null, value);
		} catch (Throwable t) {
		}
		closeDb();
		return rs;
	}

	public static synchronized int delete(Context context, Long fileId) {
		openDb(context);
		// Deletes by primary key and returns the number of rows removed, 0 when no row matches; a
		// null fileId throws NullPointerException at toString.
		int result = db.delete("my_files", "id=?",
				new String[] { fileId.toString() });
		closeDb();
		return result;
	}
	
	public static synchronized void deleteAll(Context context, Long sessionId){
		openDb(context);
		// A null where clause removes every row in my_files.
		db.delete("my_files", null, null);
		closeDb();
	}

}
