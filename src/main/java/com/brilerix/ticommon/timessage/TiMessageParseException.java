/*
 * Thrown by TiMessageParser.read when a header's declared length exceeds what its message has
 * left.
 */
package com.brilerix.ticommon.timessage;

public class TiMessageParseException extends Exception {
	private static final long serialVersionUID = -5750799813406959471L;

	public TiMessageParseException() {
		super("TiMessageParseException");
	}

}
