/*
 * Keeps a per-user SQLite cache of group chat metadata (table groupinfo) and group membership
 * (table group_member), used through static synchronized methods that share one lazily opened
 * database handle. Every method that touches the handle calls initAndOpen first, so the file, both
 * tables and the membership index exist before any query runs. dispose closes the handle, and the
 * next call reopens the file at whatever path Consts.getUserChatPath returns at that time.
 * getGroupInfo never returns null: it fills in a missing name from cached member rows or a fixed
 * literal. checkGroupMember asks the server through GroupWorker when the membership is not cached.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.network.GroupWorker;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.utils.Consts;

public class TiGroupDb {
    /**
     * Null until initAndOpen runs and again after dispose. Every method that uses it is static
     * synchronized, so all access shares the class lock.
     */
    private static SQLiteDatabase db;

    /**
     * Rows are read back by column name through getColumnIndex, so the order of this projection
     * does not matter. It only has to name every column that is read.
     */
    private static final String[] groupInfoColumns = new String[7];
    public static final int USERID = 0;
    public static final int UNREADCOUNT = 1;
    public static final int DATETIME = 2;
    public static final int TOPMARK = 3;
    public static final int MESSAGE = 4;
    public static final Byte NOTTOP = 5;


    private static final String[] memberColumns = new String[7];

    static {
        groupInfoColumns[0] = "groupid";
        groupInfoColumns[1] = "name";
        groupInfoColumns[2] = "picurl";
        groupInfoColumns[3] = "desc";
        groupInfoColumns[4] = "datetime";
        groupInfoColumns[5] = "messagepos";
        groupInfoColumns[6] = "settings";

        memberColumns[0] = "memberid";
        memberColumns[1] = "groupid";
        memberColumns[2] = "level";
        memberColumns[3] = "nickname";
        memberColumns[4] = "originname";
        memberColumns[5] = "picurl";
        memberColumns[6] = "datetime";
    }

    /**
     * Returns the open handle if there is one. Otherwise it opens or creates the file and runs
     * schema statements that use IF NOT EXISTS, so running them again on an existing file changes
     * nothing.
     */
    public synchronized static SQLiteDatabase initAndOpen(Context context) {
        if (db != null) {
            return db;
        } else {
            db = context.openOrCreateDatabase(Consts.getUserChatPath() + "groupinfo.db", Context.MODE_PRIVATE, null);
            // groupid is INTEGER PRIMARY KEY, so db.replace in replaceGroupInfo overwrites the
            // stored row for the same id instead of adding a second one.
            db.execSQL("CREATE TABLE IF NOT EXISTS groupinfo (" +
                    "groupid INTEGER PRIMARY KEY, " +
                    "name VARCHAR(50), " +
                    "picurl VARCHAR(512), " +
                    "desc VARCHAR(512), " +
                    "datetime INTEGER KEY, " +
                    "messagepos INTEGER, " +
                    "settings INTEGER);");

            // This table has no primary key. Only the unique index created below stops duplicate
            // (memberid, groupid) rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS group_member (" +
                    "memberid INTEGER KEY, " +
                    "groupid INTEGER KEY, " +
                    "level INTEGER, " +
                    "nickname VARCHAR(50), " +
                    "originname VARCHAR(50), " +
                    "picurl VARCHAR(512), " +
                    "datetime INTEGER);");

            // Both "replace into" in insertGroupMembers and db.replace in replaceGroupMember
            // depend on this index to overwrite an existing membership. Without it, each sync
            // would append another copy of the row.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS groupindex ON group_member (memberid, groupid);");

            return db;
        }
    }

    /**
     * REPLACE deletes the conflicting row and inserts a new one, so a text field skipped here
     * because it is null ends up NULL, not kept. For example, if the stored name is "A" and the
     * incoming name is null, the name is cleared, and getGroupInfo then derives one.
     */
    public synchronized static void replaceGroupInfo(Context context, TiGroupInfo groupInfo) {
        initAndOpen(context);

        ContentValues cv = new ContentValues();
        cv.put("groupid", groupInfo.id);
        if (groupInfo.name != null)
            cv.put("name", groupInfo.name);
        if (groupInfo.picUrl != null)
            cv.put("picurl", groupInfo.picUrl);
        if (groupInfo.desc != null)
            cv.put("desc", groupInfo.desc);
        cv.put("datetime", groupInfo.datetime);
        cv.put("messagepos", groupInfo.messagePos);
        cv.put("settings", groupInfo.settings);

        db.replace("groupinfo", null, cv);
    }

    /**
     * The result is never null. A stored group gets a derived name if its name is NULL, and a
     * missing group gets a placeholder.
     */
    public synchronized static TiGroupInfo getGroupInfo(Context context, Long groupid) {
        initAndOpen(context);

        Cursor c = db.query("groupinfo", groupInfoColumns, "groupid=?", new String[]{groupid.toString()}, null, null, null, null);
        TiGroupInfo item = null;

        // groupid is the primary key, so this loop runs at most once.
        if (c.moveToFirst()) {
            do {
                item = new TiGroupInfo();
                item.id = c.getLong(c.getColumnIndex("groupid"));
                item.name = c.getString(c.getColumnIndex("name"));
                item.datetime = c.getLong(c.getColumnIndex("datetime"));
                item.picUrl = c.getString(c.getColumnIndex("picurl"));
                item.desc = c.getString(c.getColumnIndex("desc"));
                item.messagePos = c.getLong(c.getColumnIndex("messagepos"));
                item.settings = c.getInt(c.getColumnIndex("settings"));

            } while (c.moveToNext());
        }
        c.close();
        if (item != null) {
            if (item.name == null) {
                // getGroupMembers takes the same class lock again. Java monitors are reentrant, so
                // this nested call does not block.
                ArrayList<TiGroupMember> list = getGroupMembers(context, groupid);
                for (TiGroupMember groupMember : list) {
                    // Uses the nickname of the first member whose level equals 1. For example,
                    // with members at levels 2 and 1, the second member's nickname plus the suffix
                    // becomes the name. If no member has level 1, the generic literal is used.
                    if (groupMember.level == 1) {
                        item.name = groupMember.getNickName() + "创建的群";
                        break;
                    }
                }
                if (item.name == null)
                    item.name = "群聊";
            }
        } else {
            // No stored row. isNull marks this object as a placeholder so callers can tell it
            // apart from a cached group.
            item = new TiGroupInfo();
            item.id = groupid;
            item.name = "群聊";
            item.isNull = true;
        }
        return item;
    }

    /**
     * Returns stored rows ordered by groupid, or an empty list. Unlike getGroupInfo, it applies no
     * name fallback, so name can be null here.
     */
    public synchronized static ArrayList<TiGroupInfo> getGroupList(Context context) {
        initAndOpen(context);

        Cursor c = db.query("groupinfo", groupInfoColumns, null, null, null, null, "groupid ASC", null);
        TiGroupInfo item;
        ArrayList<TiGroupInfo> list = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                item = new TiGroupInfo();
                item.id = c.getLong(c.getColumnIndex("groupid"));
                item.name = c.getString(c.getColumnIndex("name"));
                item.datetime = c.getLong(c.getColumnIndex("datetime"));
                item.picUrl = c.getString(c.getColumnIndex("picurl"));
                item.desc = c.getString(c.getColumnIndex("desc"));
                item.messagePos = c.getLong(c.getColumnIndex("messagepos"));
                item.settings = c.getInt(c.getColumnIndex("settings"));

                list.add(item);

            } while (c.moveToNext());
        }
        c.close();

        return list;
    }

    /**
     * Compiles one statement and reuses it for every member inside a single transaction. Each pass
     * rebinds all seven parameters, so no value carries over from the previous member. Null
     * strings are stored as empty strings here, while replaceGroupMember stores NULL.
     */
    public synchronized static void insertGroupMembers(Context context, Long groupid, ArrayList<TiGroupMember> groupMembers) {
        initAndOpen(context);

        String InsertSQL = "replace into group_member(groupid, memberid, nickname, originname, level, picurl, datetime) values(?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(InsertSQL);

        db.beginTransaction();
        for (TiGroupMember groupMember : groupMembers) {
            // Parameter indexes follow the column list in the SQL text (groupid, memberid,
            // nickname, originname, level, picurl, datetime), not the column order of the table.
            stat.bindLong(1, groupid);
            stat.bindLong(2, groupMember.userId);
            stat.bindString(3, groupMember.nickName != null ? groupMember.nickName : "");
            stat.bindString(4, groupMember.originName != null ? groupMember.originName : "");
            stat.bindLong(5, groupMember.level);
            stat.bindString(6, groupMember.pictureUrl != null ? groupMember.pictureUrl : "");
            stat.bindLong(7, groupMember.dateTime);
            stat.executeInsert();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        stat.close();
    }

    /**
     * Writes a single membership. Null fields go in as NULL, and the unique index makes this
     * overwrite any existing row for the same member and group.
     */
    public synchronized static void replaceGroupMember(Context context, Long groupid, TiGroupMember groupMember) {
        initAndOpen(context);

        ContentValues cv = new ContentValues();
        cv.put("groupid", groupid);
        cv.put("memberid", groupMember.userId);
        cv.put("nickname", groupMember.nickName);
        cv.put("originname", groupMember.originName);
        cv.put("level", groupMember.level);
        cv.put("picurl", groupMember.pictureUrl);
        cv.put("datetime", groupMember.dateTime);

        db.replace("group_member", null, cv);
    }

    /**
     * Returns null when the pair is not cached. The unique index allows at most one matching row.
     */
    public synchronized static TiGroupMember getGroupMember(Context context, Long groupid, Long memberid) {
        initAndOpen(context);

        String selection = "groupid=? AND " + "memberid=?";
        Cursor cursor = db.query("group_member", memberColumns, selection, new String[]{groupid.toString(), memberid.toString()}, null, null, null, null);
        TiGroupMember groupMember = null;

        if (cursor.moveToFirst()) {
            do {
                groupMember = new TiGroupMember();

                groupMember.userId = cursor.getLong(cursor.getColumnIndex("memberid"));
                groupMember.nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                groupMember.originName = cursor.getString(cursor.getColumnIndex("originname"));
                groupMember.pictureUrl = cursor.getString(cursor.getColumnIndex("picurl"));
                groupMember.dateTime = cursor.getLong(cursor.getColumnIndex("datetime"));
                groupMember.level = cursor.getInt(cursor.getColumnIndex("level"));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return groupMember;
    }

    /**
     * Returns an empty list when nothing is cached. There is no ORDER BY, so rows come back in
     * whatever order SQLite yields them.
     */
    public synchronized static ArrayList<TiGroupMember> getGroupMembers(Context context, Long groupid) {
        initAndOpen(context);

        String selection = "groupid=?";
        Cursor cursor = db.query("group_member", memberColumns, selection, new String[]{groupid.toString()}, null, null, null, null);
        ArrayList<TiGroupMember> groupMembers = new ArrayList<>();
        TiGroupMember groupMember;

        if (cursor.moveToFirst()) {
            do {
                groupMember = new TiGroupMember();
                groupMember.userId = cursor.getLong(cursor.getColumnIndex("memberid"));
                groupMember.nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                groupMember.originName = cursor.getString(cursor.getColumnIndex("originname"));
                groupMember.pictureUrl = cursor.getString(cursor.getColumnIndex("picurl"));
                groupMember.dateTime = cursor.getLong(cursor.getColumnIndex("datetime"));
                groupMember.level = cursor.getInt(cursor.getColumnIndex("level"));

                groupMembers.add(groupMember);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return groupMembers;
    }

    /**
     * Removes only the groupinfo row. That group's member rows stay until clearGroupMembers or
     * deleteAllGroups runs.
     */
    public synchronized static void deleteGroup(Context context, Long groupid) {
        initAndOpen(context);
        String whereClause = "groupid=?";
        String whereArgs[] = new String[]{groupid.toString()};
        db.delete("groupinfo", whereClause, whereArgs);
    }


    /**
     * Empties both tables but keeps the file, the schema and the open handle.
     */
    public synchronized static void deleteAllGroups(Context context) {
        initAndOpen(context);
        db.delete("groupinfo", null, null);
        db.delete("group_member", null, null);
    }


    public synchronized static void deleteGroupMember(Context context, Long groupid, Long memberid) {
        initAndOpen(context);

        String whereClause = "memberid=? AND groupid=?";
        String whereArgs[] = new String[]{memberid.toString(), groupid.toString()};
        db.delete("group_member", whereClause, whereArgs);
    }

    /**
     * On a local hit, the callback gets true synchronously while the class lock is still held. On
     * a miss, the server is asked, and the callback later gets true only if it returns a non-null
     * member. If there is no connection, the callback is never invoked. The server's answer is not
     * written to the local tables here.
     */
    public synchronized static void checkGroupMember(Context context, final Long groupid, final Long memberid, final TiCallback<Boolean> tiCallback) {
        initAndOpen(context);
        String selection = "groupid=? AND " + "memberid=?";
        Cursor cursor = db.query("group_member", memberColumns, selection, new String[]{groupid.toString(), memberid.toString()}, null, null, null, null);
        boolean isInGroup = false;
        if (cursor.moveToFirst()) {
            isInGroup = true;
        }
        cursor.close();
        if (isInGroup) {
            tiCallback.process(isInGroup);
        } else {
            // Not cached locally: ask the server whether the member belongs to the group
            TiConnection connection = TiMessenger.getConnection();
            if (connection != null) {
                GroupWorker.getGroupMember(connection, groupid, memberid, new TiCallback() {
                    @Override
                    public void process(Object o) {
                        // The callback is a raw TiCallback, so its argument arrives as Object and
                        // is cast to TiGroupMember.
                        notifyMemberResult(((TiGroupMember) o));
                    }

                    public void notifyMemberResult(TiGroupMember groupMember) {
                        tiCallback.process(groupMember != null);
                    }
                });
            }
        }
    }

    public synchronized static void clearGroupMembers(Context context, Long groupid) {
        initAndOpen(context);
        String whereClause = "groupid=?";
        String whereArgs[] = new String[]{groupid.toString()};
        db.delete("group_member", whereClause, whereArgs);
    }

    /**
     * getGroupInfo returns a placeholder for an unknown group, so the update below then matches
     * zero rows. A bit value other than the two handled cases writes back the unchanged settings.
     * Only the settings column is written, so a fallback name derived by getGroupInfo is never
     * stored.
     */
    public synchronized static void updateGroupSetting(Context context, Long groupid, int bit, boolean rejectAll) {
        initAndOpen(context);
        TiGroupInfo groupInfo = getGroupInfo(context, groupid);
        switch (bit) {
            case TiGroupInfo.REJECT_RECV:
                groupInfo.setRejectRECV(rejectAll);
                break;
            case TiGroupInfo.REJECT_PUSH:
                groupInfo.setRejectPUSH(rejectAll);
                break;
        }
        ContentValues cv = new ContentValues();
        cv.put("settings", groupInfo.settings);
        db.update("groupinfo", cv, "groupid=?", new String[]{groupid.toString()});
    }

    public synchronized static void updateGroupMessagePos(Context context, Long groupid, Long messagepos) {
        initAndOpen(context);

        ContentValues cv = new ContentValues();
        cv.put("messagepos", messagepos);

        // The messagepos<? condition lets the position only move forward. For a stored 40, passing
        // 55 updates the row, while passing 30 matches nothing. The bound string is compared as a
        // number because the column has INTEGER affinity, so 100 counts as greater than 99.
        db.update("groupinfo", cv, "groupid=? AND messagepos<?", new String[]{groupid.toString(), messagepos.toString()});
    }

    /**
     * Safe to call when already closed. Clearing db makes the next call go through initAndOpen
     * again.
     */
    public synchronized static void dispose() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
