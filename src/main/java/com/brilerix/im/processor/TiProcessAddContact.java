/*
 * Forwards an add-contact request from a local broadcast to the messenger server and, on success,
 * records the new contact entry locally. process runs first. When the user is not logged in it
 * answers NotAvailable. Otherwise it builds a Service request with the ADD_CONTACT event, the
 * caller's Key header and the caller's body, and attaches the broadcast as the transaction's state
 * object. responseReceived later takes that broadcast back out to answer the original caller, so
 * the state must be set before sendRequest.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.network.TiMessengerEvent;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiUserInfo;

public class TiProcessAddContact implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast trans) {
        if (!TiMessenger.isLogin()) {
            trans.sendResponse(TiResponseCode.NotAvailable);
        } else {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(TiMessengerEvent.ADD_CONTACT);
            // Only the Key header is forwarded. Header 10, which holds the user info, stays on the
            // broadcast and is read back when the response arrives.
            req.addHeader(trans.getRequest().getHeader(TiHeaderType.Key));
            req.setBody(trans.getRequest().getBody());
            TiTransaction t = TiMessenger.getConnection().createTransaction(req);
            t.setEvent(this);
            t.setStateObject(trans);
            t.sendRequest();
        }
    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
        // The cast relies on process having stored the TiBroadcast as the transaction state.
        TiBroadcast _trans = (TiBroadcast) tiTransaction.getStateObject();
        if (tiResponse.getResponseCode() == TiResponseCode.OK) {
            TiRequest req = _trans.getRequest();
            TiResponse rsp = _trans.buildResponse(TiResponseCode.OK);
            // The server's Index header is returned to the caller and also stored. Its long value
            // goes into the friends database insert, together with the user info decoded from
            // header 10 and the original request body text.
            TiHeader indexHeader = tiResponse.getHeader(TiHeaderType.Index);
            rsp.addHeader(indexHeader);
            TiFriendsDb.insertAddContactResponse(TiMessengerService.getInstance(), TiObjectConverter.getObject(TiUserInfo.class, req.getHeader((byte) 10).getValue()), 0, 97, indexHeader.getLong(), req.getBody().getString());
            _trans.sendResponse(rsp);
        } else {
            // Any code other than OK, including Pending, reaches the caller as Error.
            _trans.sendResponse(TiResponseCode.Error);
        }
    }

    @Override
    public void timeOut(TiTransaction tiTransaction) {
    }
}
