/*
 * Tests the app's network calls against the stub server: a registration with a wrong SMS code is
 * refused, and a contact request sent by the app and accepted by a second client ends up in both
 * users' contacts. Peer plays that second client; it opens its own socket to the IM host, logs on
 * in two steps through a challenge key, sends requests through call, and queues every request the
 * server starts so that push and request can pick them out. Callbacks run on other threads and
 * hand their results to the test thread through one-slot blocking queues read with timeouts.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactObj;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ProcessRegister;
import net.alvolia.meetyou.network.ProcessSendSMS;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.utils.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private final AppHost host = new AppHost();

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        // The one-slot queue serves both callbacks; the first poll empties it before the register
        // callback can add its answer.
        final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
        ProcessSendSMS.SendSMS(13700000009L, new ProcessSendSMS.SendSMSCallback() {
            @Override
            public void callback(boolean ok) {
                result.add(ok);
            }
        });
        assertEquals(true, result.poll(10, TimeUnit.SECONDS));
        // Chooses a code that surely differs from the one the stub issued: if it issued 000000 the
        // test sends 111111, otherwise 000000.
        String wrong = "000000".equals(StubServer.lastSmsCode(13700000009L)) ? "111111" : "000000";
        ProcessRegister.ProcessRegister(13700000009L, wrong, new ProcessRegister.RegisterCallback() {
            @Override
            public void callback(LoginInfo info, String msg) {
                // A null LoginInfo is counted as a refusal, whatever message comes with it.
                result.add(info == null ? "refused" : "registered");
            }
        });
        assertEquals("refused", result.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void contactRequestAcceptedShowsInBothContactLists() throws Exception {
        UserStore.User me = Accounts.user(13700000001L, "赵一");
        UserStore.User other = Accounts.user(13700000002L, "钱二");
        Accounts.login(13700000001L);
        HuiyouApplication.getInstance().startService();
        // Both the logon flag and a credential longer than 16 characters are needed before the
        // peer logs on and the request is sent.
        host.waitUntil("the session credential", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HuiyouApplication.LOGON_STATUS && HuiyouApplication.getUserCredential().length() > 16;
            }
        });
        Peer peer = new Peer(other);

        final BlockingQueue<Boolean> added = new ArrayBlockingQueue<Boolean>(1);
        TiUserInfo target = new TiUserInfo();
        target.userId = other.userId;
        ServiceProcessor.addContact(target, new TiCallback<Boolean>() {
            @Override
            public void process(Boolean ok) {
                added.add(ok);
            }
        });
        // The add callback queues its result; the wait ends as soon as anything is queued, and the
        // next line requires that result to be true.
        host.waitUntil("the add request's answer", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !added.isEmpty();
            }
        });
        assertTrue(added.poll());

        // The server passes the request on to the peer as a push with event 97, whose header 1
        // must hold the requester's id.
        TiRequest request = peer.push(97);
        assertEquals(me.userId, request.getHeader((byte) 1).getLong());
        // The accept answer uses event 98, names the requester in header 7, and echoes header 9
        // exactly as it came in the push.
        TiRequest accept = new TiRequest((byte) 1);
        accept.setEvent(98);
        accept.addHeader((byte) 7, me.userId);
        accept.addHeader((byte) 9, request.getHeader((byte) 9).getLong());
        assertEquals(-16, peer.call(accept).get(0).getResponseCode());

        host.waitUntil("the friend in my contacts", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The app side only counts the friend once TiFriendsDb holds an entry for them
                // with a type above 0.
                TiUserInfo friend = TiFriendsDb.readFriend(HuiyouApplication.getInstance(), other.userId);
                return friend != null && friend.type > 0;
            }
        });
        // Event 102 asks for the peer's own contact list; each response may hold several header-10
        // contact objects, and ids are gathered across all responses.
        TiRequest contacts = new TiRequest((byte) 1);
        contacts.setEvent(102);
        ArrayList<Long> ids = new ArrayList<Long>();
        for (TiResponse r : peer.call(contacts)) {
            for (TiHeader h : r.getHeaders((byte) 10)) {
                ids.add(TiObjectConverter.getObject(TiContactObj.class, h.getValue()).userId);
            }
        }
        assertTrue(ids.contains(me.userId));
    }

    /**
     * The other user's phone: logs on to the IM server and answers its pushes.
     */
    static class Peer implements TiTransactionReceived {
        /**
         * Filled by transactionCreated on the connection's thread and drained by push and request
         * on the test thread.
         */
        private final BlockingQueue<TiRequest> pushes = new LinkedBlockingQueue<TiRequest>();
        private final TiConnection conn;

        Peer(UserStore.User user) throws Exception {
            // connectFailed adds nothing, so a failed connect just lets the 10-second wait below
            // run out.
            final BlockingQueue<TiConnection> connected = new ArrayBlockingQueue<TiConnection>(1);
            new TiSocketConnector(2, 32768, 300).connect(Consts.IM_HOST_AND_PORT, 5, new TiEventSocketConnect() {
                @Override
                public void connected(TiConnection connection) {
                    // The peer is set as the connection's event handler before the connection is
                    // handed over, so no server request arriving early is missed.
                    connection.setEvent(Peer.this);
                    connected.add(connection);
                }

                @Override
                public void connectFailed() {
                }
            });
            conn = connected.poll(10, TimeUnit.SECONDS);
            // First logon step: method 112 with the user id; the reply carries the key in header
            // 7.
            TiRequest challenge = new TiRequest((byte) 112);
            challenge.addHeader((byte) 1, user.userId);
            byte[] key = call(challenge).get(0).getHeader((byte) 7).getValue();
            // 40 bytes hold the 8-byte id plus token and key; put throws BufferOverflowException
            // if those two exceed 32 bytes together, and any unused bytes stay zero and are hashed
            // too.
            ByteBuffer proof = ByteBuffer.allocate(40);
            proof.putLong(user.userId).put(user.token).put(key);
            TiRequest logon = new TiRequest((byte) 112);
            // Header 12 holds two 16-byte MD5 digests back to back, of the proof and of the
            // password, filling the 32 bytes exactly.
            logon.addHeader((byte) 12, ByteBuffer.allocate(32).put(TiHelperDigest.md5(proof.array())).put(TiHelperDigest.md5(user.password)).array());
            logon.addHeader((byte) 9, "1.0.0");
            logon.addHeader((byte) 11, 1);
            logon.addHeader((byte) 10, 1);
            assertEquals(-16, call(logon).get(0).getResponseCode());
            // A bare third method-112 request must succeed too before the peer counts as logged
            // on.
            assertEquals(-16, call(new TiRequest((byte) 112)).get(0).getResponseCode());
        }

        /**
         * Sends the request and returns every response gathered; a response with code -13 does not
         * end the wait, any other code does, and a timeout fails the assertion below.
         */
        ArrayList<TiResponse> call(TiRequest req) throws Exception {
            final ArrayList<TiResponse> responses = new ArrayList<TiResponse>();
            final BlockingQueue<Boolean> done = new ArrayBlockingQueue<Boolean>(1);
            TiTransaction t = conn.createTransaction(req);
            t.setEvent(new TiEventTransaction() {
                @Override
                public void responseReceived(TiTransaction transaction, TiResponse response) {
                    // Responses are added on the connection's thread while the test thread later
                    // reads the list.
                    synchronized (responses) {
                        responses.add(response);
                    }
                    if (response.getResponseCode() != -13) done.add(true);
                }

                @Override
                public void timeOut(TiTransaction transaction) {
                    done.add(false);
                }
            });
            t.sendRequest();
            // Fails if no final response or timeout report arrives within 10 seconds, or if the
            // transaction timed out.
            assertEquals(true, done.poll(10, TimeUnit.SECONDS));
            return responses;
        }

        /**
         * Returns the next queued push with method 3 and the given event; any other request taken
         * on the way is dropped, and 10 seconds without any request fails the test.
         */
        TiRequest push(int event) throws Exception {
            TiRequest r;
            while ((r = pushes.poll(10, TimeUnit.SECONDS)) != null) {
                if (r.getMethod() == 3 && r.getEvent() == event) return r;
            }
            throw new AssertionError("no push " + event);
        }

        /**
         * The next server request of the method, skipping others.
         */
        TiRequest request(int method) throws Exception {
            TiRequest r;
            // Each poll waits up to 10 seconds; requests of other methods are taken from the queue
            // and lost.
            while ((r = pushes.poll(10, TimeUnit.SECONDS)) != null) {
                if (r.getMethod() == method) return r;
            }
            throw new AssertionError("no request of method " + method);
        }

        @Override
        public void transactionCreated(TiConnection c, TiTransaction t) {
            // Every request the server starts is queued and answered with -16 at once, before the
            // test looks at it.
            pushes.add(t.getRequest());
            t.sendResponse((byte) -16);
        }

        @Override
        public void disconnected(TiConnection c) {
        }
    }
}
