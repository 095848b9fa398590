package stubserver;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiBonusOrder;

/**
 * Chat delivery of the IM port. A one-to-one message (method 2) is answered -16 with the server
 * time (h8) and handed to the peer as a server request of method 2: h1 sender, h8 time, then h7,
 * h11, h10 and the body as sent. deliver() is the one way a chat request or a notice reaches a
 * user (group chat fans out through it): pushed at once when the user is online, else kept in the
 * user's queue, in order with the other notices, and sent at the user's next session.
 */
class Chats {
    private final ImPort im;

    Chats(ImPort im) {
        this.im = im;
    }

    /**
     * Method 2: h2 the peer; h7 message id, h11 type, h10 description, body. A red envelope (type
     * 8) goes on only when Wallet.sentInChat knows it as the sender's paid one for the peer.
     */
    void message(UserStore.User me, TiTransaction t) {
        TiRequest r = t.getRequest();
        UserStore.User to = StubServer.users().user(r.getHeader((byte) 2).getLong());
        if (to == null || r.getHeader((byte) 11) != null && r.getHeader((byte) 11).getInt() == 8
                && Wallet.sentInChat(me, TiObjectConverter.getObject(TiBonusOrder.class, r.getHeader((byte) 10).getValue())) == null) {
            t.sendResponse((byte) -5);
            return;
        }
        long time = System.currentTimeMillis();
        TiResponse rsp = t.buildResponse((byte) -16);
        rsp.addHeader((byte) 8, time);
        t.sendResponse(rsp);
        TiRequest msg = new TiRequest((byte) 2);
        msg.addHeader((byte) 1, me.userId);
        msg.addHeader((byte) 8, time);
        for (byte type : new byte[]{7, 11, 10})
            msg.addHeaders(r.getHeaders(type));
        msg.setBody(r.getBody());
        deliver(to, msg);
    }

    /**
     * Sends a copy of the request to the user now, or at the user's next session; the same
     * request may go to several users.
     */
    void deliver(UserStore.User to, TiRequest r) {
        TiRequest copy = new TiRequest(r.getMethod());
        copy.addHeaders(r.getHeaders());
        copy.setBody(r.getBody());
        im.notify(to, copy);
    }
}
