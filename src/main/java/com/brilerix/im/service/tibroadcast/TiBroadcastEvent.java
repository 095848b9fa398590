/*
 * Reports to a request's sender each response received, or its expiry.
 */
package com.brilerix.im.service.tibroadcast;

import com.brilerix.ticommon.timessage.TiResponse;

public interface TiBroadcastEvent {
	void responseReceived(TiBroadcast trans, TiResponse rsp);
	void timeOut(TiBroadcast trans);
}
