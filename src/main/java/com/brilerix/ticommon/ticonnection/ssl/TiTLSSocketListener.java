/*
 * Server side of TLS. Builds an SSLContext from the given protocol, key managers and trust
 * managers, and installs a server-mode TiTLSConnectionManager on a TiSocketListener. setEvent
 * stores the accept event, which finishHandshake receives only after each connection's handshake
 * completes. setProcessManager supplies the layer that receives decrypted data and must be set
 * before connections arrive. The listen overloads build an "ip:port" endpoint string.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.TiSocketListener;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.titrace.TiTracer;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TiTLSSocketListener {
	private static final TiTracer tracer = TiTracer.create(TiTLSSocketListener.class);
	private SSLContext sslContext;
	private TiTLSConnectionManager connectionManager;
	private TiSocketListener socketListener;

	public TiTLSSocketListener(String protocol, KeyManager[] km, TrustManager[] tm, int processThreads,
			int workBufferCount, int threadKeep) {
		try {
			sslContext = SSLContext.getInstance(protocol);
			sslContext.init(km, tm, new SecureRandom());
		} catch (Exception e) {
			if (tracer.ErrorAvailable()) {
				tracer.Error(e);
			}
			// A failed context setup is rethrown, so construction fails rather than leaving
			// sslContext null.
			throw new IllegalStateException(e);
		}
		// false puts every engine in server mode, waiting for the client's first record.
		connectionManager = new TiTLSConnectionManager(sslContext, false);
		socketListener = new TiSocketListener(processThreads, workBufferCount, threadKeep);
		socketListener.setProcessManager(connectionManager);
	}

	public void setProcessManager(iSocketProcessManager processManager) {
		connectionManager.setProcessManager(processManager);
	}

	public void setEvent(TiEventSocketAccept e) {
		connectionManager.setEvent(e);
	}

	public void listen(String ip, int port, int backlog) {
		socketListener.listen(ip + ":" + port, backlog);
	}

	public void listen(int port, int backlog) {
		socketListener.listen("0.0.0.0:" + port, backlog);
	}

	public void listen(String localEndpoint, int backlog) {
		socketListener.listen(localEndpoint, backlog);
	}
}
