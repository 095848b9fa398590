/*
 * Reads phone contacts from the Android contacts provider into TiUserInfo objects and keeps them
 * in a static list. The list is rebuilt only when it is null or the application reports that
 * contacts changed. getFriendAndContacts merges that list with TiUserInfoMap: it fills user id and
 * picture from the mobile-number map and appends known users whose mobile number matches no phone
 * contact. The photo helpers build a contact URI from a contact id, and getContactPhoto decodes
 * the provider's photo stream.
 */
package com.brilerix.im.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;

public class TiContactsAccess {
 private static ArrayList<TiUserInfo> contacts;
    private static Cursor cursor;

    /**
     * Drops the cached list so the next getPhoneContacts call queries the provider again.
     */
    public static void clean()
    {
        contacts = null;
    }

    public static synchronized ArrayList<TiUserInfo> getPhoneContacts(Context context) {

        // Callers share this exact list instance, so any change they make to it changes the cache.
        if (contacts != null && !HuiyouApplication.getInstance().isContactsChanged()) return contacts;

        // If the query returns a null cursor, this empty list is still cached and the changed flag
        // is cleared below.
        contacts = new ArrayList<TiUserInfo>();

        // 得到ContentResolver对象
        String CONTACT_ICON[] = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID, //联系人头像ID
        };
        ContentResolver cr = context.getContentResolver();
        // 取得电话本中开始一项的光标
        cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, CONTACT_ICON, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
        if (null != cursor) {
            // Rows come from the phone data table, so a contact with several numbers yields one
            // TiUserInfo per number, in primary sort-key order.
            while (cursor.moveToNext()) {
                // 取得联系人名字
                TiUserInfo data = new TiUserInfo(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

                data.recordId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                // pictureUrl holds the contact's content URI; getFriendAndContacts may later
                // replace it with the matched user's picture.
                data.pictureUrl = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, data.recordId).toString();
                data.setMobileNo(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                contacts.add(data);
            }
            cursor.close();
        }
        cursor = null;
        // Clearing the flag makes later calls reuse this list until the application marks contacts
        // changed again.
        HuiyouApplication.getInstance().setContactsChanged(false);

        return contacts;
    }

    /**
     * The result holds phone contacts first, in their original order, followed by
     * TiUserInfoMap.List users whose positive mobile number matched no phone contact.
     */
    public static synchronized ArrayList<TiUserInfo> getFriendAndContacts(Context context)
    {
        HashMap<Long, TiUserInfo> map = new HashMap<>();

        // copy, so the cached phone contacts are not extended with friends
        ArrayList<TiUserInfo> list = new ArrayList<>(getPhoneContacts(context));
        ArrayList<TiUserInfo> tempList = new ArrayList<>();

        TiUserInfo temp;
        for(TiUserInfo u: list)
        {
            // Contacts without a positive mobile number stay in the result but are not indexed, so
            // they never keep a user from being appended.
            if(u.getMobileNo() != null && u.getMobileNo() > 0)
            {
                temp = TiUserInfoMap.MobileMap.get(u.getMobileNo());
                if(temp != null)
                {
                    // Only the list was copied, so this writes into the cached TiUserInfo objects
                    // themselves.
                    u.userId = temp.userId;
                    u.pictureUrl = temp.pictureUrl;
                }
                // If two contacts share a number, the later one replaces the earlier in the map,
                // but both stay in the list.
                map.put(u.getMobileNo(), u);
            }
        }

        for(TiUserInfo u: TiUserInfoMap.List)
        {
            if(u.getMobileNo() != null && u.getMobileNo() > 0)
            {
                temp = map.get(u.getMobileNo());
                if(temp == null)
                {
                    tempList.add(u);
                }
            }
        }

        list.addAll(tempList);

        return  list;
    }

    /**
     * 获取联系人的头像   根据id来查的
     */
    public static Bitmap getContactPhoto(Context context, long id) {
        // 构建联系人URI
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts
                .openContactPhotoInputStream(context.getContentResolver(), uri);
        // Returns null when the provider gives no photo stream for the id.
        return input == null ? null : BitmapFactory.decodeStream(input);
    }


    /**
     * Only builds the URI string and makes no query, so a URI is returned even for an unknown id.
     */
    public static String getContactPhotoUri(Context context, long id) {
        // 构建联系人URI
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);

        return uri.toString();
    }
}
