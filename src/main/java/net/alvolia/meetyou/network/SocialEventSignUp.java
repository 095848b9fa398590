/*
 * Worker that sends one sign-up request for an event and reports true or false to its callback;
 * the instance is also the transaction listener.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;

public class SocialEventSignUp implements BaseWorker, TiEventTransaction {

	private final long eventId;
	private TiCallback<Boolean> callback;

	public SocialEventSignUp(long eventId, TiCallback<Boolean> callback) {
		this.eventId = eventId;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection tiConnection) {
		// No usable connection, including the null passed when SocialConnector cannot log on,
		// answers false immediately.
		if (tiConnection == null || !tiConnection.isConnected()) {
			callback.process(false);
			return;
		}
		TiRequest req = new TiRequest(TiRequestMethod.Service);
		req.setEvent(33);
		req.addHeader((byte) 2, eventId);
		TiTransaction trans = tiConnection.createTransaction(req);
		trans.setEvent(this);
		trans.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction trans, TiResponse rsp) {
		// Any response code other than OK, as well as a timeout, is reported as false.
		switch (rsp.getResponseCode()) {
			case TiResponseCode.OK:
				callback.process(true);
				break;
			default:
				callback.process(false);
		}
	}

	@Override
	public void timeOut(TiTransaction trans) {
		callback.process(false);
	}
}
