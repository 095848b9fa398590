package stubserver;

import com.brilerix.im.model.TiContactObj;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.TreeMap;

import net.alvolia.meetyou.models.TiReportModel;

/**
 * The social server's posts in memory and its method-1 events: post (1), delete (2), list (3),
 * get (4), comment/forward/like/bonus (16), delete one (17), list one kind (18) and report (254).
 * The author hears of each comment, forward, like and bonus by a method-3 event-32 notice through
 * the IM port. Events (content type 16) are stored as posted; their own events belong elsewhere.
 */
public class Social {
    public static final int COMMENT = 1, FORWARD = 2, LIKE = 3, BONUS = 4, SOURCE = 5;
    static final int PAGE = 10;

    public static class Item {
        public long id, fromId, replyId, sourceId, time;
        public int kind;
        public String text, orderString;
    }

    /**
     * blob: the stored content, a TiMessage whose id is the content type (1 original, 2 forward,
     * 16 event, 255 deleted) with h1 fromId.
     */
    public static class Post {
        public long id, fromId, time;
        public int socialType;
        public byte[] blob;
        public final ArrayList<Item> items = new ArrayList<>();

        public int type() {
            return blob[0] & 0xFF;
        }
    }

    public final TreeMap<Long, Post> posts = new TreeMap<>();
    public final ArrayList<TiReportModel> reports = new ArrayList<>();
    private long nextId = 1001;

    /**
     * False when the event is not the social server's.
     */
    synchronized boolean service(UserStore.User me, TiTransaction t, TiRequest r) {
        switch (r.getEvent()) {
            case 1:
                post(me, t, r);
                break;
            case 2: {
                Post p = posts.get(r.getHeader((byte) 9).getLong());
                if (p == null || p.fromId != me.userId) {
                    t.sendResponse((byte) -3);
                    break;
                }
                TiMessage old = TiMessageParser.parse(p.blob);
                TiMessage deleted = new TiMessage((byte) 255);
                deleted.addHeader((byte) 1, p.fromId);
                deleted.setBody(old.getBody() == null ? null : old.getBody().getString());
                p.blob = deleted.toBytes();
                t.sendResponse((byte) -16);
            }
            break;
            case 3: {
                int socialType = r.getHeader((byte) 11).getInt();
                long lastId = r.getHeader((byte) 7).getLong();
                int n = 0;
                for (Post p : posts.headMap(lastId, false).descendingMap().values()) {
                    if (n < PAGE && shows(me, p, socialType)) {
                        send(me, t, p);
                        n++;
                    }
                }
                t.sendResponse((byte) -16);
            }
            break;
            case 4: {
                Post p = posts.get(r.getHeader((byte) 9).getLong());
                if (p == null) {
                    t.sendResponse((byte) -5);
                    break;
                }
                send(me, t, p);
                t.sendResponse((byte) -16);
            }
            break;
            case 16:
                comment(me, t, r);
                break;
            case 17: {
                Post p = posts.get(r.getHeader((byte) 7).getLong());
                Item item = p == null ? null : find(p, r.getHeader((byte) 9).getLong());
                if (item == null || (item.fromId != me.userId && p.fromId != me.userId)) {
                    t.sendResponse((byte) -3);
                    break;
                }
                p.items.remove(item);
                if (item.kind == FORWARD)
                    posts.remove(item.id);
                t.sendResponse((byte) -16);
            }
            break;
            case 18: {
                Post p = posts.get(r.getHeader((byte) 7).getLong());
                int kind = r.getHeader((byte) 11).getInt();
                long cursor = r.getHeader((byte) 9).getLong();
                int n = 0;
                for (int i = p == null ? -1 : p.items.size() - 1; i >= 0 && n < PAGE; i--) {
                    Item item = p.items.get(i);
                    if (item.kind == kind && (cursor <= 0 || item.id < cursor)) {
                        TiResponse rsp = t.buildResponse((byte) -13);
                        rsp.addHeader((byte) 9, item.id);
                        rsp.addHeader((byte) 8, item.time);
                        rsp.setBody(itemBlob(me, p, item));
                        t.sendResponse(rsp);
                        n++;
                    }
                }
                t.sendResponse((byte) -16);
            }
            break;
            case 254: {
                TiHeader h = r.getHeader((byte) 10);
                TiReportModel report = h == null ? null : TiObjectConverter.getObject(TiReportModel.class, h.getValue());
                if (report == null) {
                    t.sendResponse((byte) -3);
                    break;
                }
                reports.add(report);
                t.sendResponse((byte) -16);
            }
            break;
            default:
                return false;
        }
        return true;
    }

