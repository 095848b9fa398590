package stubserver;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiSocketListener;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One TCP port of the stand-in server. It runs the logon challenge and proof of method 112 and
 * hands the requests of a logged-on connection to service(), which the ports of later services
 * extend by method and event. Unknown requests get -6 (not supported).
 */
public class LogonPort implements TiTransactionReceived, TiEventSocketAccept {
    static final TiEventTransaction NO_ANSWER = new TiEventTransaction() {
        @Override
        public void responseReceived(TiTransaction transaction, TiResponse response) {
        }

        @Override
        public void timeOut(TiTransaction transaction) {
        }
    };

    static class Session {
        final TiConnection conn;
        UserStore.User user;
        byte[] key;
        volatile boolean loggedOn;

        Session(TiConnection conn) {
            this.conn = conn;
        }
    }

    final String name;
    final Set<TiConnection> connections = ConcurrentHashMap.newKeySet();
    // set by StubServer.stopUploads: this port alone closes what it accepts
    volatile boolean stopped;

    LogonPort(String name) {
        this.name = name;
    }

    void listen(int port) {
        TiSocketListener listener = new TiSocketListener(4, 32 * 1024, 600);
        listener.setProcessManager(new TiTransactionProcessManager());
        listener.listen(StubServer.HOST, port, 64, this);
    }

    @Override
    public void accept(TiConnection conn) {
        if (!StubServer.running || stopped) {
            conn.close();
            return;
        }
        conn.setAgent(new Session(conn));
        conn.setEvent(this);
        connections.add(conn);
    }

    @Override
    public void transactionCreated(TiConnection conn, TiTransaction t) {
        Session s = (Session) conn.getAgent();
        TiRequest r = t.getRequest();
        try {
            if ((r.getMethod() & 0xFF) == 112)
                logon(s, t);
            else if (!s.loggedOn)
                t.sendResponse((byte) -4);
            else
                service(s, t);
        } catch (RuntimeException e) {
            StubServer.log(name + ": " + e + " on\r\n" + r);
            t.sendResponse((byte) -3);
        }
    }

    @Override
    public void disconnected(TiConnection conn) {
        connections.remove(conn);
    }

    void closeAll() {
        for (TiConnection conn : connections)
            conn.close();
        connections.clear();
    }

    /**
     * h1 userId asks for a challenge key; h12 brings the proof; no header asks for the session.
     */
    private void logon(Session s, TiTransaction t) {
        TiRequest r = t.getRequest();
        TiHeader from = r.getHeader((byte) 1);
        TiHeader proof = r.getHeader((byte) 12);
        if (from != null) {
            s.loggedOn = false;
            s.user = StubServer.users().user(from.getLong());
            if (s.user == null) {
                t.sendResponse((byte) -5);
                return;
            }
            s.key = TiHelperDigest.getRandomKey();
            TiResponse rsp = t.buildResponse((byte) -16);
            rsp.addHeader((byte) 7, s.key);
            t.sendResponse(rsp);
        } else if (proof != null) {
            if (s.key != null && Arrays.equals(proof.getValue(), proof(s.user, s.key))) {
                s.key = null;
                s.loggedOn = true;
                t.sendResponse((byte) -16);
                loggedOn(s);
            } else {
                t.sendResponse((byte) -3);
            }
        } else {
            session(s, t);
        }
    }

    /**
     * MD5(userId || token || key) over a 40-byte buffer, zero-padded, then MD5(password), as
     * ProcessLogon computes it.
     */
    static byte[] proof(UserStore.User user, byte[] key) {
        ByteBuffer buffer = ByteBuffer.allocate(40);
        buffer.putLong(user.userId);
        buffer.put(user.token);
        buffer.put(key);
        ByteBuffer result = ByteBuffer.allocate(32);
        result.put(TiHelperDigest.md5(buffer.array()));
        result.put(TiHelperDigest.md5(user.password));
        return result.array();
    }

    void loggedOn(Session s) {
    }

    void session(Session s, TiTransaction t) {
        t.sendResponse((byte) -6);
    }

    void service(Session s, TiTransaction t) {
        t.sendResponse((byte) -6);
    }

    /**
     * Sends a server request; false when the connection is gone.
     */
    static boolean push(TiConnection conn, TiRequest req) {
        TiTransaction t = conn.createTransaction(req);
        if (t == null || !conn.isConnected())
            return false;
        t.sendRequestOnEvent(NO_ANSWER);
        return true;
    }

    /**
     * Answers with the items (h10 objects) in -13 responses of at most 100 items and about 16 KB
     * each, then -16; with lastInFinal the last batch rides on the -16.
     */
    static void stream(TiTransaction t, List<TiHeader> items, boolean lastInFinal) {
        ArrayList<ArrayList<TiHeader>> batches = new ArrayList<>();
        ArrayList<TiHeader> batch = null;
        int size = 0;
        for (TiHeader h : items) {
            if (batch == null || batch.size() >= 100 || size + h.getValue().length > 16000) {
                batch = new ArrayList<>();
                batches.add(batch);
                size = 0;
            }
            batch.add(h);
            size += h.getValue().length + 3;
        }
        ArrayList<TiHeader> last = lastInFinal && !batches.isEmpty() ? batches.remove(batches.size() - 1) : new ArrayList<TiHeader>();
        for (ArrayList<TiHeader> b : batches) {
            TiResponse rsp = t.buildResponse((byte) -13);
            rsp.addHeaders(b);
            t.sendResponse(rsp);
        }
        TiResponse rsp = t.buildResponse((byte) -16);
        rsp.addHeaders(last);
        t.sendResponse(rsp);
    }
}
