package stubserver;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;

/**
 * @-mentions in a group message: each member named in an h13 of the message gets method 3 /
 * event 31 with h1 the group.
 */
class Mentions {
    static void push(ImPort im, Groups.Group g, TiRequest r) {
        for (TiHeader h : r.getHeaders((byte) 13)) {
            if (!g.members.containsKey(h.getLong()))
                continue;
            TiRequest notice = new TiRequest((byte) 3);
            notice.setEvent(31);
            notice.addHeader((byte) 1, g.id);
            im.chats.deliver(StubServer.users().user(h.getLong()), notice);
        }
    }
}
