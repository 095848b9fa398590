/*
 * Registers itself as the event handler of each connection that connects. It then routes every
 * created transaction to the handler indexed by its request method, ignoring method 0,
 * out-of-range methods and empty slots.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventReceived;
import com.brilerix.ticommon.ticonnection.TiEventSocket;
import com.brilerix.ticommon.ticonnection.TiTransaction;

public class TiProcessMethod implements TiEventSocket, TiEventReceived {
	private TiProcessInterface[] _processers;
	private TiProcessInterface _disconnected;

	public TiProcessMethod(TiProcessInterface[] processers) {
		_processers = processers;
	}

	public void setOnDisconnected(TiProcessInterface disconnected) {
		_disconnected = disconnected;
	}

	@Override
	public void connected(TiConnection conn) {
		conn.setEvent(this);
	}

	@Override
	public void connectFailed(TiConnection conn) {
	}

	@Override
	public void transactionCreated(TiConnection conn, TiTransaction trans) {
		if (trans.getRequest().getMethod() > 0 && trans.getRequest().getMethod() < _processers.length) {
			if (_processers[trans.getRequest().getMethod()] != null) {
				_processers[trans.getRequest().getMethod()].process(conn, trans);
			}
		}
	}

	@Override
	public void disconnected(TiConnection conn) {
		if (_disconnected != null) {
			// The disconnect handler receives a null transaction, so it must not read one.
			_disconnected.process(conn, null);
		}
	}

}
