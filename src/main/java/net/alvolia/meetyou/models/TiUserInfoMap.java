/*
 * Process-wide cache of user profiles in static maps keyed by user id and by mobile number, plus
 * friend and blocked lists. A CONTACTS_CHANGED broadcast only sets NeedReload. The next reload, or
 * a get that sees the flag, clears every collection and calls TiFriendsDb.readAllFriend. get
 * returns placeholders for unknown users. load and reload(userId, callback) fetch one profile with
 * a SERVICE_GET_USER_INFO request and store the result in UserIdMap. logoff clears the initialized
 * flag, so the next initialize reads again.
 */
package net.alvolia.meetyou.models;

import android.util.Log;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import net.alvolia.meetyou.application.HuiyouApplication;

public class TiUserInfoMap {

    public static final ConcurrentHashMap<Long, TiUserInfo> UserIdMap = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<Long, TiUserInfo> MobileMap = new ConcurrentHashMap<>();
    /**
     * List holds entries whose type is positive and BlockList those whose type is negative; put
     * files each entry.
     */
    public static ArrayList<TiUserInfo> List = new ArrayList<>();
    public static ArrayList<TiUserInfo> BlockList = new ArrayList<>();

    /**
     * The first initialize after class load or logoff triggers reload; later calls only refresh
     * the listener registration.
     */
    private static boolean initialized = false;

    /**
     * Starts true so the first get or reload reads the database. The listener and logoff set it
     * true again, and each completed reload sets it false.
     */
    public static Boolean NeedReload = true;

    private static final Object reloadLock = new Object();

    /**
     * Only marks the cache stale; the actual read waits for the next reload or get.
     */
    private static TiBroadcastListener reloadListener = new TiBroadcastListener() {
        @Override
        public void receive(final TiMessage broadcast) {
            synchronized (reloadLock) {
                NeedReload = true;
            }
        }
    };

    public synchronized static void register() {
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, reloadListener);
    }

    public synchronized static void unregister() {
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, reloadListener);
    }

    public static void logoff() {
        synchronized (reloadLock) {
            initialized = false;
            NeedReload = true;
        }
    }

    public static void initialize() {
        synchronized (reloadLock) {
            TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, reloadListener);
            TiBroadcast.registerBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, reloadListener);

            // logoff resets both flags, so the first initialize afterwards always reaches a reload
            // that actually reads.
            if (!initialized) {
                initialized = true;
                reload();
            }
        }
    }

    /**
     * Clears all four collections before reading, so entries gone from the database do not linger.
     * The work runs under reloadLock, which initialize may already hold; Java monitors are
     * reentrant, so this nesting does not block.
     */
    public static void reload() {
        synchronized (reloadLock) {
            if (NeedReload) {
                List.clear();
                UserIdMap.clear();
                MobileMap.clear();
                BlockList.clear();
                TiFriendsDb.readAllFriend(HuiyouApplication.getInstance());
                NeedReload = false;
                Log.i("USERMAP", "TiUserInfoMap init. List: " + List.size() + ", UserIdMap.Keys: " + ((AbstractMap) UserIdMap).keySet().size() + ", MoblieMap.Keys: " + ((AbstractMap) MobileMap).keySet().size() + ", BlockList.size: " + BlockList.size());
            }
        }
    }

    /**
     * Negative ids give a fresh, uncached anonymous user named with the absolute value, so -7
     * becomes "匿名#7". Zero returns null. Positive ids come from UserIdMap, or on a miss from an
     * unstored placeholder with needLoad set. A null argument throws on unboxing in the first
     * comparison.
     */
    public static TiUserInfo get(Long userId) {
        TiUserInfo value = null;
        if (userId < 0) {
            value = new TiUserInfo("匿名#" + Math.abs(userId));
            value.setUserId(userId);
            value.needLoad = false;
        } else {
            if (NeedReload)
                reload();

            if (userId > 0) {
                value = UserIdMap.get(userId);
                if (value == null) {
                    value = new TiUserInfo();
                    value.needLoad = true;
                    value.setUserId(userId);
                    // The generated label is non-empty, so nameIndex follows its first character
                    // rather than '#'.
                    value.setNickName("社群家#" + userId);
                }
            }
        }

        return value;
    }

    /**
     * When an entry is replaced, the old object is first removed from both lists so a user appears
     * only once. TiUserInfo does not override equals, so these removals match by identity. Only
     * mobile numbers above zero are indexed in MobileMap.
     */
    public static void put(Long userId, TiUserInfo value) {
        TiUserInfo oldValue = UserIdMap.put(userId, value);
        if (oldValue != null) {
            List.remove(oldValue);
            BlockList.remove(oldValue);
        }
        if (value.getMobileNo() != null && value.getMobileNo() > 0) {
            MobileMap.put(value.getMobileNo(), value);
        }
        if (value.type > 0)
            List.add(value);
        else if (value.type < 0)
            BlockList.add(value);
    }

    /**
     * A cached profile is delivered synchronously through the callback. Placeholders from get are
     * never stored, so they always miss here and go to the asynchronous service fetch.
     */
    public static void load(final Long userId, final TiCallback<TiUserInfo> callback) {
        final TiUserInfo tiUserInfo = UserIdMap.get(userId);
        if (tiUserInfo != null) {
            callback.process(tiUserInfo);
            return;
        }
        reload(userId, callback);
    }

    /**
     * Sends a service request with the user id in header 9. An OK response carrying header 10 is
     * converted into a TiUserInfo, marked as loaded and stored in UserIdMap only, not in the lists
     * or MobileMap. If conversion yields null, the callback receives null. Every other outcome,
     * including a timeout, answers with get(userId), which may be a placeholder.
     */
    public static void reload(final Long userId, final TiCallback<TiUserInfo> callback) {
        final TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_GET_USER_INFO);
        request.addHeader((byte) 9, userId.longValue());

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                if (response.getResponseCode() == TiResponseCode.OK) {
                    TiHeader header = response.getHeader((byte) 10);
                    if (header != null) {
                        TiUserInfo tiUserInfo = TiObjectConverter.getObject(TiUserInfo.class, header.getValue());
                        if (tiUserInfo != null) {
                            TiUserInfo old = TiUserInfoMap.UserIdMap.get(tiUserInfo.userId);
                            if (old != null) {
                                // Copying these keeps the locally known friend/block type and
                                // mobile number when the fetched object replaces the cached one.
                                tiUserInfo.type = old.type;
                                tiUserInfo.mobileNo = old.mobileNo;
                            }
                            tiUserInfo.needLoad = false;
                            TiUserInfoMap.UserIdMap.put(tiUserInfo.userId, tiUserInfo);
                        }
                        callback.process(tiUserInfo);
                    } else {
                        callback.process(TiUserInfoMap.get(userId));
                    }
                } else {
                     callback.process(TiUserInfoMap.get(userId));
                }
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                callback.process(TiUserInfoMap.get(userId));
            }
        });
        broadcast.sendRequest();
    }
}
