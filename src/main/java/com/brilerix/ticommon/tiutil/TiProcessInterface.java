/*
 * Single callback receiving a connection and one of its transactions.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiTransaction;

public interface TiProcessInterface {
	public void process(TiConnection conn, TiTransaction trans);
}
