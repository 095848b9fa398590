/*
 * Worker that asks the server to delete one content item and, on an OK reply, removes it from the
 * local database before reporting its id. A missing or closed connection, a non-OK response code
 * or a timeout all report null to the callback.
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

import net.alvolia.meetyou.db.SocialDbProcesser;

public class SocialContentDelete implements BaseWorker {
	private final int type;
	private long contentId;
	private final TiCallback<Long> callback;
	/**
	 * Stored by work so sendDelete can read it.
	 */
	private TiConnection connection;

	public SocialContentDelete(int type, long contentId, TiCallback<Long> callback) {
		this.type = type;
		this.contentId = contentId;
		this.callback = callback;
	}

	@Override
	public void work(TiConnection tiConnection) {
		connection = tiConnection;
		sendDelete();
	}

	private void sendDelete() {
		if (connection == null || !connection.isConnected()) {
			callback.process(null);
			return;
		}

		TiRequest req = new TiRequest(TiRequestMethod.Service);
		req.setEvent(2);
		req.addHeader((byte) 9, contentId);
		TiTransaction trans = connection.createTransaction(req);
		trans.setEvent(new TiEventTransaction() {
			@Override
			public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
				switch (tiResponse.getResponseCode()) {
					case TiResponseCode.OK:
						// The local row is deleted only after the server confirms, so a failed
						// request leaves local data untouched.
						SocialDbProcesser.deleteSingleContent(type, contentId);
						callback.process(contentId);
						break;
					default:
						callback.process(null);
				}
			}

			@Override
			public void timeOut(TiTransaction tiTransaction) {
				callback.process(null);
			}
		});
		trans.sendRequest();
	}
}
