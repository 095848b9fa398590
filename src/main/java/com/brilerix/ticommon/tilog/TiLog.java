/*
 * Sends a log object as a request on the router's LOG service and writes it to the local error
 * tracer when delivery fails. sendLog creates a request for the event, stamps it with a Time
 * header and serializes the object into the body. It then sends the request through a transaction
 * that carries the shared static listener. The listener reacts to a timeout or a non-OK response
 * by dumping the request's wire bytes as hex.
 */
package com.brilerix.ticommon.tilog;

import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tirouter.TiRouteService;
import com.brilerix.ticommon.tirouter.TiRouter;
import com.brilerix.ticommon.tirpc.TiRPC;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiLog {
	private static final TiTracer logger = TiTracer.create(TiLog.class);
	public static void sendLog(int event, Object logObj)
	{
		TiRequest req = TiRPC.create(event);
		// Time goes through the long overload, so it is stored as 8 big-endian bytes of epoch
		// milliseconds.
		req.addHeader(TiHeaderType.Time, System.currentTimeMillis());
		req.setBody(TiObjectConverter.getBytes(logObj));
		TiTransaction trans = TiRouter.get(TiRouteService.LOG).createTransaction(req);
		trans.setEvent(eventListener);
		trans.sendRequest();
		
	}
	
	private static void logRequest(TiRequest req)
	{
		logger.Error(TiHelperHex.getHexString(req.toBytes()));
	}
	
	// Writes the request to the local log when the remote log could not be delivered
	private static final TiEventTransaction eventListener = new TiEventTransaction() {
		
		@Override
		public void timeOut(TiTransaction trans) {
			TiRequest req = trans.getRequest();
			logRequest(req);
		}
		
		@Override
		public void responseReceived(TiTransaction trans, TiResponse rsp) {
			if (rsp.getResponseCode() != TiResponseCode.OK)
			{
				TiRequest req = trans.getRequest();
				logRequest(req);
			}
		}
	};
}
