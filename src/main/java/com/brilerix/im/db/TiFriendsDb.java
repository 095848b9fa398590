/*
 * Keeps the user's contact requests and contact list in a local SQLite database and keeps them in
 * step with in-memory user state. Each method first calls initAndOpen, which lazily opens one
 * shared database handle and creates two tables with the same layout: contacts_request and
 * contacts_data. Each user is stored as a serialized TiUserInfo blob keyed by a unique friend_id,
 * and type, status, time and mobile number sit in their own columns, which readers copy back onto
 * the decoded object. Request writes broadcast CONTACTS_REQUEST_CHANGED and friend inserts
 * broadcast CONTACTS_CHANGED, while several readers and updateUserInfo also sync the logged-in
 * user's entry with LoginInfo.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.utils.Consts;

public class TiFriendsDb {
    /**
     * Single handle shared by every method; null until the first initAndOpen and again after
     * dispose.
     */
    private static SQLiteDatabase db;

    /**
     * Column projection for queries; rows are read by name through getColumnIndex, so the order
     * here does not matter to the readers.
     */
    private static String[] columnNames = new String[9];

    static {
        columnNames[0] = "id";
        columnNames[1] = "friend_id";
        columnNames[2] = "friend_mobile";
        columnNames[3] = "friend_info";
        columnNames[4] = "friend_type";
        columnNames[5] = "friend_status";
        columnNames[6] = "friend_datetime";
        columnNames[7] = "friend_event_id";
        columnNames[8] = "friend_desc";
    }

    /**
     * Returns the open handle without touching the schema if one exists. Otherwise it opens
     * contacts.db under the current user chat path and creates both tables if they are missing.
     * Because friend_id is UNIQUE, each table holds at most one row per user, and the replace
     * calls below rely on that.
     */
    public static SQLiteDatabase initAndOpen(Context context) {
        if (db != null) {
            return db;
        }
        db = context.openOrCreateDatabase(Consts.getUserChatPath() + "contacts.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts_request (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "friend_mobile INTEGER, friend_id INTEGER UNIQUE , friend_info BLOB, " +
                "friend_type INTEGER, friend_status INTEGER, friend_datetime INTEGER KEY, " +
                "friend_event_id INTEGER, friend_desc NVARCHAR(200));");
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts_data (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "friend_mobile INTEGER, friend_id INTEGER UNIQUE , friend_info BLOB, " +
                "friend_type INTEGER, friend_status INTEGER, friend_datetime INTEGER KEY, " +
                "friend_event_id INTEGER, friend_desc NVARCHAR(200));");
        return db;
    }

    public static synchronized ArrayList<TiUserInfo> readAllRequest(Context context) {
        initAndOpen(context);
        // Newest first by friend_datetime. An empty table gives an empty list, not null.
        Cursor c = db.query("contacts_request", columnNames, null, null, null, null, "friend_datetime DESC", null);
        ArrayList<TiUserInfo> tiNoteList = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                // The blob rebuilds the user, then the columns overwrite record id, time, status,
                // description, event id and type, so the columns win over whatever the blob held.
                TiUserInfo ni = TiObjectConverter.getObject(TiUserInfo.class, c.getBlob(c.getColumnIndex("friend_info")));
                ni.recordId = c.getLong(c.getColumnIndex("id"));
                ni.dateTime = c.getLong(c.getColumnIndex("friend_datetime"));
                ni.status = c.getInt(c.getColumnIndex("friend_status"));
                ni.desc = c.getString(c.getColumnIndex("friend_desc"));
                ni.eventIndex = c.getLong(c.getColumnIndex("friend_event_id"));
                ni.type = c.getInt(c.getColumnIndex("friend_type"));
                tiNoteList.add(ni);
            } while (c.moveToNext());
        }
        c.close();
        return tiNoteList;
    }

    /**
     * Sets friend_datetime to the current time and stores the rest as given. Any failure is
     * logged, and the change broadcast is still sent.
     */
    public static synchronized void insertRequest(Context context, TiUserInfo tiUserInfo, int type, int status, long eventId, String desc) {
        initAndOpen(context);
        ContentValues values = new ContentValues();
        values.put("friend_id", tiUserInfo.userId);
        values.put("friend_datetime", System.currentTimeMillis());
        values.put("friend_info", TiObjectConverter.getBytes(tiUserInfo));
        values.put("friend_type", type);
        values.put("friend_status", status);
        values.put("friend_event_id", eventId);
        values.put("friend_desc", desc);
        try {
            // REPLACE resolves the friend_id conflict by deleting the old row and inserting a new
            // one, so the request gets a new id. Columns not put here, such as friend_mobile, end
            // up empty.
            db.replace("contacts_request", null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_REQUEST_CHANGED, null);
    }

    /**
     * Same row contents as insertRequest, but an existing row is kept if its type is already above
     * zero.
     */
    public static synchronized void insertAddContactResponse(Context context, TiUserInfo tiUserInfo, int type, int status, long eventId, String desc) {
        initAndOpen(context);
        ContentValues values = new ContentValues();
        values.put("friend_id", tiUserInfo.userId);
        values.put("friend_datetime", System.currentTimeMillis());
        values.put("friend_info", TiObjectConverter.getBytes(tiUserInfo));
        values.put("friend_type", type);
        values.put("friend_status", status);
        values.put("friend_event_id", eventId);
        values.put("friend_desc", desc);
        try {
            //Don't replace user if user had been accepted or denied.
            Cursor cr = db.rawQuery("SELECT friend_id FROM contacts_request WHERE friend_id=? AND friend_type>0", new String[]{String.valueOf(tiUserInfo.userId)});
            if (cr.getCount() == 0) {
                db.replace("contacts_request", null, values);
            }
            cr.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_REQUEST_CHANGED, null);
    }

    /**
     * Updates only time, status and type of the existing row. If no row has this friend_id,
     * nothing changes, but the broadcast still goes out.
     */
    public static synchronized void updateRequest(Context context, long userId, int type, int status) {
        initAndOpen(context);
        ContentValues values = new ContentValues();
        values.put("friend_datetime", System.currentTimeMillis());
        values.put("friend_status", status);
        values.put("friend_type", type);
        try {
            db.update("contacts_request", values, "friend_id=?", new String[]{String.valueOf(userId)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_REQUEST_CHANGED, null);
    }

    /**
     * Removes the row for this friend_id, if any, and always broadcasts afterwards.
     */
    public static synchronized void deleteRequest(Context context, long userId) {
        initAndOpen(context);
        try {
            db.delete("contacts_request", "friend_id=?", new String[]{String.valueOf(userId)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_REQUEST_CHANGED, null);
    }

    /**
     * Works only on users already in contacts_data. If readFriend finds no row, or fails, nothing
     * is written. The nested synchronized calls take the same class lock again, which Java allows.
     */
    public static synchronized void updateUserInfo(Context context, long userId, Integer type, Integer status, Long mobileNo) {
        TiUserInfo u = readFriend(context, userId);
        if (u != null) {
            updateUserInfo(context, u, type, status, mobileNo);
        }
    }

    /**
     * Tries an update first and only inserts when no row matched. Null type or status leaves those
     * columns unchanged on update, and a mobile number of zero or below is never written.
     * friend_event_id is reset to 0 either way. No broadcast is sent, and SQL errors here are not
     * caught.
     */
    public static synchronized void updateUserInfo(Context context, TiUserInfo userInfo, Integer type, Integer status, Long mobileNo) {
        initAndOpen(context);
        ContentValues values = new ContentValues();
        values.put("friend_id", userInfo.userId);
        if (mobileNo != null && mobileNo > 0) {
            values.put("friend_mobile", mobileNo);
        }
        values.put("friend_info", TiObjectConverter.getBytes(userInfo));
        if (type != null) {
            values.put("friend_type", type);
        }
        if (status != null) {
            values.put("friend_status", status);
        }
        values.put("friend_event_id", 0);
        int result = db.update("contacts_data", values, "friend_id=?", new String[]{String.valueOf(userInfo.userId)});
        // No existing row: missing type and status default to 0 so the new row never has empty
        // values there. Example: type null and status 3 insert a row with friend_type 0 and
        // friend_status 3.
        if (result == 0) {
            if (type == null) {
                values.put("friend_type", 0);
            }
            if (status == null) {
                values.put("friend_status", 0);
            }
            Log.i("TiFriendDb", "Replace: " + userInfo.userId + " userInfo.Type: " + userInfo.type + " : " + type);
            db.replace("contacts_data", null, values);
        }
        // When the stored user is the logged-in one, the account's own mobile number replaces the
        // object's, and the object becomes the saved LoginInfo user.
        if (userInfo.userId == LoginInfo.getInstance().userId) {
            userInfo.mobileNo = LoginInfo.getInstance().mobileNo;
            LoginInfo.getInstance().userInfo = userInfo;
            LoginInfo.saveInstance();
        }
    }

    /**
     * Stores each user as type 2 with status 0. A failing row is logged and the loop goes on. One
     * CONTACTS_CHANGED broadcast follows the whole batch, even when the list is empty.
     */
    public static synchronized void insertFriends(Context context, ArrayList<TiUserInfo> userInfos) {
        initAndOpen(context);
        for (final TiUserInfo frd : userInfos) {
            ContentValues values = new ContentValues();
            values.put("friend_id", frd.userId);
            if (frd.mobileNo != null && frd.mobileNo > 0) {
                values.put("friend_mobile", frd.mobileNo);
            }
            values.put("friend_info", TiObjectConverter.getBytes(frd));
            values.put("friend_type", 2);
            values.put("friend_status", 0);
            values.put("friend_event_id", 0);
            try {
                db.replace("contacts_data", null, values);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_CHANGED, null);
    }

    /**
     * Writes one user exactly as insertFriends does for each entry. It then broadcasts a TiMessage
     * that carries the user, so receivers can tell which contact changed.
     */
    public static synchronized void insertFriend(Context context, TiUserInfo frd) {
        initAndOpen(context);

        Log.d("FDB", "InsertFriend UserInfo: " + frd.userId);

        ContentValues values = new ContentValues();
        values.put("friend_id", frd.userId);
        if (frd.mobileNo != null && frd.mobileNo > 0) {
            values.put("friend_mobile", frd.mobileNo);
        }
        values.put("friend_info", TiObjectConverter.getBytes(frd));
        values.put("friend_type", 2);
        values.put("friend_status", 0);
        values.put("friend_event_id", 0);
        try {
            db.replace("contacts_data", null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        TiMessage message = new TiMessage((byte) 1);
        message.addHeader((byte) 11, 1);
        message.addHeader(frd, (byte) 10);
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_CHANGED, message);

    }

    /**
     * Drops and recreates contacts_data, which empties the friend table in one step. No broadcast
     * is sent.
     */
    public static synchronized void deleteAllFriends(Context context) {
        initAndOpen(context);
        db.execSQL("DROP TABLE contacts_data;");
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts_data (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "friend_mobile INTEGER, friend_id INTEGER UNIQUE , friend_info BLOB, " +
                "friend_type INTEGER, friend_status INTEGER, friend_datetime INTEGER KEY, " +
                "friend_event_id INTEGER, friend_desc NVARCHAR(200));");

    }

    /**
     * Appends users whose friend_type is -1 to the caller's list without clearing it first. It
     * also puts the logged-in user into TiUserInfoMap.
     */
    public static synchronized void readAllBlock(Context context, ArrayList<TiUserInfo> tiUserInfo) {
        initAndOpen(context);
        if (LoginInfo.getInstance() != null) {
            TiUserInfoMap.put(LoginInfo.getInstance().userInfo.userId, LoginInfo.getInstance().userInfo);
        }
        Cursor c = db.query("contacts_data", columnNames, "friend_type=?", new String[]{String.valueOf(-1)}, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                TiUserInfo newTiNoti = TiObjectConverter.getObject(TiUserInfo.class, c.getBlob(c.getColumnIndex("friend_info")));
                // Passes the stored nickname back through its setter, so whatever the setter does
                // runs for every decoded user.
                newTiNoti.setNickName(newTiNoti.nickName);
                tiUserInfo.add(newTiNoti);
            } while (c.moveToNext());
        }
        c.close();

    }

    /**
     * Loads every contacts_data row into TiUserInfoMap instead of returning it. Any exception is
     * logged and stops the loop, which can leave the map only partly filled, and the cursor is
     * closed in every case.
     */
    public static synchronized void readAllFriend(Context context) {
        initAndOpen(context);
        Cursor c = null;
        try {
            if (LoginInfo.getInstance() != null) {
                TiUserInfoMap.put(LoginInfo.getInstance().userInfo.userId, LoginInfo.getInstance().userInfo);
            }
            c = db.query("contacts_data", columnNames, null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    TiUserInfo newTiNoti = TiObjectConverter.getObject(TiUserInfo.class, c.getBlob(c.getColumnIndex("friend_info")));
                    newTiNoti.setNickName(newTiNoti.nickName);
                    newTiNoti.type = c.getInt(c.getColumnIndex("friend_type"));
                    // For the logged-in user, the stored type flows into LoginInfo and the
                    // account's mobile number flows into the entry. For other users, the column's
                    // mobile number is used only when it is above zero, and otherwise the value
                    // from the blob stays.
                    if (newTiNoti.userId == LoginInfo.getInstance().userInfo.userId) {
                        LoginInfo.getInstance().userInfo.type = newTiNoti.type;
                        newTiNoti.mobileNo = LoginInfo.getInstance().userInfo.mobileNo;
                    } else {
                        Long mobileNo = c.getLong(c.getColumnIndex("friend_mobile"));
                        if (mobileNo != null && mobileNo > 0) {
                            newTiNoti.mobileNo = mobileNo;
                        }
                    }
                    TiUserInfoMap.put(newTiNoti.userId, newTiNoti);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Returns null when no row matches or any exception occurs. A null userId fails inside the try
     * block, so it also yields null.
     */
    public static synchronized TiUserInfo readFriend(Context context, Long userId) {
        initAndOpen(context);
        TiUserInfo newTiNoti = null;
        Cursor c = null;
        try {
            c = db.query("contacts_data", columnNames, "friend_id=?", new String[]{userId.toString()}, null, null, null, null);
            // friend_id is UNIQUE, so the first row is the only possible match. The type and
            // mobile number are resolved the same way as in readAllFriend.
            if (c.moveToFirst()) {
                newTiNoti = TiObjectConverter.getObject(TiUserInfo.class, c.getBlob(c.getColumnIndex("friend_info")));
                newTiNoti.setNickName(newTiNoti.nickName);
                newTiNoti.type = c.getInt(c.getColumnIndex("friend_type"));
                if (newTiNoti.userId == LoginInfo.getInstance().userInfo.userId) {
                    LoginInfo.getInstance().userInfo.type = newTiNoti.type;
                    newTiNoti.mobileNo = LoginInfo.getInstance().userInfo.mobileNo;
                } else {
                    Long mobileNo = c.getLong(c.getColumnIndex("friend_mobile"));
                    if (mobileNo != null && mobileNo > 0) {
                        newTiNoti.mobileNo = mobileNo;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return newTiNoti;
    }


    /**
     * Closes and forgets the handle. The next call to any method reopens it through initAndOpen,
     * which evaluates the user chat path again.
     */
    public static void dispose() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
