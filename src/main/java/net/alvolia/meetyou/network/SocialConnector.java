/*
 * Keeps a single logged-on social-server connection and runs queued BaseWorker requests over it.
 * submit adds a worker to the shared queue, then either drains the queue on a recent live
 * connection or opens a new socket. The socket callback connected runs logon, and only a
 * successful logon stores the connection and drains the queue through runLoop. When no usable
 * connection results, queued workers are run with null, which each worker treats as failure. The
 * network-change callback closes any open connection.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.im.network.ProcessLogon;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.concurrent.LinkedBlockingQueue;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.utils.Consts;

public class SocialConnector implements TiEventSocketConnect, TiTransactionReceived, TiCallback<Boolean> {
	/**
	 * Eager singleton; constructing it registers this object with the network-change receiver, so
	 * process(Boolean) fires on network changes.
	 */
	public static final SocialConnector Instance = new SocialConnector();

	private SocialConnector() {
		TiNetworkChangeReceiver.getInstance().addCallback(this);
	}

	/**
	 * Static and shared by runLoop and connectFailed, which both drain it.
	 */
	private static final LinkedBlockingQueue<BaseWorker> workQueue = new LinkedBlockingQueue<BaseWorker>();
	public static final TiSocketConnector SOCKET = new TiSocketConnector(5, 32768, 120);
	private TiConnection connection;
	private long lastActivityTime;

	public void connect() {
		if (!TiNetworkChangeReceiver.NetWorkAvailable(HuiyouApplication.getInstance()))
			return;
		try {
			SOCKET.connect(Consts.SOCIAL_HOST_AND_PORT, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void process(Boolean aBoolean) {
		try {
			if (connection != null && connection.isConnected())
				connection.close();
		} catch (Exception e) {
		}
	}

	public void disconnect() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	@Override
	public void connected(final TiConnection conn) {
		if (connection != null) {
			connection.close();
			connection = null;
		}
		conn.setEvent(this);
		// The connection is stored and the queue is drained only after logon reports true; a failed
		// logon closes the new connection and fails the queued workers.
		new ProcessLogon().process(conn, new TiCallback<Boolean>() {
			@Override
			public void process(Boolean aBoolean) {
				if (aBoolean) {
					connection = conn;
					lastActivityTime = System.currentTimeMillis();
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
		while (!workQueue.isEmpty()) {
			workQueue.poll().work(null);
		}
	}

	@Override
	public void transactionCreated(TiConnection tiConnection, TiTransaction tiTransaction) {
	}

	@Override
	public void disconnected(TiConnection tiConnection) {
		connection = null;
	}

	/**
	 * Returns false without queuing when the network is down, so the caller must report failure
	 * itself; true only means the worker was queued.
	 */
	boolean submit(BaseWorker worker) {
		if (!TiNetworkChangeReceiver.NetWorkAvailable(HuiyouApplication.getInstance())) {
			return false;
		}
		workQueue.add(worker);
		runOrReconnect();
		return true;
	}

	public void runLoop(TiConnection conn) {
		BaseWorker w;
		while (conn != null && conn.isConnected()) {
			if ((w = workQueue.poll()) == null)
				break;
			// Re-checked after polling so a worker taken just as the link dropped is put back and
			// then failed by the loop below, not run on a dead connection.
			if (!conn.isConnected()) {
				workQueue.add(w);
				break;
			}
			w.work(conn);
			lastActivityTime = System.currentTimeMillis();
		}
		// connection lost: fail the remaining workers
		if (conn == null || !conn.isConnected()) {
			while (!workQueue.isEmpty()) {
				workQueue.poll().work(null);
			}
		}
	}

	// reuse the connection if it was active within the last 90 seconds, else reconnect
	private void runOrReconnect() {
		// For example, with the last activity 95000 ms ago, 95000 > 90000, so a fresh connect and
		// logon happen even if the socket still reports connected.
		if (connection == null || !connection.isConnected() || System.currentTimeMillis() - lastActivityTime > 90000) {
			connect();
		} else {
			runLoop(connection);
		}
	}
}
