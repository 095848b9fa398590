/*
 * Asks the messenger server to block a contact and, once it confirms, rewrites that contact's
 * local friend rows and tells listeners the contact list changed. process sends a Service request
 * carrying only the BLOCK_CONTACT event and the caller's Key header, and keeps the originating
 * broadcast as transaction state. responseReceived reads that broadcast back to answer the caller.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.network.TiMessengerEvent;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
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

public class TiProcessBlockContact implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast trans) {
        // Without a login nothing is sent to the server and the caller gets NotAvailable at once.
        if (!TiMessenger.isLogin()) {
            trans.sendResponse(TiResponseCode.NotAvailable);
        } else {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(TiMessengerEvent.BLOCK_CONTACT);
            req.addHeader(trans.getRequest().getHeader(TiHeaderType.Key));
            TiTransaction t = TiMessenger.getConnection().createTransaction(req);
            t.setEvent(this);
            t.setStateObject(trans);
            t.sendRequest();
        }
    }

    @Override
    public void timeOut(TiTransaction client) {

    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse resp) {
        TiBroadcast _trans = (TiBroadcast) tiTransaction.getStateObject();
        if (resp.getResponseCode() == TiResponseCode.OK) {
            TiRequest req = _trans.getRequest();
            TiResponse rsp = _trans.buildResponse(TiResponseCode.OK);
            // The user info comes from header 10 of the original broadcast, not from the server
            // response, so the caller must put it there.
            TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, req.getHeader((byte) 10).getValue());
            // The request row and the user-info row both receive the same pair of values, -1 and
            // 101, for this user. The change broadcast goes out only after both writes.
            TiFriendsDb.updateRequest(TiMessengerService.getInstance(), userInfo.userId, -1, 101);
            TiFriendsDb.updateUserInfo(TiMessengerService.getInstance(), userInfo, -1, 101, null);
            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_CHANGED, null);
            _trans.sendResponse(rsp);
        } else {
            // Any non-OK server code becomes Error, and local data is left as it was.
            _trans.sendResponse(TiResponseCode.Error);
        }
    }
}
