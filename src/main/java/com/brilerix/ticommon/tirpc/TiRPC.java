/*
 * Builds an RPC-method request whose event field carries the caller's method number, ready to
 * send.
 */
package com.brilerix.ticommon.tirpc;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;

public class TiRPC {
	public static TiRequest create(int method){
		TiRequest req = new TiRequest(TiRequestMethod.RPC);
		req.setEvent(method);
		return req;
	}
}
