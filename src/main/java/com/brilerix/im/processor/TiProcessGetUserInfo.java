/*
 * Fetches user details from the server for the ids in the broadcast request, refreshes the local
 * friends database with each one and notifies listeners for each user. process sends event 113
 * with every header 9 of the request, or answers Error when not logged in. responseReceived treats
 * Pending and OK alike. Each header 10 that decodes to a user is saved and announced in its own
 * CONTACTS_CHANGED broadcast. All header-10 entries are then forwarded to the caller under the
 * server's code.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiUserInfo;

public class TiProcessGetUserInfo implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast trans) {
        if (TiMessenger.isLogin()) {
            TiConnection conn = TiMessenger.getConnection();
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(113);
            // getHeaders with 9 collects every header of that type, so several users can be
            // requested in one call.
            req.addHeaders(trans.getRequest().getHeaders((byte) 9));
            TiTransaction t = conn.createTransaction(req);
            t.setStateObject(trans);
            t.setEvent(this);
            t.sendRequest();
        } else {
            trans.sendResponse(TiResponseCode.Error);
        }
    }

    @Override
    public void timeOut(TiTransaction client) {

    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
        TiBroadcast trans = (TiBroadcast) tiTransaction.getStateObject();
        // The reply is built with the server's code up front, so other codes reach the caller as
        // they are, with no headers.
        TiResponse rsp = trans.buildResponse(tiResponse.getResponseCode());
        if (tiResponse.getResponseCode() == TiResponseCode.Pending || tiResponse.getResponseCode() == TiResponseCode.OK) {
            ArrayList<TiHeader> desc = tiResponse.getHeaders((byte) 10);
            for (TiHeader header : desc) {
                TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, header.getValue());
                if (userInfo != null) {
                    TiFriendsDb.updateUserInfo(TiMessengerService.getInstance(), userInfo, null, null, null);
                    // Each notice is a type-1 message that wraps the single user as header 10, so
                    // listeners learn which contact changed.
                    TiMessage msg = new TiMessage((byte) 1);
                    msg.addHeader(userInfo, (byte) 10);
                    TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CONTACTS_CHANGED, msg);
                }
            }
            // The original header list is forwarded, including entries that failed to decode.
            rsp.addHeaders(desc);
        }
        ((TiBroadcast) tiTransaction.getStateObject()).sendResponse(rsp);
    }
}
