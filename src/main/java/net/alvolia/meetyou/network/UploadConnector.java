/*
 * Queues upload workers and runs them over one shared upload connection, opening it on demand.
 * Each upload method builds an UploadFileWorker, adds it to the static queue and calls
 * drainOrConnect, which either drains the queue at once or starts a connect on a new thread. After
 * a successful logon, connected stores the connection and drains the queue through runLoop.
 * Server-initiated transactions are routed to the worker registered through addKey, matched on the
 * hex form of their Key header. Failures reach workers as work(null): queued workers when
 * connecting fails, and registered workers on disconnect.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.im.network.ProcessLogon;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.alvolia.meetyou.utils.Consts;

public class UploadConnector implements TiEventSocketConnect, TiTransactionReceived, TiCallback<Boolean> {
    /**
     * Single shared instance; the private constructor registers it with the network change
     * receiver, so process runs on network changes.
     */
    public static final UploadConnector Instance = new UploadConnector();
    /**
     * Workers waiting for a live connection; only runLoop and connectFailed take workers out of
     * it.
     */
    private static final LinkedBlockingQueue<BaseWorker> workerQueue = new LinkedBlockingQueue<BaseWorker>();
    /**
     * Time of the last logon or worker start; drainOrConnect treats a connection idle for more
     * than 90 seconds as stale.
     */
    private static long lastActiveTime = 0;
    /**
     * Workers keyed by the hex string of their server-issued key; every access locks the map
     * itself.
     */
    private final HashMap<String, UploadFileWorker> workersByKey;
    private TiConnection connection;
    /**
     * True from the start of a connect until logon succeeds or fails; drainOrConnect checks it so
     * that a second connect is not started while one is pending.
     */
    private volatile boolean connecting;

    private UploadConnector() {
        TiNetworkChangeReceiver.getInstance().addCallback(this);
        workersByKey = new HashMap<String, UploadFileWorker>();
    }

    public void connect() {
        // Set before the thread starts, so a drainOrConnect call right after this one sees the
        // attempt as pending.
        connecting = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes 15 and this connector, which receives the connected or connectFailed
                // result.
                SocialConnector.SOCKET.connect(Consts.UPLOAD_HOST_AND_PORT, 15, UploadConnector.this);
            }
        });
        t.start();
    }

    @Override
    public void connected(final TiConnection conn) {
        // Any previous connection is closed first, so at most one is kept.
        if (connection != null) {
            connection.close();
        }
        conn.setEvent(this);
        // The field is set and the queue drained only after logon succeeds. A failed logon closes
        // the new connection and hands each queued worker work(null).
        new ProcessLogon().process(conn, new TiCallback<Boolean>() {
            @Override
            public void process(Boolean result) {
                connecting = false;
                if (result) {
                    connection = conn;
                    lastActiveTime = System.currentTimeMillis();
                    runLoop(conn);
                } else {
                    conn.close();
                    connectFailed();
                }
            }
        });
    }

    @Override
    public void connectFailed() {
        connecting = false;
        // Empties the queue and calls work(null) on each worker; UploadFileWorker answers that by
        // passing null to its callback.
        while (workerQueue.size() > 0) {
            BaseWorker w = workerQueue.poll();
            if (w != null) {
                w.work(null);
            }
        }
    }

    @Override
    public void transactionCreated(TiConnection conn, TiTransaction trans) {
        // Routes server-initiated requests by event: 3 asks a worker for file bytes, 4 reports
        // completion and 5 reports cancellation; other events are ignored.
        switch (trans.getRequest().getEvent()) {
            case 3:
                UploadFileWorker worker;
                synchronized (workersByKey) {
                    String key = trans.getRequest().getHeader(TiHeaderType.Key).getHexString();
                    worker = workersByKey.get(key);
                }
                // An unknown key gets a NotExist reply here, while events 4 and 5 with unknown
                // keys are dropped without a reply.
                if (worker != null) {
                    worker.upload(trans);
                } else {
                    trans.sendResponse(TiResponseCode.NotExist);
                }
                break;

            case 4:
                UploadFileWorker finishedWorker;
                synchronized (workersByKey) {
                    String key = trans.getRequest().getHeader(TiHeaderType.Key).getHexString();
                    // Removing the key means later chunk requests for it get NotExist.
                    finishedWorker = workersByKey.remove(key);
                }

                if (finishedWorker != null) {
                    finishedWorker.finished(trans);
                }
                break;

            case 5:
                UploadFileWorker canceledWorker;
                synchronized (workersByKey) {
                    String key = trans.getRequest().getHeader(TiHeaderType.Key).getHexString();
                    canceledWorker = workersByKey.remove(key);
                }

                if (canceledWorker != null) {
                    canceledWorker.canceled();
                }
                break;
        }

    }

    @Override
    public void disconnected(TiConnection conn) {
        // Each registered worker gets work(null) and the map is cleared; workers still in
        // workerQueue stay there for the next connection.
        synchronized (workersByKey) {
            for (BaseWorker worker : workersByKey.values()) {
                worker.work(null);
            }
            workersByKey.clear();
        }
    }

    /**
     * Called by a worker once the server has issued its key; the hex string must match the form
     * that transactionCreated builds from the Key header.
     */
    public void addKey(byte[] key, UploadFileWorker worker) {
        synchronized (workersByKey) {
            workersByKey.put(TiHelperHex.getHexString(key), worker);
        }
    }

    public void runLoop(TiConnection conn) {
        // Runs queued workers one at a time on the calling thread; an empty queue makes poll
        // return null, which ends the loop.
        while (conn != null && conn.isConnected()) {
            BaseWorker w = workerQueue.poll();
            if (w != null && conn.isConnected()) {
                w.work(conn);
                lastActiveTime = System.currentTimeMillis();
            } else {
                // A worker polled just as the connection dropped is put back, at the tail, so it
                // is not lost.
                if (w != null) {
                    workerQueue.add(w);
                }
                break;
            }
        }

        // Leftover workers cause the connection to be closed and a fresh connect to be started.
        if (!workerQueue.isEmpty()) {
            if (conn.isConnected()) {
                conn.close();
            }
            connect();
        }
    }

    // Reuse the current connection if it is still alive and was active within 90 seconds, otherwise reconnect
    private void drainOrConnect() {
        // For example, last activity 60 seconds ago reuses the connection, while 100 seconds ago
        // reconnects unless a connect is already pending.
        if (connection != null && connection.isConnected() && (System.currentTimeMillis() - lastActiveTime) <= 90000L) {
            runLoop(connection);
        } else if (!connecting) {
            connect();
        }
    }

    public void uploadSocialImage(String fileName, TiCallback<String> callback) {
        UploadFileWorker w = new UploadFileWorker(fileName,
                Consts.getUserSocialImagePath(),
                Consts.getUserSocialImageThumbPath(),
                callback, 2);
        workerQueue.add(w);
        drainOrConnect();
    }

    public void uploadChatImage(String fileName, TiCallback<String> callback) {
        UploadFileWorker w = new UploadFileWorker(fileName,
                Consts.getUserLocalImagePath(),
                Consts.getUserTempThumbPath(),
                callback, 2);
        workerQueue.add(w);
        drainOrConnect();
    }

    public void uploadVoice(String fileName, String filePath, TiCallback<String> callback) {
        UploadFileWorker w = new UploadFileWorker(fileName, filePath, callback, 1);
        workerQueue.add(w);
        drainOrConnect();
    }

    public void uploadFile(String fileFullPath, TiCallback<String> callback) {
        // For "/sdcard/a/b.txt" this gives fileName "b.txt" and filePath "/sdcard/a/"; a path
        // without "/" gives the whole string as the name and an empty path.
        String fileName = fileFullPath.substring(fileFullPath.lastIndexOf("/") + 1, fileFullPath.length());
        String filePath = fileFullPath.substring(0, fileFullPath.lastIndexOf("/") + 1);

        uploadFile(fileName, filePath, callback);
    }

    public void uploadFile(String fileName, String filePath, TiCallback<String> callback) {
        UploadFileWorker w = new UploadFileWorker(fileName, filePath, callback, 3);
        workerQueue.add(w);
        drainOrConnect();
    }

    public void uploadVideoFile(String fileFullPath, TiCallback<String> callback) {
        String fileName = fileFullPath.substring(fileFullPath.lastIndexOf("/") + 1, fileFullPath.length());
        String filePath = fileFullPath.substring(0, fileFullPath.lastIndexOf("/") + 1);
        // The extension is replaced with jpg, so "clip.mp4" becomes "clip.jpg", read from the same
        // directory.
        String thumbPath = fileName.substring(0, fileName.lastIndexOf(".") + 1) + "jpg";
        UploadFileWorker w = new UploadFileWorker(fileName, filePath, thumbPath, callback);
        workerQueue.add(w);
        drainOrConnect();
    }

    public void uploadAvatar(String fileName, TiCallback<String> callback) {
        UploadFileWorker w = new UploadFileWorker(fileName,
                Consts.getUserDataPath(),
                Consts.getUserDataPath() + "thumb_", callback, 4);
        workerQueue.add(w);
        drainOrConnect();
    }

    @Override
    public void process(Boolean aBoolean) {
        try {
            // Drops the current connection on any network change, so the next upload reconnects;
            // the field keeps its reference, and exceptions from close are ignored.
            if (connection != null && connection.isConnected()) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }


    public void disconnect() {
        // Unlike process, this also clears the field.
        if (connection != null && connection.isConnected()) {
            connection.close();
            connection = null;
        }
    }
}
