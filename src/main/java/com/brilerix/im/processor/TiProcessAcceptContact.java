/*
 * Accepts a pending contact request: it relays the broadcast's Key and Index headers to the server
 * as an ACCEPT_CONTACT service request and, on OK, updates the local friends database with the
 * server's contact data, announces CONTACTS_CHANGED and answers the broadcast. The originating
 * broadcast is stored as the transaction's state object, so the response handler can reply to it.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.model.TiContactObj;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.network.TiMessengerEvent;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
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

public class TiProcessAcceptContact implements TiBroadcastProcessEvent,
        TiEventTransaction {

    @Override
    public void process(TiBroadcast trans) {

        // When not logged in, the broadcast gets NotAvailable and the server is not contacted.
        if (!TiMessenger.isLogin()) {
            trans.sendResponse(TiResponseCode.NotAvailable);
            return;
        }
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.setEvent(TiMessengerEvent.ACCEPT_CONTACT);
        req.addHeader(trans.getRequest().getHeader(TiHeaderType.Key));
        req.addHeader(trans.getRequest().getHeader(TiHeaderType.Index));
        TiTransaction t =
                TiMessenger.getConnection().createTransaction(
                        req);
        t.setEvent(this);
        // The broadcast travels with the transaction, so one instance can serve several accepts at
        // once.
        t.setStateObject(trans);
        t.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction transaction, TiResponse rsp) {
        TiBroadcast _trans = (TiBroadcast) transaction.getStateObject();
        if (rsp.getResponseCode() == TiResponseCode.OK) {
            // Contact data comes from the response's header 10, while user info comes from header
            // 10 of the original broadcast request.
            TiContactObj obj =
                    TiObjectConverter.getObject(TiContactObj.class, rsp
                            .getHeader((byte) 10).getValue());

            TiRequest req = _trans.getRequest();
            TiResponse response = _trans.buildResponse(TiResponseCode.OK);
            TiHeader indexHeader = rsp.getHeader(TiHeaderType.Index);
            response.addHeader(indexHeader);
            TiUserInfo userInfo =
                    TiObjectConverter.getObject(TiUserInfo.class, req
                            .getHeader((byte) 10).getValue());
            TiFriendsDb
                    .updateRequest(TiMessengerService.getInstance(),
                            userInfo.userId, 1,
                            98);
            // The mobile number from the server replaces the stored one before the user info is
            // written.
            userInfo.mobileNo = obj.mobileNo;

            TiFriendsDb.updateUserInfo(TiMessengerService.getInstance(),
                    userInfo, 2,
                    98, obj.mobileNo);

            // Sent before the broadcast reply, so listeners learn of the change even before the
            // caller is answered.
            TiBroadcast.sendRemoteBroadcast(
                    TiBroadcastType.CONTACTS_CHANGED, null);

            _trans.sendResponse(response);
        } else {
            // Any non-OK code reaches the caller as Error, not as the server's own code.
            _trans.sendResponse(TiResponseCode.Error);
        }
    }

    @Override
    public void timeOut(TiTransaction arg0) {

    }
}
