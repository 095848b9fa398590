/*
 * Receives each incoming request that is not an RPC event.
 */
package com.brilerix.im.service.tibroadcast;

public interface TiBroadcastReceived {
	void transactionCreated(TiBroadcast trans);
}
