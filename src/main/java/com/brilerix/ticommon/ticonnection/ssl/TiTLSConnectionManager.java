/*
 * Creates a TiTLSConnection for each new socket connection. Each one gets a fresh SSLEngine from
 * the shared SSLContext in client or server mode, plus the application's manager, which supplies
 * its downstream processor. When an accept event is set, it is stored as the connection's agent,
 * and finishHandshake fires it.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class TiTLSConnectionManager implements iSocketProcessManager {
	/**
	 * Must be set before get runs, because the TiTLSConnection constructor calls get on it.
	 */
	private iSocketProcessManager processManager;
	private SSLContext sslContext;
	private boolean clientMode;
	private TiEventSocketAccept acceptEvent;

	TiTLSConnectionManager(SSLContext sslContext, boolean mode) {
		this.sslContext = sslContext;
		this.clientMode = mode;
	}

	@Override
	public TiTLSConnection get(TiConnection conn) {
		SSLEngine engine = sslContext.createSSLEngine();
		engine.setUseClientMode(clientMode);
		TiTLSConnection tlsConn = new TiTLSConnection(conn, engine, processManager);
		if (acceptEvent != null) {
			conn.setAgent(acceptEvent);
		}
		return tlsConn;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void put(iSocketProcesser p) {
	}

	public void setProcessManager(iSocketProcessManager processManager) {
		this.processManager = processManager;
	}

	public void setEvent(TiEventSocketAccept event) {
		this.acceptEvent = event;
	}
}
