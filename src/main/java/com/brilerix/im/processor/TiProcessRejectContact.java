/*
 * Forwards a request to reject a contact from a local broadcast to the server, then answers that
 * broadcast when the server replies. process checks the login state, copies the Key and Index
 * headers into a new Service request, and sends it with a fresh handler instance as its callback.
 * On OK, responseReceived updates the local friend request before replying.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.network.TiMessengerEvent;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiUserInfo;

public class TiProcessRejectContact implements TiBroadcastProcessEvent, TiEventTransaction {

    /**
     * Set only on the per-transaction handlers made in process; the instance in the service's
     * processor table leaves it null.
     */
    TiBroadcast broadcast;

    @Override
    public void process(TiBroadcast trans) {
        if (!TiMessenger.isLogin()) {
            trans.sendResponse(TiResponseCode.NotAvailable);
        } else {
            // Each transaction gets its own handler holding this broadcast, so responseReceived
            // answers the broadcast that started it.
            TiProcessRejectContact handler = new TiProcessRejectContact();
            handler.broadcast = trans;
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(TiMessengerEvent.REJECT_CONTACT);
            req.addHeader(trans.getRequest().getHeader(TiHeaderType.Key));
            req.addHeader(trans.getRequest().getHeader(TiHeaderType.Index));
            TiTransaction t = TiMessenger.getConnection().createTransaction(req);
            t.setEvent(handler);
            t.sendRequest();
        }
    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
        if (tiResponse.getResponseCode() == TiResponseCode.OK) {
            TiRequest req = broadcast.getRequest();
            TiResponse rsp = broadcast.buildResponse(TiResponseCode.OK);
            // The user comes from header 10 of the original broadcast request, not from the server
            // response.
            TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, req.getHeader((byte) 10).getValue());

            // The local row is updated before the broadcast is answered, so a caller reacting to
            // OK already sees the changed database.
            TiFriendsDb.updateRequest(TiMessengerService.getInstance(), userInfo.userId, 0, 99);
            broadcast.sendResponse(rsp);
        } else {
            broadcast.sendResponse(TiResponseCode.Error);
        }
    }

    @Override
    public void timeOut(TiTransaction tiTransaction) {

    }
}