    /**
     * h11 1 public, 2 anonymous, 3 event; the body is the content without its author (an event
     * comes as its serialization with the first byte set to 16).
     */
    private void post(UserStore.User me, TiTransaction t, TiRequest r) {
        if (r.getBody() == null) {
            t.sendResponse((byte) -3);
            return;
        }
        Post p = post(me, r.getHeader((byte) 11).getInt(), TiMessageParser.parse(r.getBody().getValue()));
        TiResponse rsp = t.buildResponse((byte) -16);
        rsp.addHeader((byte) 8, p.time);
        rsp.addHeader((byte) 9, p.id);
        t.sendResponse(rsp);
    }

    public synchronized Post post(UserStore.User me, int socialType, TiMessage body) {
        byte[] blob = blob(body.toBytes(), me.userId);
        blob[0] = socialType == 3 ? (byte) 16 : (byte) 1;
        return add(me.userId, socialType, blob);
    }

    private Post add(long fromId, int socialType, byte[] blob) {
        Post p = new Post();
        p.id = nextId++;
        p.fromId = fromId;
        p.socialType = socialType;
        p.time = System.currentTimeMillis();
        p.blob = blob;
        posts.put(p.id, p);
        return p;
    }

    private void comment(UserStore.User me, TiTransaction t, TiRequest r) {
        TiHeader reply = r.getHeader((byte) 3);
        Item item = comment(me, r.getHeader((byte) 11).getInt(), r.getHeader((byte) 7).getLong(),
                reply == null ? 0 : reply.getLong(), r.getBody() == null ? null : r.getBody().getString());
        if (item == null) {
            t.sendResponse((byte) -5);
            return;
        }
        TiResponse rsp = t.buildResponse((byte) -16);
        rsp.addHeader((byte) 9, item.id);
        rsp.addHeader((byte) 8, item.time);
        t.sendResponse(rsp);
    }

    /**
     * A forward also becomes a post of type 2 whose id is the forward's. The author of the post
     * gets a notice unless it is their own. Null when there is no such post.
     */
    public synchronized Item comment(UserStore.User me, int kind, long contentId, long replyId, String text) {
        Post p = posts.get(contentId);
        if (p == null || p.type() == 255 || kind < COMMENT || kind > BONUS)
            return null;
        Item item = new Item();
        item.kind = kind;
        item.fromId = me.userId;
        item.replyId = replyId;
        item.text = text;
        if (kind == FORWARD) {
            TiMessage blob = new TiMessage((byte) 2);
            blob.addHeader((byte) 1, me.userId);
            blob.addHeader((byte) 7, p.id);
            blob.setBody(text);
            Post forward = add(me.userId, 1, blob.toBytes());
            item.id = forward.id;
            item.sourceId = p.id;
            item.time = forward.time;
        } else {
            item.id = nextId++;
            item.time = System.currentTimeMillis();
        }
        p.items.add(item);
        UserStore.User author = StubServer.users().user(p.fromId);
        if (author != null && author != me) {
            TiRequest notice = new TiRequest((byte) 3);
            notice.setEvent(32);
            notice.addHeader((byte) 1, me.userId);
            notice.addHeader((byte) 11, kind);
            notice.addHeader((byte) 9, item.id);
            notice.addHeader((byte) 7, p.id);
            notice.addHeader((byte) 10, p.blob);
            notice.addHeader((byte) 8, item.time);
            notice.setBody(text);
            StubServer.im().notify(author, notice);
        }
        return item;
    }

