/*
 * Stores LoginInfo objects as serialized blobs in a SQLite table keyed by user id, where a
 * positive datetime marks the logged-in row and -1 marks a logged-off one. Each synchronized
 * operation first calls openDb, then works on the shared static db handle, and calls closeDb
 * before returning. saveInstance marks every other user's row logged off before writing the
 * current one, so after a save only that row has datetime above zero. getInstance returns the
 * first such row, turned back into a LoginInfo by TiObjectConverter.
 */
package com.brilerix.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.utils.Consts;

public class TiLoginInfoDb {
    /**
     * Shared handle, reassigned by every openDb call and set back to null by closeDb.
     */
    private static SQLiteDatabase db = null;
    private static String[] columnNames = {
            "userid",
            "data",
            "datetime"
    };

    public static SQLiteDatabase openDb(Context context) {
        db = context.openOrCreateDatabase(Consts.getDefaultPath() + "loginInfo.db",
                Context.MODE_PRIVATE, null);
        // Creating the table when it is absent lets the first call on an empty database succeed
        // instead of failing on a missing table.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS loginInfo (userid INTEGER PRIMARY KEY, data BLOB, datetime INTEGER);");
        return db;
    }

    public static void closeDb() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public static synchronized LoginInfo getInstance(Context context) {
        LoginInfo result = null;
        openDb(context);
        // Only rows with datetime above zero count as logged in; when none exist the cursor is
        // empty and null is returned.
        Cursor cr = db.query("loginInfo", columnNames,
                "datetime>0", null, null, null, null);

        if (cr.moveToFirst()) {
            Class<LoginInfo> c = LoginInfo.class;
            byte[] bytes = cr.getBlob(cr.getColumnIndex("data"));
            // The blob holds the whole LoginInfo as written by TiObjectConverter.getBytes in
            // saveInstance.
            result = TiObjectConverter.getObject(c, bytes);
        }

        cr.close();
        closeDb();
        return result;
    }

    public static synchronized void saveInstance(Context context, LoginInfo instance) {
        openDb(context);

        // 将所有的登录信息全部登出标记（只保留一个member为登录状态）
        ContentValues temp = new ContentValues();
        temp.put("datetime", -1);
        String[] arg = new String[]{String.valueOf(instance.userId)};
        // Every row except this user's gets datetime -1, so they drop out of the datetime>0 query
        // in getInstance.
        db.update("loginInfo", temp, "userid<>?", arg);

        // 保存登录信息
        ContentValues value = new ContentValues();
        value.put("userid", instance.userId);
        value.put("data", TiObjectConverter.getBytes(instance));
        value.put("datetime", System.currentTimeMillis());
        // replace overwrites any row with the same userid primary key, and the current millisecond
        // time makes it the row getInstance finds.
        db.replace("loginInfo", null, value);

        closeDb();
    }

    public static synchronized void logoffInstance(Context context, LoginInfo instance) {
        openDb(context);

        // 将member登出标记
        ContentValues temp = new ContentValues();
        temp.put("datetime", -1);
        String[] arg = new String[]{String.valueOf(instance.userId)};
        // Only this user's row is marked -1; its data blob stays in the table.
        db.update("loginInfo", temp, "userid=?", arg);

        closeDb();
    }
}
