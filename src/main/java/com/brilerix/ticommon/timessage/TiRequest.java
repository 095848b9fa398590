/*
 * A message whose id byte serves as the request method, read back by getMethod.
 */
package com.brilerix.ticommon.timessage;

public class TiRequest extends TiMessage 
{
	public TiRequest(byte command) {
		super(command);
	}
	
	public byte getMethod()
	{
		return this.getId();
	}

	
}
