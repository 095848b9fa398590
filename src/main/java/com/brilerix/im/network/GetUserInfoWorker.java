/*
 * Fetches one user's profile by sending a Service request with event 113 and the user id under
 * header 9, then passes the decoded TiUserInfo to a callback. One shared handler serves every
 * request, and each transaction carries its own callback as its state object, so the handler keeps
 * no per-request fields. The callback gets null when the reply lacks header 10 or the transaction
 * times out.
 */
package com.brilerix.im.network;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiUserInfo;

public class GetUserInfoWorker implements TiEventTransaction {
    /**
     * Holds no fields, so concurrent lookups share it without mixing up their callbacks.
     */
    private static GetUserInfoWorker transactionHandler = new GetUserInfoWorker();
    public static void process(long userId, TiConnection conn, TiCallback<TiUserInfo> callback)
    {
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.setEvent(113);
        req.addHeader((byte) 9, userId);
        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(transactionHandler);
        trans.setStateObject(callback);
        trans.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
        TiHeader desc = tiResponse.getHeader((byte) 10);
        TiCallback<TiUserInfo> callback = (TiCallback<TiUserInfo>)tiTransaction.getStateObject();
        if (desc != null) {
            callback.process(TiObjectConverter.<TiUserInfo>getObject(TiUserInfo.class, desc.getValue()));
        }
        else
            callback.process(null);
    }

    @Override
    public void timeOut(TiTransaction tiTransaction) {
        ((TiCallback<TiUserInfo>)tiTransaction.getStateObject()).process(null);
    }
}
