/*
 * Relays a guild-members query to the server and passes the results back without storing them.
 * process forwards only header 9 of the broadcast request under event 128 and keeps the broadcast
 * as transaction state. Each Pending response is answered with a Pending reply carrying the
 * server's header-10 entries, so the caller may receive several replies. Any other code is passed
 * through as a bare response.
 */
package com.brilerix.im.processor;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessGetGuildMembers implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast trans) {
        if (!TiMessenger.isLogin()) {
            trans.sendResponse(TiResponseCode.NotAvailable);
        } else {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(128);
            // Only header 9 is copied, so any other headers on the broadcast request are not sent.
            req.addHeader(trans.getRequest().getHeader((byte) 9));
            TiTransaction t = TiMessenger.getConnection().createTransaction(req);
            t.setEvent(this);
            t.setStateObject(trans);
            t.sendRequest();
        }
    }

    @Override
    public void timeOut(TiTransaction tiTransaction) {

    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
        TiBroadcast _trans = (TiBroadcast) tiTransaction.getStateObject();
        if (tiResponse.getResponseCode() == TiResponseCode.Pending) {
            TiResponse rsp = _trans.buildResponse(TiResponseCode.Pending);
            rsp.addHeaders(tiResponse.getHeaders((byte) 10));
            _trans.sendResponse(rsp);
        } else {
            _trans.sendResponse(tiResponse.getResponseCode());
        }
    }
}
