package stubserver;

import com.brilerix.im.model.TiContactObj;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import net.alvolia.meetyou.models.TiUserInfo;

/**
 * The IM port: the session step and keep-alive of method 112, a kick when the user logs on
 * elsewhere, users and contacts (method 1) with their notices (method 3), and group chats (methods
 * 7 and 8, Groups).
 */
class ImPort extends LogonPort {
    final ConcurrentHashMap<Long, Session> online = new ConcurrentHashMap<>();
    final Chats chats = new Chats(this);
    final Groups groups = new Groups(this);

    ImPort() {
        super("im");
    }

    @Override
    void loggedOn(Session s) {
        Session old = online.put(s.user.userId, s);
        if (old != null && old != s) {
            old.loggedOn = false;
            TiRequest kick = new TiRequest((byte) 112);
            kick.setEvent(3);
            push(old.conn, kick);
        }
    }

    @Override
    void session(Session s, TiTransaction t) {
        if (!s.loggedOn) {
            t.sendResponse((byte) -4);
            return;
        }
        TiResponse rsp = t.buildResponse((byte) -16);
        rsp.addHeader((byte) 12, s.user.session);
        t.sendResponse(rsp);
        ArrayList<TiRequest> pending;
        synchronized (s.user.pending) {
            pending = new ArrayList<>(s.user.pending);
            s.user.pending.clear();
        }
        for (TiRequest r : pending)
            notify(s.user, r);
    }

    @Override
    public void disconnected(TiConnection conn) {
        super.disconnected(conn);
        Session s = (Session) conn.getAgent();
        if (s.user != null)
            online.remove(s.user.userId, s);
    }

    @Override
    void closeAll() {
        online.clear();
        super.closeAll();
    }

    /**
     * The client closes an IM connection idle for 300 s.
     */
    void keepAlive() {
        for (Session s : online.values()) {
            TiRequest r = new TiRequest((byte) 112);
            r.setEvent(1);
            push(s.conn, r);
        }
    }

    /**
     * Sends the notice now, or at the user's next session.
     */
    void notify(UserStore.User user, TiRequest notice) {
        Session s = online.get(user.userId);
        if (s == null || !push(s.conn, notice)) {
            synchronized (user.pending) {
                user.pending.add(notice);
            }
        }
    }

    @Override
    void service(Session s, TiTransaction t) {
        TiRequest r = t.getRequest();
        if (r.getMethod() == 1)
            serviceEvent(s.user, t, r);
        else if (r.getMethod() == 2)
            chats.message(s.user, t);
        else if (r.getMethod() == 7 || r.getMethod() == 8)
            groups.service(s.user, t);
        else
            super.service(s, t);
    }

