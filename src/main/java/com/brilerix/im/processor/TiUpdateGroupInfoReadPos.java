/*
 * Records a group's read position in the local database when a broadcast asks for it; no server
 * request is made, so both transaction callbacks are empty.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;

import net.alvolia.meetyou.application.HuiyouApplication;

public class TiUpdateGroupInfoReadPos implements TiBroadcastProcessEvent, TiEventTransaction{

	@Override
	public void process(TiBroadcast trans) {
		TiRequest req = trans.getRequest();
		// Both header 1 and the Index header must be present; otherwise the broadcast is ignored
		// and no response is sent.
		if(req.getHeader((byte) 1) != null && req.getHeader(TiHeaderType.Index) != null)
		{
			TiGroupDb.updateGroupMessagePos(HuiyouApplication.getInstance(), req.getHeader((byte) 1).getLong(), req.getHeader(TiHeaderType.Index).getLong());
		}
	}

	@Override
	public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {

	}

	@Override
	public void timeOut(TiTransaction tiTransaction) {

	}
}
