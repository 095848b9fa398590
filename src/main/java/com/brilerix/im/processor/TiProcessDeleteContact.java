/*
 * Deletes a contact on the messenger server and, once the server confirms, resets that contact's
 * local friend rows and removes its chat-list entry. process sends a Service request with the
 * DELETE_CONTACT event and the caller's Key header, keeping the originating broadcast as
 * transaction state. When the user is not logged in it answers NotAvailable at once.
 * responseReceived recovers the broadcast, applies the local changes, announces CONTACTS_CHANGED
 * with no payload and only then replies OK. Any other server code becomes Error and leaves local
 * data untouched.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.model.TiChatListModel;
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

public class TiProcessDeleteContact implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast trans) {
        if (!TiMessenger.isLogin()) {
            trans.sendResponse(TiResponseCode.NotAvailable);
        } else {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(TiMessengerEvent.DELETE_CONTACT);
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
            // The user info is decoded from header 10 of the original broadcast request.
            TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, req.getHeader((byte) 10).getValue());
            // Both friend rows get the values 0 and 100 for this user id, where the block flow
            // writes -1 and 101.
            TiFriendsDb.updateRequest(TiMessengerService.getInstance(), userInfo.userId, 0, 100);
            TiFriendsDb.updateUserInfo(TiMessengerService.getInstance(), userInfo, 0, 100, null);


            // A bare model with only sessionId set is passed to the chat-list delete. The
            // contact's user id is used as the session id of the entry to remove.
            TiChatListModel model = new TiChatListModel();
            model.sessionId = userInfo.userId;
            TiChatListDb.delete(TiMessengerService.getInstance(), model);
            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_CHANGED, null);
            _trans.sendResponse(rsp);
        } else {
            _trans.sendResponse(TiResponseCode.Error);
        }
    }
}
