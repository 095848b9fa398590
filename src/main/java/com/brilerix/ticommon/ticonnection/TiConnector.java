/*
 * Handles one outgoing, non-blocking connect attempt. connect opens the channel and registers
 * OP_CONNECT on the selector supplied by its caller. Afterwards the attempt ends through
 * finishConnect with connected, through cancelConnect or connectFailed, through onCleanUp on
 * timeout, or through stopConnect from the caller. connected, connectFailed and stopConnect each
 * set connectEvent to null, so a report made after any of them finds no listener.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TiConnector extends TiCleanerObject {
	private static final TiTracer tracer = TiTracer.create(TiConnector.class);	
	private String hostAddress;
	private int port;
	private SelectionKey selectionKey;
	private SocketChannel channel;
	private int bufferSize;
	private TiEventSocketConnect connectEvent;

	private Selector selector;
	private InetSocketAddress address;

	
	/**
	 * Package-private; TiSocketConnector.connect builds these.
	 */
	TiConnector(String address, int port, int bufferSize,
			TiEventSocketConnect event) {
		this.hostAddress = address;
		this.port = port;
		this.bufferSize = bufferSize;
		this.connectEvent = event;
	}

	/**
	 * Takes milliseconds; TiSocketConnector passes its seconds value times 1000.
	 */
	protected void setTimeOut(int timeOut)
	{
		super.setClearnerExpire(timeOut);
	}

	/**
	 * The InetSocketAddress constructor resolves the host name. The buffer sizes are socket hints.
	 * On a non-blocking channel, connect usually returns before the handshake completes, which is
	 * why the key is registered for OP_CONNECT. Failure to open or start the connection throws
	 * IOException.
	 */
	protected SelectionKey connect(Selector selector) throws IOException {
		address = new InetSocketAddress(hostAddress, port);
		this.selector = selector;
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		channel.socket().setTcpNoDelay(true);
		channel.socket().setReceiveBufferSize(bufferSize);
		channel.socket().setSendBufferSize(bufferSize);
		channel.connect(address);
		selectionKey = channel.register(this.selector, SelectionKey.OP_CONNECT);
		return selectionKey;
	}

	/**
	 * Clears connectEvent before closing, so no connected or connectFailed report follows a
	 * caller's stop.
	 */
	public void stopConnect() {
		super.suicide();
		connectEvent = null;
		if(tracer.InfoAvailable()){
			tracer.Info("Connector: " + this.toString() + " stop Connect.");
		}
		closeChannel();
		if (selector != null) {
			selector.wakeup();
		}
	}

	/**
	 * Leaves the channel open, unlike cancelConnect and stopConnect.
	 */
	protected void finishConnect() {
		super.suicide();
		if(tracer.InfoAvailable()){
			tracer.Info("Connector: " + this.toString() + " finish Connect.");
		}
	}

	protected void cancelConnect() {
		super.suicide();
		if(tracer.InfoAvailable()){
			tracer.Info("Connector: " + this.toString() + " cancel Connect.");
		}
		closeChannel();
	}

	/**
	 * Reads the listener and then clears it, so if both a timeout and a connect error run this,
	 * only one connectFailed is delivered.
	 */
	protected Runnable connectFailed = new Runnable(){
		@Override
		public void run() {
			TiEventSocketConnect event;
			event = connectEvent;
			connectEvent = null;
			if(event != null) {
				event.connectFailed();
			}
		}			
	};

	protected void connected(TiConnection conn) {
		TiEventSocketConnect event;
		event = connectEvent;
		if(event != null){
			event.connected(conn);
		}
		connectEvent = null;
	}
	
	/**
	 * Cancels the key first so the selector stops reporting it, then closes the socket and the
	 * channel. The guards cover a channel that never connected or was never opened.
	 */
	private void closeChannel() {
		if (selectionKey != null && selectionKey.isValid()) {
			selectionKey.cancel();
		}		
		if (channel != null && channel.socket() != null && channel.socket().isConnected()) {
			try {
				channel.socket().close();
				if(tracer.DebugAvailable()){
					tracer.Debug("Connector Close socket.");
				}
			} catch (IOException e) {
				if(tracer.WarnAvailable()){
					tracer.Warn("Connector Close socket.", e);
				}
			}
		}
		if (channel != null && channel.isOpen()) {
			try {
				channel.close();
				if(tracer.DebugAvailable()){
					tracer.Debug("Connector Close Channel.");
				}
			} catch (IOException e) {
				if(tracer.WarnAvailable()){
					tracer.Warn("Connector Close Channel.", e);
				}
			}
		}
	}
		
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("TiConnector, connect to: @R/");
		// Shows the resolved IP once connect has run, and the given host text before that.
		builder.append(address != null && address.getAddress() != null ? address.getAddress().getHostAddress() : hostAddress);
		builder.append(":");
		builder.append(port);
		return builder.toString();
	}

	/**
	 * Reports the timeout as a failure after closing. It relies on connect having set selector.
	 */
	@Override
	protected void onCleanUp() {
		if(tracer.InfoAvailable()){
			tracer.Info("TiConnector Connect TimeOut[onCleanUp], " + this.toString());
		}
		closeChannel();
		selector.wakeup();
		connectFailed.run();	
	}

}
