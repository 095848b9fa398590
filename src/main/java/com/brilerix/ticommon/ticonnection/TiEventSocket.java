package com.brilerix.ticommon.ticonnection;

/**
 * <p>Description: TI Event Interface Of Socket Event</p>
 */
public interface TiEventSocket
{
	/**
	 * For To-Server-side Network Connection,
	 * after Connected to target Server, this method will be call.
	 *
	 * @param conn TI Connection instance
	 */
	void connected(TiConnection conn);

	/**
	 * For To-Server-side Network Connection,
	 * if Connect to target Server failed, this method will be call.
	 *
	 * @param conn TI Connection instance
	 */
	void connectFailed(TiConnection conn);
}
