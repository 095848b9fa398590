package stubserver;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;

/**
 * Recall of a one-to-one message (method 1 event 241: h2 the peer, h8 the message's time, h7 its
 * id). A message older than LIMIT is refused with -3 and the reason in the body; otherwise the
 * answer is -16 and the peer gets method 3 / event 241 with h1 the recaller, h7 and h8. A group
 * message (method 7 event 241, h2 the group) goes the same way; the other members get h1 the
 * group, h3 the recaller, h7 and h8.
 */
class Recalls {
    static final long LIMIT = 2 * 60 * 1000;

    static boolean service(ImPort im, UserStore.User me, TiTransaction t, TiRequest r) {
        if (r.getEvent() != 241)
            return false;
        UserStore.User to = StubServer.users().user(r.getHeader((byte) 2).getLong());
        long time = r.getHeader((byte) 8).getLong();
        if (to == null) {
            t.sendResponse((byte) -5);
            return true;
        }
        if (refused(t, time))
            return true;
        t.sendResponse((byte) -16);
        TiRequest notice = new TiRequest((byte) 3);
        notice.setEvent(241);
        notice.addHeader((byte) 1, me.userId);
        notice.addHeader(r.getHeader((byte) 7));
        notice.addHeader((byte) 8, time);
        im.chats.deliver(to, notice);
        return true;
    }

    static boolean group(ImPort im, Groups.Group g, UserStore.User me, TiTransaction t, TiRequest r) {
        if (r.getEvent() != 241)
            return false;
        long time = r.getHeader((byte) 8).getLong();
        if (refused(t, time))
            return true;
        t.sendResponse((byte) -16);
        TiRequest notice = new TiRequest((byte) 3);
        notice.setEvent(241);
        notice.addHeader((byte) 1, g.id);
        notice.addHeader((byte) 3, me.userId);
        notice.addHeader(r.getHeader((byte) 7));
        notice.addHeader((byte) 8, time);
        for (long userId : g.members.keySet()) {
            if (userId != me.userId)
                im.chats.deliver(StubServer.users().user(userId), notice);
        }
        return true;
    }

    private static boolean refused(TiTransaction t, long time) {
        if (System.currentTimeMillis() - time <= LIMIT)
            return false;
        TiResponse rsp = t.buildResponse((byte) -3);
        rsp.setBody("发送时间超过2分钟的消息，不能被撤回");
        t.sendResponse(rsp);
        return true;
    }
}
