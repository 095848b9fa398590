/*
 * Accepts TCP connections on a non-blocking server channel from its own thread and hands each
 * accepted channel to an internal TiTcpSocket. That socket registers the channel for reading and
 * reports it through the handler given to setEvent, so setEvent should come before listen. listen
 * binds the channel and starts the thread. dispose stops the loop, disposes the socket, closes the
 * channel and wakes the selector.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * This class is listen a port and accept any tcp connection.
 * 
 *
 */
public class TiTcpListener extends Thread {
	private static final TiTracer	tracer				= TiTracer.create(TiTcpListener.class);

	private boolean					_running;
	private TiTcpSocket				_tiTcpSocket;
	private ServerSocketChannel		_serverChannel;
	private Selector				selector;
	private int						_bufferSize;
	
	public TiTcpListener(int threadCount, int bufferSize, int timeOut) {
		setName("TiTcpListener");
		setPriority(Thread.MAX_PRIORITY);
		_bufferSize = bufferSize;
		
		try {
			_serverChannel = ServerSocketChannel.open();
			_serverChannel.configureBlocking(false);
			// The server receive buffer is 16 times bufferSize, e.g. 32768 gives 524288.
			_serverChannel.socket().setReceiveBufferSize(bufferSize * 16);
			// If opening fails, _running stays false and the accept loop never runs.
			_running = true;
		} catch (Exception e) { e.printStackTrace(); }
		
		_tiTcpSocket = new TiTcpSocket(threadCount, bufferSize, timeOut);
	}
	
	public void listen(String ipAddress, int ops) {
		// Input is "host:port", split at the first colon only, so "host:8080" gives host and 8080.
		String[] addr = ipAddress.split(":", 2);
		listen(addr[0], Integer.parseInt(addr[1]), ops);
	}
	public void listen(int port, int ops) {
		listen("0.0.0.0", port, ops);
	}
	/**
	 * Let the TiTcpSocket listen a ip address and a port.
	 * 
	 * @param ip The ip address the TiTcpSocket will listen.
	 * @param port The port the TiTcpSocket will listen.
	 * @param ops The backlog of pending incoming connections.
	 */
	public void listen(String ip, int port, int ops) {
		try {
			_serverChannel.socket().bind(new InetSocketAddress(ip, port), ops);
			if(tracer.InfoAvailable()) tracer.Info("Tcp Listener @ " + _serverChannel.socket().getLocalSocketAddress());
			// The thread starts only after a successful bind; any failure is rethrown as
			// IllegalStateException.
			start();
		} catch (Exception e) { e.printStackTrace(); throw new IllegalStateException(e); }
	}
	public void setEvent(TiEventSocket e) {
		_tiTcpSocket.setEvent(e);
	}
	public void run() {
		selector = null;
		SelectionKey key;
		int keyNums = 0;
		SocketChannel channel;

		try {
			selector = Selector.open();
		} catch (Exception e) { e.printStackTrace(); }

		if (selector != null) {
			try {
				_serverChannel.register(selector, SelectionKey.OP_ACCEPT);
			} catch (Exception e) { e.printStackTrace(); }

			while (_running) {

				try {
					keyNums = selector.select();
				} catch (Exception e) { e.printStackTrace(); }

				if (keyNums > 0) {
					Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
					while (keys.hasNext()) {
						key = keys.next();
						// The key is removed so the next select does not hand it back a second
						// time.
						keys.remove();
						if (key.isAcceptable()) {
							// Accepting repeats until accept returns null, which takes every
							// pending connection for one readiness event; an exception also ends
							// the loop because channel stays null.
							do {
								channel = null;
								try {
									channel = _serverChannel.accept();
									if (channel != null) {
										channel.configureBlocking(false);
										channel.socket().setTcpNoDelay(true);
										channel.socket().setSendBufferSize(_bufferSize);
										channel.socket().setReceiveBufferSize(_bufferSize);
										// addChannel queues the channel and wakes the socket's
										// selector, so registration happens on the socket thread.
										_tiTcpSocket.addChannel(channel);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} while (channel != null);
						}
					}
				}
			}
			try {
				selector.close();
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	public TiThreadWorker getWorker() {
		return _tiTcpSocket.getWorker();
	}
	public void dispose() {
		// The flag is cleared before wakeup, so when select returns the loop sees false and exits.
		_running = false;
		_tiTcpSocket.dispose();
		try {
			if(_serverChannel != null) _serverChannel.close();
		} catch (Exception e) { e.printStackTrace(); }
		if(selector != null) selector.wakeup();
	}
}
