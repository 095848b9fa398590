/*
 * Stores social notifications in their own per-user SQLite table keyed by commentid. insertNotify
 * writes one row, then sets and saves the social-notify reminder mark on LoginInfo and sends a
 * remote MAIN_REMINDER_UPDATE broadcast so listeners can refresh. readNotify pages through rows
 * twenty at a time, while deleteNotify and deleteAll remove them. The four data methods are
 * synchronized on the class, so their open, use and close steps on the shared static db do not
 * interleave with each other.
 */
package net.alvolia.meetyou.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequestMethod;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiSocialNotify;
import net.alvolia.meetyou.utils.Consts;

/**
 * Every method opens the database itself, then closes it again and resets db to null.
 */
public class TiSocialNotifyDb {
    /**
     * 社交消息通知数据库
     */
    private static SQLiteDatabase db;

    /**
     * 通知表字段
     */
    private static final String[] socialNotifyColumns;
    
    static{
        // Columns fetched by readNotify, which reads them by name, so the order here is free.
        socialNotifyColumns = new String[7];
        socialNotifyColumns[0] = "commentid";
        socialNotifyColumns[1] = "contentid";
        socialNotifyColumns[2] = "fromid";
        socialNotifyColumns[3] = "type";
        socialNotifyColumns[4] = "comment";
        socialNotifyColumns[5] = "content";
        socialNotifyColumns[6] = "datetime";
    }

    public static SQLiteDatabase openDb(Context con) {
        String dbPath = Consts.getUserChatPath() + "social_notify.db";
        db = con.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS social_notify (commentid INTEGER PRIMARY KEY, " +
                "contentid INTEGER KEY, fromid INTEGER, type INTEGER, comment VARCHAR(512), " +
                "content BLOB, datetime INTEGER);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS notifyIndex ON social_notify (commentid, contentid);");
        return db;
    }

    public static void closeDb() {
        if (db != null) {
            db.close();
            // Resetting to null makes a second closeDb call do nothing.
            db = null;
        }
    }

    public static synchronized void insertNotify(Context con, TiSocialNotify notify) {
        openDb(con);
        ContentValues value = new ContentValues();
        value.put("commentid", notify.commentId);
        value.put("contentid", notify.contentId);
        value.put("fromid", notify.fromId);
        value.put("type", notify.type);
        value.put("datetime", notify.dateTime);

        // Cuts the comment to 512 chars to fit the column width, and the caller's notify object is
        // changed too; a 600-char comment keeps its first 512.
        if (notify.comment != null && notify.comment.length() > 512) {
            notify.comment = notify.comment.substring(0, 512);
        }
        value.put("comment", notify.comment);
        value.put("content", notify.socialContent);
        // A row with the same commentid is replaced.
        db.replace("social_notify", null, value);
        closeDb();

        // The mark is set before saveInstance so the saved LoginInfo carries it.
        LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_SOCIAL_NOTIFY, true);
        LoginInfo.saveInstance();
        
        TiMessage broadcastMessage = new TiMessage(TiRequestMethod.Service);
        broadcastMessage.setEvent(1);
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.MAIN_REMINDER_UPDATE, broadcastMessage);
    }
    
    /**
     * Returns up to 20 notifications with commentid below the given one, newest datetime first;
     * for commentId 1000, rows with commentid 999 and lower qualify. A null commentId throws at
     * toString.
     */
    public static synchronized ArrayList<TiSocialNotify> readNotify(Context con, Long commentId){
        openDb(con);
        Cursor c = db.query("social_notify", socialNotifyColumns,
                "commentid<?", new String[] {commentId.toString()}, null, null, "datetime DESC", "20");
        ArrayList<TiSocialNotify> result = new ArrayList<TiSocialNotify>();
        if(c.moveToFirst()){
            do {
                TiSocialNotify model = new TiSocialNotify();
                model.commentId = c.getLong(c.getColumnIndex("commentid"));
                model.comment = c.getString(c.getColumnIndex("comment"));
                model.contentId = c.getLong(c.getColumnIndex("contentid"));
                model.socialContent = c.getBlob(c.getColumnIndex("content"));
                model.dateTime = c.getLong(c.getColumnIndex("datetime"));
                model.fromId = c.getLong(c.getColumnIndex("fromid"));
                model.type = c.getInt(c.getColumnIndex("type"));
                result.add(model);
            } while (c.moveToNext());
        }
        // The cursor is closed before the database it reads from.
        c.close();
        closeDb();
        return result;
    }
    
    public static synchronized boolean deleteNotify(Context con, Long commentId, Long contentId){
        openDb(con);
        // True when at least one row matched both ids.
        int rs = db.delete("social_notify", "commentid=? AND contentid=?", new String[] {commentId.toString(), contentId.toString()});
        closeDb();
        return rs>0;
    }

    public static synchronized void deleteAll(Context con) {
        openDb(con);
        // A null where clause removes every row.
        db.delete("social_notify", null, null);
        closeDb();

    }

}