    /**
     * 1 public and 2 anonymous posts, 3 events, 4 my and my friends' posts (the friends' circle),
     * 5 my anonymous posts (Q&A), 6 my events, 7 and 8 events I joined or that are not finished
     * (none without sign-ups), 9 all, 10 mine.
     */
    public boolean shows(UserStore.User me, Post p, int socialType) {
        boolean mine = p.fromId == me.userId;
        if (p.type() == 255)
            return false;
        switch (socialType) {
            case 1:
            case 2:
            case 3:
                return p.socialType == socialType;
            case 4:
                return p.socialType != 2 && p.socialType != 3 && (mine || isFriend(me, p.fromId));
            case 5:
                return p.socialType == 2 && mine;
            case 6:
                return p.socialType == 3 && mine;
            case 9:
                return true;
            case 10:
                return mine;
            default:
                return false;
        }
    }

    /**
     * The top-level item, its attachments, and for a forward the source (kind 5). Others see the
     * author of an anonymous post as a negative id of the post.
     */
    void send(UserStore.User me, TiTransaction t, Post p) {
        int[] counts = new int[4];
        for (Item item : p.items)
            counts[item.kind - 1]++;
        TiResponse rsp = t.buildResponse((byte) -13);
        for (int count : counts)
            rsp.addHeader((byte) 7, count);
        rsp.addHeader((byte) 9, p.id);
        rsp.addHeader((byte) 8, p.time);
        if (p.socialType == 2)
            rsp.addHeader((byte) 12, 1);
        rsp.setBody(hidden(me, p) ? blob(p.blob, -p.id) : p.blob);
        t.sendResponse(rsp);
        for (Item item : p.items) {
            rsp = t.buildResponse((byte) -13);
            rsp.addHeader((byte) 11, item.kind);
            rsp.addHeader((byte) 7, p.id);
            rsp.addHeader((byte) 9, item.id);
            rsp.addHeader((byte) 8, item.time);
            rsp.setBody(itemBlob(me, p, item));
            t.sendResponse(rsp);
        }
        if (p.type() == 2) {
            Post source = posts.get(TiMessageParser.parse(p.blob).getHeader((byte) 7).getLong());
            rsp = t.buildResponse((byte) -13);
            rsp.addHeader((byte) 11, SOURCE);
            rsp.addHeader((byte) 7, p.id);
            if (source == null) {
                TiMessage gone = new TiMessage((byte) 255);
                gone.addHeader((byte) 1, 0L);
                rsp.addHeader((byte) 9, TiMessageParser.parse(p.blob).getHeader((byte) 7).getLong());
                rsp.addHeader((byte) 8, p.time);
                rsp.setBody(gone.toBytes());
            } else {
                rsp.addHeader((byte) 9, source.id);
                rsp.addHeader((byte) 8, source.time);
                rsp.setBody(source.blob);
            }
            t.sendResponse(rsp);
        }
    }

    /**
     * The stored message with h1 set to the id.
     */
    private static byte[] blob(byte[] stored, long fromId) {
        TiMessage m = TiMessageParser.parse(stored);
        TiMessage copy = new TiMessage(m.getId());
        copy.addHeader((byte) 1, fromId);
        for (TiHeader h : m.getHeaders())
            if (h.getType() != 1)
                copy.addHeader(h);
        if (m.getBody() != null)
            copy.setBody(m.getBody().getValue());
        return copy.toBytes();
    }

    private static boolean isFriend(UserStore.User me, long userId) {
        for (TiContactObj contact : StubServer.users().friends(me))
            if (contact.userId == userId)
                return true;
        return false;
    }

    private static boolean hidden(UserStore.User me, Post p) {
        return p.socialType == 2 && p.fromId != me.userId;
    }

    private static byte[] itemBlob(UserStore.User me, Post p, Item item) {
        byte[] blob = itemBlob(item).toBytes();
        return hidden(me, p) && item.fromId == p.fromId ? blob(blob, -p.id) : blob;
    }

    private static TiMessage itemBlob(Item item) {
        TiMessage m = new TiMessage((byte) 1);
        m.addHeader((byte) 1, item.fromId);
        if (item.replyId != 0)
            m.addHeader((byte) 3, item.replyId);
        if (item.sourceId != 0)
            m.addHeader((byte) 7, item.sourceId);
        if (item.orderString != null)
            m.addHeader((byte) 10, item.orderString);
        m.setBody(item.text);
        return m;
    }

    private static Item find(Post p, long id) {
        for (Item item : p.items) {
            if (item.id == id)
                return item;
        }
        return null;
    }
}
