/*
 * Receives broadcasts on a single filter name and parses the DATA bytes. Each request becomes a
 * new TiBroadcast passed to transactionCreated. Each response carrying a CSEQ is matched to the
 * pending transaction with that number and delivered through receiveResponse.
 */
package com.brilerix.im.service.tibroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

public class TiBroadcastReceiver extends BroadcastReceiver {
	private final String filterName;
	private final static String TAG = TiBroadcastReceiver.class.getSimpleName();
	public TiBroadcastReceiver(String local){
		filterName = local;
		Log.d("Receiver", "TiBroadcastReceiver :" + local);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Holds -1 when the intent has no CSEQ extra, as with event broadcasts.
		int cseq = extras.getInt(TiBroadcast.CSEQ, -1);
		byte[] bytes = extras.getByteArray(TiBroadcast.DATA);
		// Intents without DATA are ignored.
		if (bytes != null) {
			TiMessage msg = TiMessageParser.parse(bytes);
			if (msg.isRequest()) {
				Log.d(TAG, "Receive Broadcast Request " + filterName + " CSEQ: " + cseq + " Request:\r\n" + msg);

				TiBroadcast trans = new TiBroadcast((TiRequest) msg);
				TiBroadcast.transactionCreated(trans);
			} else {
				// A response without a sequence number can match nothing, so it is only logged.
				if (cseq == -1){
					Log.d(TAG, "OOB Broadcast Response " + filterName + " CSEQ: " + cseq + " Response:\r\n" + msg);
				}else{
					Log.d(TAG, "Receive Broadcast Response " + filterName + " CSEQ: " + cseq + " Response:\r\n" + msg);
					// Null when the transaction already finished or was removed, so late responses
					// are dropped.
					TiBroadcast trans = TiBroadcast.get(cseq);
					if (trans != null)
						trans.receiveResponse((TiResponse) msg);
				}
			}
		}
	}
}
