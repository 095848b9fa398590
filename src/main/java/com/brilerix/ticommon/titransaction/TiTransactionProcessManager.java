/*
 * Recycles transaction processers. get returns an idle one rebound to the new connection, with its
 * parser and transaction map cleared, or else makes a fresh one. put returns a processer to the
 * idle queue, which its dispose does when the connection closes.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TiTransactionProcessManager implements iSocketProcessManager{
	private final ConcurrentLinkedQueue<TiTransactionProcesser> idleProcessers = new ConcurrentLinkedQueue<TiTransactionProcesser>(); 
	@Override
	public TiTransactionProcesser get(TiConnection conn) {
		TiTransactionProcesser p = idleProcessers.poll();
		if(p == null){
			// A new processer starts with no listener. A reused one keeps the listener it had,
			// because setConnection does not reset it.
			p = new TiTransactionProcesser(this, conn);
		}
		else{
			p.setConnection(conn);
		}
		return p;
	}

	@Override
	public void put(iSocketProcesser processer) {
		idleProcessers.add((TiTransactionProcesser)processer);
	}
}
