/*
 * Checks transaction timeouts over a real loopback socket. The listener answers only event 2, with
 * five interim responses 300 ms apart and then a final one, and leaves event 1 unanswered. After
 * initialize(600), the client expects event 1 to time out and event 2 to finish without a timeout,
 * although it runs about 1.5 s.
 */
package com.brilerix.ticommon;

import static org.junit.Assert.*;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.ticonnection.TiSocketListener;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class TransactionTimeoutTest {
    private TiSocketListener listener;
    private TiSocketConnector connector;

    @After
    public void tearDown() {
        // Restores the 30 * 1000 setting so later tests do not run with the short value; the
        // connector and listener are disposed only if they were created.
        TiTransaction.initialize(30 * 1000);
        if (connector != null) connector.dispose();
        if (listener != null) listener.dispose();
    }

    @Test
    public void unansweredRequestTimesOutAndPendingOneStaysAlive() throws Exception {
        TiTransaction.initialize(600);
        int port;
        // Binds port 0 to get a free port, then closes it so the listener can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        listener = new TiSocketListener(2, 32768, 60);
        listener.setProcessManager(new TiTransactionProcessManager());
        listener.listen("127.0.0.1", port, 10, new TiEventSocketAccept() {
            @Override
            public void accept(TiConnection connection) {
                connection.setEvent(new TiTransactionReceived() {
                    @Override
                    public void transactionCreated(TiConnection conn, final TiTransaction trans) {
                        // Requests other than event 2 get no response, so the client side of event
                        // 1 can only end by timeout.
                        if (trans.getRequest().getEvent() != 2) {
                            return; // never answered
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Five -13 responses 300 ms apart span about 1.5 s, well past
                                    // 600. The pending transaction survives only if each interim
                                    // response keeps it alive.
                                    for (int i = 0; i < 5; i++) {
                                        trans.sendResponse(trans.buildResponse((byte) -13));
                                        Thread.sleep(300);
                                    }
                                } catch (InterruptedException e) {
                                    return;
                                }
                                trans.sendResponse(trans.buildResponse((byte) -16));
                            }
                        }).start();
                    }

                    @Override
                    public void disconnected(TiConnection conn) {
                    }
                });
            }
        });

        // Capacity 1: a second connected callback would make add throw.
        final BlockingQueue<TiConnection> connected = new ArrayBlockingQueue<TiConnection>(1);
        connector = new TiSocketConnector(2, 32768, 60);
        connector.connect("127.0.0.1:" + port, 5, new TiEventSocketConnect() {
            @Override
            public void connected(TiConnection connection) {
                connected.add(connection);
            }

            @Override
            public void connectFailed() {
            }
        });
        // Waits up to 5 s for the connection; a failed connect leaves the queue empty, and
        // assertNotNull fails.
        TiConnection conn = connected.poll(5, TimeUnit.SECONDS);
        assertNotNull(conn);

        final BlockingQueue<String> events = new ArrayBlockingQueue<String>(20);
        TiEventTransaction recorder = new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction transaction, TiResponse response) {
                events.add(transaction.getRequest().getEvent() + ":" + response.getId());
            }

            @Override
            public void timeOut(TiTransaction transaction) {
                events.add(transaction.getRequest().getEvent() + ":timeout");
            }
        };
        // Both requests go out at once on the same connection, and each is recorded as
        // event:response-id or event:timeout.
        TiRequest silent = new TiRequest((byte) 1);
        silent.setEvent(1);
        conn.createTransaction(silent).sendRequestOnEvent(recorder);
        TiRequest pending = new TiRequest((byte) 1);
        pending.setEvent(2);
        conn.createTransaction(pending).sendRequestOnEvent(recorder);

        StringBuilder seen = new StringBuilder();
        String e;
        // Stops at the final "2:-16" or after 4 s with no event. At most 7 events are expected,
        // well within the queue's 20.
        while ((e = events.poll(4, TimeUnit.SECONDS)) != null) {
            seen.append(e).append(' ');
            if (e.equals("2:-16")) break;
        }
        String all = seen.toString();
        // The failure message is the full sequence seen. "2:timeout" must be absent even though
        // the final response comes after several timeout periods.
        assertTrue(all, all.contains("1:timeout"));
        assertTrue(all, all.contains("2:-13"));
        assertTrue(all, all.contains("2:-16"));
        assertFalse(all, all.contains("2:timeout"));
    }
}
