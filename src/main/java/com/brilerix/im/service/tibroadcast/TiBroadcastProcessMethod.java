/*
 * Routes a transaction by its event id. Negative ids go to Default, and ids with a filled Events
 * slot go to that entry; any exception is printed and swallowed.
 */
package com.brilerix.im.service.tibroadcast;

public class TiBroadcastProcessMethod implements TiBroadcastProcessEvent {
	public TiBroadcastProcessEvent[] Events;
	public TiBroadcastProcessEvent Default;
	public TiBroadcastProcessEvent Others;

	@Override
	public void process(TiBroadcast trans) {
		try {
			int event = trans.getRequest().getEvent();
			if (event < 0) {
				if (Default != null)
					Default.process(trans);
			} else if (Events == null || event >= Events.length || Events[event] == null) {
				if (Others != null)
					Others.process(trans);
			} else {
				Events[event].process(trans);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
