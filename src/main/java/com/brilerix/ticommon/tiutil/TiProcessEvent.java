/*
 * Routes a transaction to a handler chosen by its request event. Negative events go to the default
 * handler, and events from 1 up to the array's last index go to that slot. Event 0 and larger
 * values are dropped.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiTransaction;

public class TiProcessEvent implements TiProcessInterface {
	private TiProcessInterface[] _processers;
	private TiProcessInterface _default;

	public TiProcessEvent(TiProcessInterface[] processers) {
		_processers = processers;
	}

	public TiProcessEvent(TiProcessInterface[] processers, TiProcessInterface def) {
		_processers = processers;
		_default = def;
	}

	public void setDefault(TiProcessInterface def) {
		_default = def;
	}

	@Override
	public void process(TiConnection conn, TiTransaction trans) {
		int event = trans.getRequest().getEvent();
		if (event < 0) {
			if (_default != null) {
				_default.process(conn, trans);
			}
		} else if (event > 0 && event < _processers.length) {
			if (_processers[event] != null) {
				_processers[event].process(conn, trans);
			}
		}
	}
}
