/*
 * Sends a contact-detection query to the server, merges every user it reports into the local
 * friends database and counts them. The server may answer with several Pending responses before a
 * final one. The counter lives on the broadcast as its state object, so it survives between those
 * calls. process creates the counter before the login check, so it exists on the NotAvailable path
 * too.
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

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;

public class TiProcessDetectContacts implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast trans) {
        AtomicInteger count = new AtomicInteger(0);
        trans.setStateObject(count);
        if (TiMessenger.isLogin()) {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            // All headers of the broadcast request are copied as they are and no event is set
            // here, so the outgoing request carries only what the caller supplied.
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
            // A Pending response is a partial batch. Each header 10 that decodes to a user is
            // saved together with the user's mobile number and counted, and nothing is sent to the
            // caller yet.
            case TiResponseCode.Pending:
                ArrayList<TiHeader> list = rsp.getHeaders((byte) 10);
                for (TiHeader header : list) {
                    TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, header.getValue());
                    if (userInfo != null) {
                        TiFriendsDb.updateUserInfo(HuiyouApplication.getInstance(), userInfo, null, null, userInfo.mobileNo);
                        count.incrementAndGet();
                    }
                }

                break;
            // Any non-Pending code ends the exchange: the caller receives that code with header 9
            // holding the running total. For example, Pending batches with 3 and 2 valid users
            // followed by OK give OK with 5.
            default:
                TiResponse response = broadcast.buildResponse(rsp.getResponseCode());
                response.addHeader((byte) 9, count.get());
                broadcast.sendResponse(response);
                break;
        }
    }
}
