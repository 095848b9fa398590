/*
 * Listener that TiConnector calls with connected(connection) or connectFailed().
 */
package com.brilerix.ticommon.ticonnection;

public interface TiEventSocketConnect {
	public void connected(TiConnection connection);
	public void connectFailed();
}
