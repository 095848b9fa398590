/*
 * Worker that sends one evaluation for an event covering a list of users and reports success to a
 * Boolean callback. As its own transaction listener it answers true only for an OK response; any
 * other code, a timeout, or a null or closed connection gives false.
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

import java.util.ArrayList;

public class SocialEventEvaluation implements BaseWorker, TiEventTransaction {

	private final long eventId;
	private final ArrayList<Long> userIds;
	private final int evaluationValue;
	private TiCallback<Boolean> callback;

	public SocialEventEvaluation(long eventId, ArrayList<Long> userIdArray, int evaluationValue, TiCallback<Boolean> callback) {
		this.eventId = eventId;
		// The list is held as given, not copied, so changes the caller makes before work runs are
		// what gets sent.
		this.userIds = userIdArray;
		this.evaluationValue = evaluationValue;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection tiConnection) {
		if (tiConnection == null || !tiConnection.isConnected()) {
			callback.process(false);
			return;
		}
		TiRequest req = new TiRequest(TiRequestMethod.Service);
		req.setEvent(36);
		req.addHeader((byte) 2, eventId);
		// Each user id becomes its own header under the same byte key, so two ids give two
		// headers; an empty list sends none.
		for (long l : userIds) {
			req.addHeader((byte) 9, l);
		}
		req.addHeader((byte) 7, evaluationValue);
		TiTransaction trans = tiConnection.createTransaction(req);
		trans.setEvent(this);
		trans.sendRequest();
	}

	@Override
	public void responseReceived(TiTransaction trans, TiResponse rsp) {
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
