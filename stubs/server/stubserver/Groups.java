package stubserver;

import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import net.alvolia.meetyou.models.TiBonusOrder;

/**
 * Group chats in memory: the group service (method 7) and group messages (method 8). Each group
 * numbers its messages and notices (method 9) with one position (h9) and keeps them for the
 * history fetch (event 64); they reach the members through Chats.deliver, so members who are
 * offline get them at their next session. Joining is pushed as method 3 / event 16, a dissolved
 * group as method 3 / event 18. fanOut() is the one way a group message reaches the members.
 */
class Groups {
    static class Group {
        final long id;
        String name;
        long ownerId;
        final long datetime = System.currentTimeMillis();
        long pos;
        /**
         * Member id to the member's join time.
         */
        final LinkedHashMap<Long, Long> members = new LinkedHashMap<>();
        /**
         * Member id to the position of the notice of the member's joining.
         */
        final HashMap<Long, Long> joinPos = new HashMap<>();
        final HashSet<Long> muted = new HashSet<>();
        final ArrayList<TiRequest> history = new ArrayList<>();

        Group(long id) {
            this.id = id;
        }
    }

    private final ImPort im;
    private final LinkedHashMap<Long, Group> groups = new LinkedHashMap<>();
    private long nextId = 9000000000001L;

    Groups(ImPort im) {
        this.im = im;
    }

    synchronized Group group(long groupId) {
        return groups.get(groupId);
    }

    /**
     * A guild's chat group has the guild's id and members.
     */
    synchronized void guildMember(long guildId, String name, long userId) {
        Group g = groups.computeIfAbsent(guildId, Group::new);
        g.name = name;
        g.members.put(userId, System.currentTimeMillis());
        g.joinPos.put(userId, g.pos);
    }

