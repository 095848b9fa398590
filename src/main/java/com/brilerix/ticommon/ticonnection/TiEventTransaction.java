/*
 * Listener for a TiTransaction's outcome: a received TiResponse or a timeout.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;

public interface TiEventTransaction {
	public void responseReceived(TiTransaction transaction, TiResponse response);
	public void timeOut(TiTransaction transaction);
}
