/*
 * Message body: a header fixed to type byte -1 (0xFF), which the parser routes to setBody.
 */
package com.brilerix.ticommon.timessage;

public class TiBody extends TiHeader {

	public TiBody() {
		super((byte) -1);
	}
	
	public TiBody(String value)
	{
		super((byte) -1, value);
	}
	
	public TiBody(byte[] value)
	{
		super((byte) -1, value);
	}

}
