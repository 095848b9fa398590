/*
 * Sink contract: receives the level and the fully formatted trace text.
 */
package com.brilerix.ticommon.titrace;

public interface TiTracerInterface {
	void write(TiTraceLevel level,String buffer);
}
