/*
 * Opens TCP connections to route addresses and keeps one per address in a map keyed by the address
 * string. The connection is made synchronously: connect starts it on the socket and then waits on
 * the socket's monitor until the connected or connectFailed callback stores the result and
 * notifies. addRouter registers the router as each new connection's event receiver, so a
 * disconnect removes that map entry. createTransaction reuses the mapped connection, or tries
 * addRouter, or else falls back to a transaction built only from the request.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.ConcurrentHashMap;

public class TiRouter implements TiEventReceived {
	private static final TiTracer	tracer			= TiTracer.create(TiRouter.class);

	private TiTcpSocket				_socket;
	private TiConnection			_tempConnection;
	private ConcurrentHashMap<String, TiConnection> _map	= new ConcurrentHashMap<String, TiConnection>();
	
	public static TiRouter create(int threads, int timeOut) {
		return new TiRouter(threads, timeOut);
	}
	private TiRouter(int threads, int timeOut){
		_socket = new TiTcpSocket(threads, 32768, timeOut);
		_socket.setEvent(new TiEventSocket() {
			@Override
			public void connected(TiConnection conn) {
				// The result is stored before notify so that connect, which reads _tempConnection
				// after wait returns, sees this connection.
				_tempConnection = conn;
				synchronized (_socket) {
					_socket.notify();
				}
			}
			@Override
			public void connectFailed(TiConnection conn) {
				// A null result makes connect return null, and addRouter then logs the route as
				// unreachable.
				_tempConnection = null;
				synchronized (_socket) {
					_socket.notify();
				}
			}
		});
	}
	public TiConnection addRouter(TiRouteAddress e) {
		if(tracer.InfoAvailable()) tracer.Info("Add Router: " + e.Address);
		TiConnection conn = connect(e.Host, e.Port);
		if(conn != null) {
			// With the router as event receiver, disconnected later removes this entry from _map.
			conn.setEvent(this);
			conn.setAgent(e);
			_map.put(e.Address, conn);
			if(tracer.InfoAvailable()) tracer.Info("Router: " + e.Address + " Added.");
		}else {
			if(tracer.InfoAvailable()) tracer.Info("Router: " + e.Address + " Can't reached.");
		}
		return conn;
	}
	public TiTransaction createTransaction(TiRouteAddress e, TiRequest req) {
		TiTransaction trans;
		TiConnection conn = _map.get(e.Address);
		if(conn != null) {
			trans = conn.createTransaction(req);
		}else {
			conn = addRouter(e);
			if(conn != null) {
				trans = conn.createTransaction(req);
			}else {
				// This fallback transaction is built from the request alone, with no connection
				// behind it.
				trans = new TiTransaction(req);
			}
		}
		return trans;
	}
	/**
	 * Being synchronized on the router lets only one caller at a time use the single
	 * _tempConnection slot.
	 */
	private synchronized TiConnection connect(String host, int port) {
		synchronized (_socket) {
			_tempConnection = null;
			try {
				// TiTcpSocket treats the 30 as seconds and multiplies it by 1000; wait releases
				// the _socket monitor so the callback can enter it.
				_socket.connect(host, port, 30);
				_socket.wait();
			} catch (Exception e) { e.printStackTrace(); }
		}
		return _tempConnection;

	}
	@Override
	public void transactionCreated(TiConnection conn, TiTransaction trans) {
		//We don't care this.
	}

	@Override
	public void disconnected(TiConnection conn) {
		// Only connections that addRouter tagged with a TiRouteAddress agent have map entries, so
		// others are ignored.
		if(conn.getAgent() instanceof TiRouteAddress) {
			TiRouteAddress e = (TiRouteAddress)conn.getAgent();
			_map.remove(e.Address);
			if(tracer.InfoAvailable()) tracer.Info("Route: " + e.Address + " Disconnected and Removed.");
		}
	}
}
