/*
 * A unit of work run by an idle TiThreadWorker, or run inline when no worker is free.
 */
package com.brilerix.ticommon.ticonnection;

public interface TiThreadAgent {
	public void process();
}
