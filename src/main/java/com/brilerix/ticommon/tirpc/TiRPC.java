package com.brilerix.ticommon.tirpc;

import com.brilerix.ticommon.timessage.TiRequest;

public class TiRPC {
	/**
	 * Builds a request with the fixed byte 127 and the given method number as its event.
	 */
	public static TiRequest create(int method){
		TiRequest req = new TiRequest((byte) 127);
		req.setEvent(method);
		return req;
	}
}
