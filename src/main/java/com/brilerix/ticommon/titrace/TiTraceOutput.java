/*
 * Console sink: Error and Critical go to standard error; Debug, Info and Warn go to standard
 * output.
 */
package com.brilerix.ticommon.titrace;

public class TiTraceOutput implements TiTracerInterface {

	@Override
	public void write(TiTraceLevel level,String buffer) {
		if(level.getValue() > TiTraceLevel.Warn.getValue()){
			System.err.println(buffer);
		}
		else{
			System.out.println(buffer);
		}
	}
	
}
