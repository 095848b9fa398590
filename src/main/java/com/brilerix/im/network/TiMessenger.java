/*
 * Manages the single IM socket connection and login sequence through static state shared by all
 * callbacks. connect() schedules reconnectTask after a 2 s debounce and runs it on a fresh thread.
 * That task tears down the previous connector, listener and connection, backs off according to
 * retryCount, and opens a new socket when the network is available. A successful socket goes
 * through ProcessLogon, then one-time contact and group initialisation, then a Register request
 * whose OK reply stores the connection and marks the user logged in. Init failures and Register
 * timeouts loop back to connect().
 */
package com.brilerix.im.network;

import android.os.Handler;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiConnector;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.utils.Consts;

public class TiMessenger {
    private static final TiTracer logger = TiTracer.create(TiMessenger.class);

    private static TiMessenger sInstance = new TiMessenger();

    private static final TiSocketConnector SOCKET = new TiSocketConnector(5, 32 * 1024, 300);
    private static TiConnection connection;
    /**
     * Set true only by an OK Register reply, and cleared by setOffline and by each newly connected
     * socket.
     */
    private static boolean loggedIn;
    /**
     * Incremented on each attempt made while the network is available. It is reset to 0 on socket
     * connect and by disconnect(), and it drives the back-off sleep in reconnectTask.
     */
    private static final AtomicInteger retryCount = new AtomicInteger(0);

    public static TiMessenger getInstance() {
        return sInstance;
    }

    private TiMessenger() {
    }

    public static TiConnection getConnection() {
        return connection;
    }

    public static boolean isLogin() {
        return (connection != null && connection.isConnected() && loggedIn);
    }

    /**
     * Removing the pending task first collapses repeated calls into one attempt, made 2 s after
     * the last call. The Handler is bound to the looper of the thread that constructed the
     * singleton.
     */
    public synchronized void connect() {
        handler.removeCallbacks(connectTask);
        handler.postDelayed(connectTask, 2000);
    }

