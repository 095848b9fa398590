/*
 * Holds the state of one pending outbound connect. ExpireDateTime is an absolute millisecond
 * deadline, for example now + 30000 when TiTcpSocket passes 30 seconds. Connection and
 * SelectionKey are set later, at registration.
 */
package com.brilerix.ticommon.ticonnection;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class TiTcpConnector {
	SocketChannel	Channel;
	TiEventSocket	Event;
	InetSocketAddress Remote;
	TiConnection	Connection;
	SelectionKey	SelectionKey;
	long			ExpireDateTime;

	TiTcpConnector(SocketChannel channel, InetSocketAddress remote, TiEventSocket e, int timeOut) {
		Channel = channel;
		Event = e;
		Remote = remote;
		ExpireDateTime = System.currentTimeMillis() + timeOut;
	}
}
