package com.brilerix.ticommon.ticonnection;

/**
 * <p>Description: TI Event Interface Of Connection Event</p>
 */
public interface TiEventReceived
{
	/**
	 * To-client process can create TI Transaction, this method will be call.
	 *
	 * @param conn TI Connection instance
	 * @param trans
	 */
	void transactionCreated(TiConnection conn, TiTransaction trans);
	/**
	 * This method will be call when TI Connection closed.
	 *
	 * @param conn TI Connection instance.
	 */
	void disconnected(TiConnection conn);
}
