/*
 * Client side of TLS. Builds an SSLContext from the given protocol, key managers and trust
 * managers, and sets up a client-mode TiTLSConnectionManager as the process manager of a
 * TiSocketConnector. Each connect call wraps the caller's event in a TiTLSConnector, so the caller
 * hears connected only after the TLS handshake, not when the TCP connect completes.
 * setProcessManager supplies the layer that receives decrypted data.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.titrace.TiTracer;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TiTLSSocketConnector {
	private static final TiTracer tracer = TiTracer.create(TiTLSSocketConnector.class);
	private SSLContext sslContext;
	private TiTLSConnectionManager connectionManager;
	private TiSocketConnector socketConnector;

	public TiTLSSocketConnector(String protocol, KeyManager[] km, TrustManager[] tm, int processThreads,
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
		// true makes every engine start in client mode and speak first.
		connectionManager = new TiTLSConnectionManager(sslContext, true);
		// Thread and buffer settings are passed to TiSocketConnector unchanged.
		socketConnector = new TiSocketConnector(connectionManager, processThreads, workBufferCount, threadKeep);
	}

	public void setProcessManager(iSocketProcessManager processManager) {
		connectionManager.setProcessManager(processManager);
	}

	public void connect(String ipEndpoint, int reconnectSeconds, TiEventSocketConnect e) {
		socketConnector.connect(ipEndpoint, reconnectSeconds, new TiTLSConnector(e));
	}

	public void connect(String remoteIP, int remotePort, int reconnectSeconds, TiEventSocketConnect e) {
		socketConnector.connect(remoteIP, remotePort, reconnectSeconds, new TiTLSConnector(e));
	}
}
