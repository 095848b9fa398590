/*
 * Worker that sends one check-in request carrying an event id and a user id, and reports the
 * outcome to a Boolean callback. The object is its own transaction listener, so responseReceived
 * or timeOut gives the answer for a sent request; a null or closed connection answers false at
 * once.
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

public class SocialEventCheckIn implements BaseWorker, TiEventTransaction {

	private final long eventId;
	private final long userId;
	private TiCallback<Boolean> callback;

	public SocialEventCheckIn(long eventId, long userId, TiCallback<Boolean> callback) {
		this.eventId = eventId;
		this.userId = userId;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection tiConnection) {
		// A null connection is how SocialConnector fails queued workers, so this maps to false
		// without sending.
		if (tiConnection == null || !tiConnection.isConnected()) {
			callback.process(false);
			return;
		}
		TiRequest req = new TiRequest(TiRequestMethod.Service);
		req.setEvent(34);
		req.addHeader((byte) 2, eventId);
		req.addHeader((byte) 9, userId);
		TiTransaction trans = tiConnection.createTransaction(req);
		trans.setEvent(this);
		trans.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction trans, TiResponse rsp) {
		// Only OK counts as success; any other response code reports false.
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
