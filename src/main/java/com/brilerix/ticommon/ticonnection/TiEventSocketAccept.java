/*
 * A single-method callback that is handed a TiConnection.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiEventSocketAccept {
	public void accept(TiConnection connection);
}
