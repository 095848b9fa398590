/*
 * Rebuilds the local friends table from the server's contact list. work clears the stored friends
 * and requests the list. Each Pending batch of contacts is kept by user id and followed by one
 * info request, event 113 with a header 9 for each contact, whose replies this object handles.
 * Before insertion, each contact's mobile number is copied onto the decoded user. pendingCount
 * reports true once the list request and every info request have finished with OK.
 */
package com.brilerix.im.network;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.model.TiContactObj;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.models.TiUserInfo;

public class TiInitialContactsWorker implements TiEventTransaction {
    private HashMap<Long, TiContactObj> contactsById = new HashMap<>();
    private TiCallback<Boolean> resultCallback = null;
    /**
     * Counts the list request, each info request and one guard held by work. Any failure sets it
     * to -1; after that, decrements only go further negative, so true is never reported.
     */
    private AtomicInteger pendingCount = null;
    private ArrayList<TiHeader> contactHeaders = null;

    public TiInitialContactsWorker(TiCallback<Boolean> callback) {
        this.resultCallback = callback;
        this.pendingCount = new AtomicInteger(0);
    }

    public boolean work(final TiConnection conn) {
        TiFriendsDb.deleteAllFriends(TiMessengerService.getInstance());
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.setEvent(TiMessengerEvent.GET_CONTACT_LIST);
        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(new TiEventTransaction(){
            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse rsp) {
                switch (rsp.getResponseCode()) {
                    case TiResponseCode.Pending:
                        // request the user info of every contact in this batch
                        ArrayList<TiHeader> desc = rsp.getHeaders((byte) 10);
                        contactHeaders = new ArrayList<>();
                        for (TiHeader h : desc) {
                            TiContactObj obj = TiObjectConverter.getObject(TiContactObj.class, h.getValue());
                            if (obj != null) {
                                contactsById.put(obj.userId, obj);
                                contactHeaders.add(new TiHeader((byte) 9, obj.userId));
                            }
                        }
                        TiRequest req = new TiRequest(TiRequestMethod.Service);
                        req.setEvent(113);
                        req.addHeaders(contactHeaders);
                        TiTransaction trans = conn.createTransaction(req);
                        trans.setEvent(TiInitialContactsWorker.this);
                        // Counted before sending, so the count cannot reach zero while this info
                        // request is outstanding.
                        pendingCount.incrementAndGet();
                        trans.sendRequest();
                        break;
                    case TiResponseCode.OK:
                        if (pendingCount.decrementAndGet() == 0)
                            resultCallback.process(true);
                        break;
                    default:
                        // Each failing reply or timeout reports false, so the callback can receive
                        // false more than once.
                        pendingCount.set(-1);
                        resultCallback.process(false);
                        break;
                }
            }

            @Override
            public void timeOut(TiTransaction tiTransaction) {
                pendingCount.set(-1);
                resultCallback.process(false);
            }
        });
        // One increment is for the list request and one is a guard released after sendRequest
        // returns, so an early reply cannot drop the count to zero first. Trace: 2, then 1 after
        // the guard, 3 after two Pending batches, 2 after the list OK, then 1 and 0 after two info
        // OKs, which reports true.
        pendingCount.incrementAndGet();
        pendingCount.incrementAndGet();
        trans.sendRequest();
        if (pendingCount.decrementAndGet() == 0)
            resultCallback.process(true);

        // Always true; the outcome arrives only through the callback.
        return true;
    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
        switch (tiResponse.getResponseCode()) {
            // Pending and OK info replies both carry users to store; only the final OK of an info
            // request releases its count.
            case TiResponseCode.Pending:
            case TiResponseCode.OK:
                contactHeaders = tiResponse.getHeaders((byte) 10);
                ArrayList<TiUserInfo> friends = new ArrayList<TiUserInfo>();
                for (TiHeader h : contactHeaders) {
                    TiUserInfo u = TiObjectConverter.getObject(TiUserInfo.class, h.getValue());
                    // A user with no matching contact is still stored, just without a mobile
                    // number.
                    TiContactObj obj = contactsById.get(u.userId);
                    if (obj != null) {
                        u.mobileNo = obj.mobileNo;
                    }
                    friends.add(u);
                }
                TiFriendsDb.insertFriends(TiMessengerService.getInstance(), friends);
                if (tiResponse.getResponseCode() == TiResponseCode.OK) {
                    if (pendingCount.decrementAndGet() == 0)
                        resultCallback.process(true);
                }
                break;
            default:
                pendingCount.set(-1);
                resultCallback.process(false);
                break;
        }
    }

    @Override
    public void timeOut(TiTransaction tiTransaction) {
        pendingCount.set(-1);
        resultCallback.process(false);
    }
}
