package stubserver;

import com.brilerix.im.model.TiContactObj;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.alvolia.meetyou.models.TiUserInfo;

/**
 * The stand-in server's users, their contacts and pending contact requests, in memory.
 */
public class UserStore {
    public static final int FRIEND = 2, BLOCKED = -1;

    public static class User {
        public final long userId;
        public volatile long mobile;
        public final byte[] token = TiHelperDigest.getRandomKey();
        public final byte[] password = TiHelperDigest.getRandomKey();
        public final byte[] session = Arrays.copyOf(TiHelperDigest.getRandomKey(), 8);
        public volatile TiUserInfo info;
        /**
         * Other user id to FRIEND or BLOCKED.
         */
        final HashMap<Long, Integer> contacts = new HashMap<>();
        /**
         * Notices kept while the user is offline, sent at the next session.
         */
        final ArrayList<TiRequest> pending = new ArrayList<>();

        User(long userId, long mobile) {
            this.userId = userId;
            this.mobile = mobile;
            TiUserInfo info = new TiUserInfo();
            info.userId = userId;
            info.mobileNo = mobile;
            info.mainGuildId = 0L;
            this.info = info;
        }
    }

    private static class ContactRequest {
        long from, to;
    }

    private final HashMap<Long, User> byId = new HashMap<>();
    private final HashMap<Long, User> byMobile = new HashMap<>();
    private final HashMap<Long, ContactRequest> requests = new HashMap<>();
    private long nextUserId = 100001;
    private long nextRequestId = 1;

    /**
     * Finds the user of the mobile, or makes one.
     */
    public synchronized User register(long mobile) {
        User user = byMobile.get(mobile);
        if (user == null) {
            user = new User(nextUserId++, mobile);
            byId.put(user.userId, user);
            byMobile.put(mobile, user);
        }
        return user;
    }

    public synchronized User user(long userId) {
        return byId.get(userId);
    }

    public synchronized User userByMobile(long mobile) {
        return byMobile.get(mobile);
    }

    /**
     * The id and mobile stay the server's; no main guild is sent as 0, as the app reads it.
     */
    public synchronized void updateInfo(User user, TiUserInfo info) {
        info.userId = user.userId;
        info.mobileNo = user.mobile;
        if (info.mainGuildId == null)
            info.mainGuildId = 0L;
        user.info = info;
    }

    public synchronized ArrayList<TiContactObj> friends(User user) {
        ArrayList<TiContactObj> list = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : user.contacts.entrySet()) {
            if (e.getValue() == FRIEND)
                list.add(new TiContactObj(e.getKey(), byId.get(e.getKey()).mobile, FRIEND));
        }
        return list;
    }

    public synchronized boolean isBlocked(User user, User by) {
        Integer type = by.contacts.get(user.userId);
        return type != null && type == BLOCKED;
    }

    public synchronized boolean isContact(User user, User other) {
        return user.contacts.containsKey(other.userId);
    }

    public synchronized long addRequest(User from, User to) {
        ContactRequest request = new ContactRequest();
        request.from = from.userId;
        request.to = to.userId;
        requests.put(nextRequestId, request);
        return nextRequestId++;
    }

    /**
     * Removes the request if it was from one user to the other; false if there is no such request.
     */
    public synchronized boolean takeRequest(long requestId, User from, User to) {
        ContactRequest request = requests.get(requestId);
        if (request == null || request.from != from.userId || request.to != to.userId)
            return false;
        requests.remove(requestId);
        return true;
    }

    public synchronized void setContact(User user, User other, Integer type) {
        if (type == null)
            user.contacts.remove(other.userId);
        else
            user.contacts.put(other.userId, type);
    }

    public synchronized ArrayList<User> all() {
        return new ArrayList<>(byId.values());
    }

    /**
     * The user's number is now the mobile.
     */
    public synchronized void bindMobile(User user, long mobile) {
        byMobile.remove(user.mobile);
        user.mobile = mobile;
        user.info.mobileNo = mobile;
        byMobile.put(mobile, user);
    }
}
