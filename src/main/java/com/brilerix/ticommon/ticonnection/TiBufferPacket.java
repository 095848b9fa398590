/*
 * Bundles a byte buffer with a remote socket address, optionally the TiMessage it carries, and a
 * send callback that is set separately after construction.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiMessage;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class TiBufferPacket
{
	ByteBuffer Buffer;
	TiMessage Message;
	SocketAddress RemoteAddress;
	private TiConnection.SendCallback _callback;
	/**
	 * Leaves Message null; only the three-argument constructor sets it.
	 */
	public TiBufferPacket(ByteBuffer buffer, SocketAddress remoteAddress) {
		Buffer = buffer;
		RemoteAddress = remoteAddress;
	}

	public TiBufferPacket(ByteBuffer buffer, SocketAddress remoteAddress, TiMessage message) {
		Buffer = buffer;
		RemoteAddress = remoteAddress;
		Message = message;
	}

	public TiConnection.SendCallback getCallback()
	{
		return _callback;
	}

	public void setCallback(TiConnection.SendCallback _callback)
	{
		this._callback = _callback;
	}
	
	
}
