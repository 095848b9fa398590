/*
 * Forwards an incoming broadcast request to the server connection when logged in. It copies the
 * method, headers and body, and keeps the broadcast as the state object. The server's answer
 * becomes the broadcast's response. Without a login, Error is replied at once.
 */
package com.brilerix.im.service.tibroadcast;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessCommonTransaction implements TiBroadcastProcessEvent, TiEventTransaction {
	@Override
	public void process(TiBroadcast trans) {
		if (TiMessenger.isLogin()) {
			TiConnection conn = TiMessenger.getConnection();
			TiRequest req = new TiRequest(trans.getRequest().getMethod());
			req.addHeaders(trans.getRequest().getHeaders());
			req.setBody(trans.getRequest().getBody());
			TiTransaction t = conn.createTransaction(req);
			t.setEvent(this);
			t.setStateObject(trans);
			t.sendRequest();
		} else {
			trans.sendResponse(TiResponseCode.Error);
		}
	}

	@Override
	public void responseReceived(TiTransaction trans, TiResponse rsp) {
		TiBroadcast broadcast = (TiBroadcast) trans.getStateObject();
		// buildResponse takes the original broadcast's sequence number, so the reply matches the
		// requester's pending transaction.
		broadcast.buildResponse(rsp.getResponseCode());
		for (TiHeader h : rsp.getHeaders()) {
			// header types 1 to 3 are not copied into the broadcast response
			switch (h.getType()) {
			case TiHeaderType.From:
			case TiHeaderType.To:
			case TiHeaderType.CallId:
				break;
			default:
				broadcast.getResponse().addHeader(h);
				break;
			}
		}
		broadcast.getResponse().setBody(rsp.getBody());
		// Sends the response just built, headers and body included, rather than a fresh OK.
		broadcast.sendResponse();
	}

	@Override
	public void timeOut(TiTransaction trans) {
	}
 
}