    private void serviceEvent(UserStore.User me, TiTransaction t, TiRequest r) {
        UserStore users = StubServer.users();
        ArrayList<TiHeader> items = new ArrayList<>();
        switch (r.getEvent()) {
            // contacts list
            case 102:
                for (TiContactObj contact : users.friends(me))
                    items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(contact)));
                stream(t, items, false);
                break;
            // user info
            case 113:
                for (TiHeader h : r.getHeaders((byte) 9)) {
                    UserStore.User user = users.user(h.getLong());
                    if (user != null)
                        items.add(info(user));
                }
                stream(t, items, true);
                break;
            // update my info
            case 114: {
                TiUserInfo info = r.getBody() == null ? null : TiObjectConverter.getObject(TiUserInfo.class, r.getBody().getValue());
                if (info == null) {
                    t.sendResponse((byte) -3);
                    break;
                }
                users.updateInfo(me, info);
                t.sendResponse((byte) -16);
                TiRequest notice = new TiRequest((byte) 3);
                notice.setEvent(1);
                notice.addHeader(info(me));
                notify(me, notice);
            }
            break;
            // find by mobile
            case 115: {
                UserStore.User user = users.userByMobile(r.getHeader((byte) 9).getLong());
                if (user == null) {
                    t.sendResponse((byte) -5);
                    break;
                }
                TiResponse rsp = t.buildResponse((byte) -16);
                rsp.addHeader(info(user));
                t.sendResponse(rsp);
            }
            break;
            // detect phone contacts
            case 116:
                for (TiHeader h : r.getHeaders((byte) 9)) {
                    UserStore.User user = users.userByMobile(h.getLong());
                    if (user != null && user != me)
                        items.add(info(user));
                }
                stream(t, items, false);
                break;
            // a user to recommend: the lowest id that is neither me nor one of my contacts
            case 120: {
                UserStore.User pick = null;
                for (UserStore.User user : users.all()) {
                    if (user != me && !users.isContact(me, user) && (pick == null || user.userId < pick.userId))
                        pick = user;
                }
                TiResponse rsp = t.buildResponse((byte) -16);
                if (pick != null)
                    rsp.addHeader(info(pick));
                t.sendResponse(rsp);
            }
            break;
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
                contact(users, me, t, r);
                break;
            default:
                if (!Conferences.service(this, me, t, r) && !Events.im(me, t, r) && !Guilds.service(me, t, r)
                        && !StubServer.profiles().service(me, t, r)
                        && !Recalls.service(this, me, t, r) && !Wallet.service(me, t, r))
                    t.sendResponse((byte) -6);
                break;
        }
    }

    /**
     * Add, accept, reject, delete or block the user in h7; the other user gets a method-3 notice
     * of the same event (none for block).
     */
    private void contact(UserStore users, UserStore.User me, TiTransaction t, TiRequest r) {
        UserStore.User other = users.user(r.getHeader((byte) 7).getLong());
        int event = r.getEvent();
        boolean answer = event == 98 || event == 99;
        long requestId = answer ? r.getHeader((byte) 9).getLong() : 0;
        if (other == null || other == me || (answer && !users.takeRequest(requestId, other, me))) {
            t.sendResponse((byte) -5);
            return;
        }
        TiResponse rsp = t.buildResponse((byte) -16);
        TiRequest notice = new TiRequest((byte) 3);
        notice.setEvent(event);
        switch (event) {
            case 97: {
                String text = r.getBody() == null ? "" : r.getBody().getString();
                requestId = users.addRequest(me, other);
                rsp.addHeader((byte) 9, requestId);
                t.sendResponse(rsp);
                if (!users.isBlocked(me, other))
                    notify(other, contactNotice(notice, me, requestId, text));
            }
            break;
            case 98:
                users.setContact(me, other, UserStore.FRIEND);
                users.setContact(other, me, UserStore.FRIEND);
                rsp.addHeader(new TiContactObj(other.userId, other.mobile, UserStore.FRIEND), (byte) 10);
                rsp.addHeader((byte) 9, requestId);
                t.sendResponse(rsp);
                contactNotice(notice, me, requestId, "我已通过你的好友请求，现在可以开始聊天了");
                notice.addHeader(new TiContactObj(me.userId, me.mobile, UserStore.FRIEND), (byte) 10);
                notify(other, notice);
                break;
            case 99:
                t.sendResponse(rsp);
                notify(other, contactNotice(notice, me, requestId, ""));
                break;
            case 100:
                users.setContact(me, other, null);
                users.setContact(other, me, null);
                t.sendResponse(rsp);
                notice.addHeader(new TiContactObj(me.userId, me.mobile, 0), (byte) 10);
                notify(other, notice);
                break;
            case 101:
                users.setContact(me, other, UserStore.BLOCKED);
                t.sendResponse(rsp);
                break;
        }
    }

    private static TiRequest contactNotice(TiRequest notice, UserStore.User from, long requestId, String text) {
        notice.addHeader((byte) 1, from.userId);
        notice.addHeader((byte) 9, requestId);
        notice.addHeader((byte) 8, System.currentTimeMillis());
        notice.setBody(text);
        return notice;
    }

    private static TiHeader info(UserStore.User user) {
        return new TiHeader((byte) 10, TiObjectConverter.getBytes(user.info));
    }
}
