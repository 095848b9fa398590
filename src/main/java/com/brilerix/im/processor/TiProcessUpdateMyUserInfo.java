/*
 * Relays the user's own profile update to the server and reports the result to the broadcast that
 * asked for it. process copies the broadcast body into a Service request with event 114 and stores
 * the broadcast as the transaction's state object. This lets the single shared processor find its
 * caller again in responseReceived.
 */
package com.brilerix.im.processor;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiProcessUpdateMyUserInfo implements TiBroadcastProcessEvent, TiEventTransaction {

    @Override
    public void process(TiBroadcast trans) {

        if (TiMessenger.isLogin()) {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(114);
            req.setBody(trans.getRequest().getBody());

            TiTransaction t = TiMessenger.getConnection().createTransaction(req);
            t.setStateObject(trans);
            t.setEvent(this);
            t.sendRequest();
        } else {
            // The logged-out case answers Error here, not NotAvailable.
            trans.sendResponse(TiResponseCode.Error);
        }
    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
        if (tiResponse.getResponseCode() == TiResponseCode.OK) {
            // On OK the init step is advanced and saved before the caller hears back; any other
            // code is passed through unchanged.
            LoginInfo.getInstance().setInitStep(LoginInfo.STEP_USER_INFO_UPDATED);
            LoginInfo.saveInstance();
        }

        TiTransaction transaction = tiTransaction;
        TiBroadcast broadcast = (TiBroadcast) transaction.getStateObject();
        broadcast.sendResponse(tiResponse.getResponseCode());
    }

    @Override
    public void timeOut(TiTransaction tiTransaction) {

    }
}
