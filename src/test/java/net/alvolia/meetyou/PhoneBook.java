/*
 * A content provider registered under the contacts authority. It answers every query with one row
 * per added entry and fills only the contact id, display name and number columns of the requested
 * projection; other columns stay null. Inserts, updates and deletes change nothing, and entries
 * are static, so they last for the whole JVM.
 */
package net.alvolia.meetyou;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.robolectric.Robolectric;

/**
 * The phone's address book (its contacts provider): the names and numbers a test puts there.
 */
public class PhoneBook extends ContentProvider {
    private static final ArrayList<String[]> entries = new ArrayList<String[]>();

    public static void add(String name, String number) {
        // Registers the provider only on the first add; afterwards the list is never empty, so it
        // is not registered twice.
        if (entries.isEmpty()) Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        entries.add(new String[]{name, number});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The URI, selection, arguments and sort order are ignored. The projection must be
        // non-null, since its length sizes each row.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < entries.size(); i++) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                // Contact ids are the 1-based position in the list: the first entry added gets id
                // 1.
                if (ContactsContract.CommonDataKinds.Phone.CONTACT_ID.equals(projection[c])) row[c] = i + 1;
                else if (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(projection[c])) row[c] = entries.get(i)[0];
                else if (ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[c])) row[c] = entries.get(i)[1];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