    /**
     * Method 7 (by event) and method 8.
     */
    synchronized void service(UserStore.User me, TiTransaction t) {
        TiRequest r = t.getRequest();
        if (r.getMethod() == 8) {
            message(me, t, r);
            return;
        }
        if (r.getEvent() == 1) {
            create(me, t, r);
            return;
        }
        if (r.getEvent() == 2) {
            ArrayList<TiHeader> items = new ArrayList<>();
            for (Group g : groups.values()) {
                if (g.members.containsKey(me.userId))
                    items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(info(g, me))));
            }
            LogonPort.stream(t, items, false);
            return;
        }
        Group g = groups.get(r.getHeader((byte) 2).getLong());
        if (g == null || !g.members.containsKey(me.userId)) {
            t.sendResponse((byte) -5);
            return;
        }
        TiResponse rsp = t.buildResponse((byte) -16);
        switch (r.getEvent()) {
            // members; event 3 also gives the position to read from
            case 3:
            case 4:
                if (r.getHeader((byte) 9) != null) {
                    long userId = r.getHeader((byte) 9).getLong();
                    if (g.members.containsKey(userId))
                        rsp.addHeader(member(g, userId), (byte) 10);
                    t.sendResponse(rsp);
                    break;
                }
                ArrayList<TiHeader> items = new ArrayList<>();
                for (long userId : g.members.keySet())
                    items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(member(g, userId))));
                for (int i = 0; i < items.size(); i += 50) {
                    TiResponse part = t.buildResponse((byte) -13);
                    part.addHeaders(new ArrayList<>(items.subList(i, Math.min(items.size(), i + 50))));
                    t.sendResponse(part);
                }
                rsp.setBody(TiObjectConverter.getBytes(info(g, me)));
                rsp.addHeader((byte) 9, g.pos);
                t.sendResponse(rsp);
                break;
            // dissolve
            case 15:
                if (g.ownerId != me.userId) {
                    t.sendResponse((byte) -5);
                    break;
                }
                groups.remove(g.id);
                t.sendResponse(rsp);
                TiRequest gone = new TiRequest((byte) 3);
                gone.setEvent(18);
                gone.addHeader((byte) 1, g.id);
                for (long userId : g.members.keySet()) {
                    if (userId != me.userId)
                        im.chats.deliver(StubServer.users().user(userId), gone);
                }
                break;
            // invite
            case 32: {
                ArrayList<Long> added = new ArrayList<>();
                for (TiHeader h : r.getHeaders((byte) 9)) {
                    if (StubServer.users().user(h.getLong()) != null && !g.members.containsKey(h.getLong()))
                        added.add(h.getLong());
                }
                t.sendResponse(rsp);
                join(g, me, added);
            }
            break;
            // remove: the removed members get the notice too
            case 33: {
                if (g.ownerId != me.userId) {
                    t.sendResponse((byte) -5);
                    break;
                }
                TiRequest notice = notice(g, me, 6);
                ArrayList<Long> to = new ArrayList<>(g.members.keySet());
                for (TiHeader h : r.getHeaders((byte) 9)) {
                    if (h.getLong() != me.userId && g.members.containsKey(h.getLong())) {
                        notice.addHeader(member(g, h.getLong()), (byte) 10);
                        g.members.remove(h.getLong());
                    }
                }
                t.sendResponse(rsp);
                if (notice.getHeader((byte) 10) != null)
                    send(g, notice, to, 0);
            }
            break;
            // set the name
            case 34: {
                TiGroupInfo info = r.getHeader((byte) 10) == null ? null : TiObjectConverter.getObject(TiGroupInfo.class, r.getHeader((byte) 10).getValue());
                if (info == null) {
                    t.sendResponse((byte) -3);
                    break;
                }
                if (info.name != null)
                    g.name = info.name;
                t.sendResponse(rsp);
                TiRequest notice = notice(g, me, 1);
                notice.addHeader(info(g, null), (byte) 10);
                send(g, notice, new ArrayList<>(g.members.keySet()), 0);
            }
            break;
            // joined: the position of the joining
            case 48:
                rsp.addHeader((byte) 9, g.joinPos.get(me.userId));
                t.sendResponse(rsp);
                break;
            // quit; the owner's part goes to the next member
            case 63: {
                TiRequest notice = notice(g, me, 6);
                notice.addHeader(member(g, me.userId), (byte) 10);
                g.members.remove(me.userId);
                if (g.ownerId == me.userId && !g.members.isEmpty())
                    g.ownerId = g.members.keySet().iterator().next();
                t.sendResponse(rsp);
                send(g, notice, new ArrayList<>(g.members.keySet()), 0);
            }
            break;
            // history: one stored message per -13, those after the position h7 and the member's
            // joining, and before the stored id h9
            case 64: {
                long from = Math.max(r.getHeader((byte) 7).getLong(), g.joinPos.get(me.userId));
                long before = r.getHeader((byte) 9).getLong();
                for (TiRequest m : g.history) {
                    long pos = m.getHeader((byte) 9).getLong();
                    if (pos > from && pos < before) {
                        TiResponse part = t.buildResponse((byte) -13);
                        part.setBody(m.toBytes());
                        t.sendResponse(part);
                    }
                }
                t.sendResponse(rsp);
            }
            break;
            // mute off / on
            case 68:
            case 69:
                if (r.getEvent() == 69)
                    g.muted.add(me.userId);
                else
                    g.muted.remove(me.userId);
                t.sendResponse(rsp);
                break;
            default:
                if (!Recalls.group(im, g, me, t, r))
                    t.sendResponse((byte) -6);
                break;
        }
    }

    /**
     * Event 1: h9 the members besides the creator, h10 the group's name.
     */
    private void create(UserStore.User me, TiTransaction t, TiRequest r) {
        TiGroupInfo info = r.getHeader((byte) 10) == null ? null : TiObjectConverter.getObject(TiGroupInfo.class, r.getHeader((byte) 10).getValue());
        Group g = new Group(nextId++);
        g.name = info == null ? null : info.name;
        g.ownerId = me.userId;
        g.members.put(me.userId, g.datetime);
        g.joinPos.put(me.userId, 0L);
        groups.put(g.id, g);
        ArrayList<Long> added = new ArrayList<>();
        for (TiHeader h : r.getHeaders((byte) 9)) {
            if (StubServer.users().user(h.getLong()) != null && h.getLong() != me.userId && !added.contains(h.getLong()))
                added.add(h.getLong());
        }
        TiResponse rsp = t.buildResponse((byte) -16);
        rsp.addHeader((byte) 7, g.id);
        rsp.addHeader((byte) 8, g.datetime);
        t.sendResponse(rsp);
        join(g, me, added);
    }

    /**
     * The members so far get method 9 / event 5, the new ones method 3 / event 16.
     */
    private void join(Group g, UserStore.User by, ArrayList<Long> added) {
        if (added.isEmpty())
            return;
        ArrayList<Long> to = new ArrayList<>(g.members.keySet());
        long time = System.currentTimeMillis();
        for (long userId : added)
            g.members.put(userId, time);
        TiRequest notice = notice(g, by, 5);
        for (long userId : added)
            notice.addHeader(member(g, userId), (byte) 10);
        long pos = send(g, notice, to, 0).getHeader((byte) 9).getLong();
        for (long userId : added) {
            g.joinPos.put(userId, pos);
            TiRequest joined = new TiRequest((byte) 3);
            joined.setEvent(16);
            joined.addHeader((byte) 1, g.id);
            joined.addHeader((byte) 3, by.userId);
            joined.addHeader((byte) 7, TiHelperDigest.getRandomKey());
            joined.addHeader((byte) 8, time);
            joined.addHeader((byte) 12, pos);
            joined.addHeader(info(g, null), (byte) 10);
            im.chats.deliver(StubServer.users().user(userId), joined);
        }
    }

    /**
     * Method 8: h2 the group, h7, h11, h10, h13 and the body as they go on to the members. The
     * sender gets the position (h9), the time (h8) and the stored id (h12). A red envelope (type
     * 8) goes on only when Wallet.sentInChat knows it as the sender's paid one for the group.
     */
    private void message(UserStore.User me, TiTransaction t, TiRequest r) {
        Group g = groups.get(r.getHeader((byte) 2).getLong());
        if (g == null || !g.members.containsKey(me.userId) || r.getHeader((byte) 11) != null && r.getHeader((byte) 11).getInt() == 8
                && Wallet.sentInChat(me, TiObjectConverter.getObject(TiBonusOrder.class, r.getHeader((byte) 10).getValue())) == null) {
            t.sendResponse((byte) -5);
            return;
        }
        TiRequest msg = new TiRequest((byte) 8);
        msg.addHeader((byte) 3, me.userId);
        for (byte type : new byte[]{7, 11, 10, 13})
            msg.addHeaders(r.getHeaders(type));
        msg.setBody(r.getBody());
        msg = fanOut(g, msg, me.userId);
        TiResponse rsp = t.buildResponse((byte) -16);
        rsp.addHeader(msg.getHeader((byte) 9));
        rsp.addHeader(msg.getHeader((byte) 8));
        rsp.addHeader(msg.getHeader((byte) 12));
        t.sendResponse(rsp);
        Mentions.push(im, g, r);
    }

    /**
     * Gives a group message (method 8, with h3 the sender and the message's own headers and
     * body) the group (h1), the next position (h9), the time (h8) and the stored id (h12), keeps it
     * for the history, and sends it to every member but the sender. Returns the message as sent.
     */
    synchronized TiRequest fanOut(Group g, TiRequest msg, long senderId) {
        return send(g, msg, new ArrayList<>(g.members.keySet()), senderId);
    }

    private TiRequest send(Group g, TiRequest r, ArrayList<Long> to, long skip) {
        long pos = ++g.pos;
        TiRequest msg = new TiRequest(r.getMethod());
        if (r.getMethod() == 9)
            msg.setEvent(r.getEvent());
        msg.addHeader((byte) 1, g.id);
        msg.addHeader((byte) 9, pos);
        msg.addHeader((byte) 8, System.currentTimeMillis());
        msg.addHeader((byte) 12, pos);
        for (TiHeader h : r.getHeaders()) {
            if (h.getType() != 16)
                msg.addHeader(h);
        }
        if (msg.getHeader((byte) 7) == null)
            msg.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        msg.setBody(r.getBody());
        g.history.add(msg);
        for (long userId : to) {
            if (userId != skip)
                im.chats.deliver(StubServer.users().user(userId), msg);
        }
        return msg;
    }

    private static TiRequest notice(Group g, UserStore.User by, int event) {
        TiRequest notice = new TiRequest((byte) 9);
        notice.setEvent(event);
        notice.addHeader((byte) 3, by.userId);
        return notice;
    }

    private TiGroupInfo info(Group g, UserStore.User me) {
        TiGroupInfo info = new TiGroupInfo();
        info.id = g.id;
        info.name = g.name;
        info.datetime = g.datetime;
        info.messagePos = g.pos;
        if (me != null && g.muted.contains(me.userId))
            info.settings = TiGroupInfo.REJECT_PUSH;
        return info;
    }

    private static TiGroupMember member(Group g, long userId) {
        UserStore.User user = StubServer.users().user(userId);
        TiGroupMember m = new TiGroupMember();
        m.userId = userId;
        m.level = userId == g.ownerId ? 1 : 0;
        m.originName = user.info.getNickName();
        m.pictureUrl = user.info.pictureUrl;
        m.dateTime = g.members.get(userId);
        m.onLine = StubServer.im().online.containsKey(userId) ? 1 : 0;
        return m;
    }
}
