/*
 * Clears the locally stored groups, asks the server for the user's group list over the given
 * connection, and starts a member fetch for each valid group in a Pending response. The callback
 * gets true when all outstanding work has finished, or false on any other response code or a
 * timeout. pendingCount holds the outstanding units of work: work() reserves two, each member
 * fetch adds one, and every completion releases one. Whichever release brings the count to zero
 * fires the success callback.
 */
package com.brilerix.im.network;

import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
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
import java.util.concurrent.atomic.AtomicInteger;

public class TiInitialGroupWorker {
    /**
     * Counts outstanding units of work, and reaching zero fires callback(true). Setting it to -1
     * marks failure, so later decrements go to -2, -3, … and never hit zero, which suppresses a
     * late success.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private TiCallback<Boolean> callback;
    public TiInitialGroupWorker(TiCallback<Boolean> _callback) {
        callback = _callback;
    }
    /**
     * Always returns true. The real outcome arrives through the callback, possibly on whatever
     * thread delivers the transaction and member-fetch events.
     */
    public boolean work(final TiConnection conn) {
        // remove all local group data
        TiGroupDb.deleteAllGroups(TiMessengerService.getInstance());

        // request group data from server
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader((byte) 2, LoginInfo.getInstance().userId);
        req.setEvent(2);
        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction tiTransaction, TiResponse rsp) {
                // An OK reply releases the unit reserved for the server's final answer, while a
                // Pending reply carries group entries to fetch members for.
                switch (rsp.getResponseCode()) {
                    case TiResponseCode.OK:
                        if (pendingCount.decrementAndGet() == 0) {
                            callback.process(true);
                        }
                        break;
                    case TiResponseCode.Pending: {
                        ArrayList<TiHeader> headers = rsp.getHeaders((byte) 10);
                        for (TiHeader h : headers) {
                            TiGroupInfo groupInfo = TiObjectConverter.getObject(TiGroupInfo.class, h.getValue());
                            // Entries that fail conversion or have a non-positive id are skipped
                            // and do not touch the counter.
                            if (groupInfo != null && groupInfo.id > 0) {
                                // The increment comes before the fetch starts, so the counter
                                // cannot reach zero before this fetch's callback has run.
                                pendingCount.incrementAndGet();
                                GroupWorker.getGroupMembers(conn, groupInfo.id, true, new TiCallback<ArrayList<TiGroupMember>>() {
                                    @Override
                                    public void process(ArrayList<TiGroupMember> tiGroupMembers) {
                                        // The member list is not inspected here. Any invocation of
                                        // this callback counts as that group being done.
                                        if (pendingCount.decrementAndGet() == 0) {
                                            callback.process(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    break;
                    default:
                        // Once set to -1, any member callbacks still pending can only push the
                        // count further negative.
                        pendingCount.set(-1);
                        callback.process(false);
                        break;
                }
            }

            @Override
            public void timeOut(TiTransaction tiTransaction) {
                pendingCount.set(-1);
                callback.process(false);
            }
        });
        // Two units are reserved: one released right after sendRequest, one by the OK reply.
        // Example with two groups: 0→2 before send, then →1 after send, then Pending adds →3, two
        // member callbacks give →1, and OK gives →0, which fires true. Success is therefore
        // reported only after the send has returned, the OK has arrived and every fetch has
        // finished, in whatever order these happen.
        pendingCount.incrementAndGet();
        pendingCount.incrementAndGet();
        trans.sendRequest();
        if (pendingCount.decrementAndGet() == 0) {
            callback.process(true);
        }
        return true;
    }
}