    /**
     * Status byte 1 is also what a successful Register reply broadcasts, with a credential header
     * attached.
     */
    void setOffline() {
        loggedIn = false;
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.LOGON_STATUS, new TiMessage((byte) 1));
    }

    public void kickOffline() {
        // With the count at 100, a later reconnectTask sleeps 5000 × 100 ms before trying again.
        retryCount.set(100);
        if (connection != null) {
            connection.setEvent(null);
            connection.close();
            connection = null;
        }
        setOffline();
        LoginInfo.getInstance().userInfo = null;
        TiBroadcast.sendLocalBroadcast(TiBroadcastType.NOTIFY_LOGOFF, null);
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.NOTIFY_LOGOFF, null);
    }

    /**
     * Only the connection is closed. Scheduled connect tasks and any connector in progress are
     * left untouched.
     */
    public void disconnect() {
        retryCount.set(0);
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    private Handler handler = new Handler();
    Runnable reconnectTask = new Runnable() {
        @Override
        public synchronized void run() {
            setOffline();
            if (connector != null) connector.stopConnect();
            connector = null;
            // dispose() also closes and nulls the current connection, so the block below may find
            // it already null.
            if (socketListener != null) socketListener.dispose();
            if (connection != null) {
                connection.setEvent(null);
                if (connection.isConnected()) {
                    connection.close();
                }
                connection = null;
            }

            // Back-off is linear: a count of 4 sleeps 20 s and a count of 5 sleeps 25 s. It blocks
            // this worker thread, not the handler's thread.
            if (retryCount.get() > 3) {
                try {
                    Thread.sleep(5000 * retryCount.get());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (retryCount.get() > 6) {
                try {
                    Thread.sleep(10000 * retryCount.get());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.LOGON_STATUS,
                    new TiMessage((byte) 2));

            // Without a network no attempt is made and nothing is rescheduled from here.
            if (TiNetworkChangeReceiver.NetWorkAvailable(HuiyouApplication.getInstance())) {
                retryCount.incrementAndGet();
                if (logger.InfoAvailable()) logger.Info("Retry Count: " + retryCount.get());
                // Each attempt gets a new listener, so callbacks from a superseded attempt hit a
                // disposed listener and are ignored.
                socketListener = new SocketConnectListener();
                connector = SOCKET.connect(Consts.IM_HOST_AND_PORT, 20, socketListener);
            }
        }
    };
    Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            // Runs on a new thread because reconnectTask can sleep for a long time.
            Thread t = new Thread(reconnectTask);
            t.start();
        }
    };
    private TiConnector connector;
    private SocketConnectListener socketListener;

    /**
     * On failure the user info is cleared and the socket closed, but no reconnect is scheduled
     * here.
     */
    private void processLogon(TiConnection conn) {
        new ProcessLogon().process(conn, new TiCallback<Boolean>() {
            @Override
            public void process(Boolean result) {
                System.out.println("[TiMessengerService]Process Logon: " + result);
                if (result) {
                    initAndLogin(conn);
                } else {
                    LoginInfo.getInstance().userInfo = null;
                    conn.close();
                }
            }
        });
    }

    private void initAndLogin(final TiConnection conn) {
        // Contacts load first, then groups, and the step is saved only after both succeed. A
        // failure in either calls connect(), and both run again on the next login.
        if (!LoginInfo.getInstance().isInit(LoginInfo.STEP_FRIENDS_UPDATED)) {
            TiInitialContactsWorker ticw = new TiInitialContactsWorker(new TiCallback<Boolean>() {
                @Override
                public void process(Boolean aBoolean) {
                    if (aBoolean) {
                        TiInitialGroupWorker tigw = new TiInitialGroupWorker(new TiCallback<Boolean>() {
                            @Override
                            public void process(Boolean aBoolean) {
                                if (aBoolean) {
                                    LoginInfo.getInstance().setInitStep(LoginInfo.STEP_FRIENDS_UPDATED);
                                    LoginInfo.saveInstance();
                                    sendSessionRequest(conn);
                                } else {
                                    TiMessenger.getInstance().connect();
                                }
                            }
                        });
                        tigw.work(conn);
                    } else {
                        TiMessenger.getInstance().connect();
                    }
                }
            });
            ticw.work(conn);
        } else {
            sendSessionRequest(conn);
        }
    }

    /**
     * The Register request doubles as the keep-alive, and with no live connection this falls back
     * to a full reconnect.
     */
    public void keepAlive() {
        if (logger.InfoAvailable()) logger.Info("Try to keeyAlive. conn: " + connection + ", status: " + (connection == null ? "false" : connection.isConnected()));
        if (connection != null && connection.isConnected()) {
            sendSessionRequest(connection);
        } else {
            connect();
        }
    }

    private void sendSessionRequest(final TiConnection conn) {
        TiRequest req = new TiRequest(TiRequestMethod.Register);
        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                if (tiResponse.getResponseCode() == TiResponseCode.OK) {
                    // The connection field is assigned here, not in connected(), so isLogin()
                    // becomes true only after this reply.
                    connection = tiTransaction.getConnection();
                    loggedIn = true;
                    TiMessage msg = new TiMessage((byte) 1);
                    TiHeader header = tiResponse.getHeader(TiHeaderType.Credential);
                    msg.addHeader(header);
                    TiBroadcast.sendRemoteBroadcast(TiBroadcastType.LOGON_STATUS, msg);
                } else {
                    // A rejected Register closes the socket and marks the user offline, with no
                    // reconnect scheduled here.
                    if (conn != null && conn.isConnected()) {
                        conn.close();
                    }
                    setOffline();
                }
            }

            @Override
            public void timeOut(TiTransaction tiTransaction) {
                // A timeout closes the socket and schedules a fresh connect.
                if (conn != null) {
                    conn.close();
                }
                connect();
            }
        });
        trans.sendRequest();
    }

    private class SocketConnectListener implements TiEventSocketConnect {
        private boolean disposed;

        @Override
        public void connected(TiConnection conn) {
            if (!disposed) {
                connector = null;
                // Any previous connection is detached and closed, but the field keeps pointing at
                // it until a Register OK replaces it.
                loggedIn = false;
                if (connection != null) {
                    connection.setEvent(null);
                    if (connection.isConnected()) {
                        connection.close();
                    }
                }
                conn.setEvent(TiMessengerEvent.Instance);
                // A successful socket connect resets the back-off before login begins.
                retryCount.set(0);
                getInstance().processLogon(conn);
            }
        }

        @Override
        public void connectFailed() {
            if (!disposed) {
                connector = null;
                // Marking itself disposed stops this listener from acting on later callbacks
                // before the new attempt is scheduled.
                disposed = true;
                connect();
            }
        }

        public synchronized void dispose() {
            disposed = true;
            connector = null;
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }
}
