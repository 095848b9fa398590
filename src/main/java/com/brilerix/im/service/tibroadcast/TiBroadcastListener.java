/*
 * Receives an event broadcast's parsed body, or null when empty.
 */
package com.brilerix.im.service.tibroadcast;

import com.brilerix.ticommon.timessage.TiMessage;

public interface TiBroadcastListener {
	void receive(TiMessage message);
}
