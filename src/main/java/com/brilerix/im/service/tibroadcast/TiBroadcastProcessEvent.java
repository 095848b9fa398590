/*
 * Handles one incoming request transaction passed in by a dispatcher.
 */
package com.brilerix.im.service.tibroadcast;

public interface TiBroadcastProcessEvent {
	void process(TiBroadcast trans);
}
