/*
 * Stands in as the socket agent while connecting. When connected is called, it stores the caller's
 * event as the agent, so TiTLSConnection reports the connection only after the handshake;
 * connectFailed is passed straight on.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;

public class TiTLSConnector implements TiEventSocketConnect {
	private TiEventSocketConnect connectEvent;

	public TiTLSConnector(TiEventSocketConnect event) {
		this.connectEvent = event;
	}

	@Override
	public void connected(TiConnection conn) {
		conn.setAgent(connectEvent);
	}

	@Override
	public void connectFailed() {
		connectEvent.connectFailed();
	}
}
