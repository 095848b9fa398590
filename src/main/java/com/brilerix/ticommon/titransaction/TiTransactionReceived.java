/*
 * Listener for a processer: one callback per incoming request's new transaction, and one when a
 * connection is lost.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;

public interface TiTransactionReceived {
	void transactionCreated(TiConnection conn,TiTransaction trans);
	void disconnected(TiConnection conn);
}
