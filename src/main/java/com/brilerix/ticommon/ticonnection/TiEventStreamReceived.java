package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

/**
 * When set on a connection, received bytes come here raw instead of through the message parser.
 */
public interface TiEventStreamReceived
{

	/**
	 * To-Server-side process when receive stream, this method will be call.
	 *
	 * @param buff
	 * @param conn TI Connection instance
	 */
	void received(ByteBuffer buff, TiConnection conn);

	/**
	 * This method will be call when TI Connection is disconnected.
	 *
	 * @param conn TI Connection instance
	 */
	void disconnected(TiConnection conn);
}
