/*
 * Sends a single mobile-number lookup to the server and saves the user it returns into the local
 * friends database. process copies all headers of the broadcast request into a Service request and
 * keeps the broadcast as transaction state. Without a login it answers NotAvailable. Unlike the
 * contacts detection, one response ends the exchange. OK forwards the server's header 10 to the
 * caller, and any other code is passed through with no headers.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;

public class TiProcessDetectMobile implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast trans) {
        AtomicInteger count = new AtomicInteger(0);
        trans.setStateObject(count);
        if (TiMessenger.isLogin()) {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.addHeaders(trans.getRequest().getHeaders());
            TiTransaction t = TiMessenger.getConnection().createTransaction(req);
            t.setStateObject(trans);
            t.setEvent(this);
            t.sendRequest();
        } else {
            trans.sendResponse(TiResponseCode.NotAvailable);
        }
    }


    @Override
    public void timeOut(TiTransaction client) {

    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse rsp) {
        TiBroadcast broadcast = (TiBroadcast) tiTransaction.getStateObject();
        AtomicInteger count = (AtomicInteger) broadcast.getStateObject();
        switch (rsp.getResponseCode()) {
            case TiResponseCode.OK:
                // The header is forwarded to the caller as received even when it does not decode
                // to a user. In that case nothing is saved.
                TiHeader header = rsp.getHeader((byte) 10);
                TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, header.getValue());
                if (userInfo != null) {
                    // The user is stored with its mobile number, the same call the contacts
                    // detection makes for each user in a batch.
                    TiFriendsDb.updateUserInfo(HuiyouApplication.getInstance(), userInfo, null, null, userInfo.mobileNo);
                    count.incrementAndGet();
                }
                TiResponse response = broadcast.buildResponse(rsp.getResponseCode());
                response.addHeader(header);
                broadcast.sendResponse(response);
                break;
            default:
                // Whatever code the server sent reaches the caller unchanged, with no headers
                // attached.
                response = broadcast.buildResponse(rsp.getResponseCode());
                broadcast.sendResponse(response);
                break;
        }
    }
}
