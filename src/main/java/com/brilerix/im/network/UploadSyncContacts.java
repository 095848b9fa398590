/*
 * Uploads the user's phone contacts to the server in batches. Once every batch has been answered
 * or has timed out, and at least one contact was reported synced, it sends a CONTACTS_CHANGED
 * local broadcast. sync() either starts the upload or broadcasts at once. responseReceived() and
 * timeOut() each close one batch through finish(). pendingCount and syncedCount are shared between
 * the sending loop and those callbacks.
 */
package com.brilerix.im.network;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;

public class UploadSyncContacts implements TiBroadcastEvent {
    private final ArrayList<TiUserInfo> contacts;
    /**
     * Running total of the counts read from header 9 of each response. It is only used to decide
     * whether finish() broadcasts.
     */
    private final AtomicInteger syncedCount;
    /**
     * Counts outstanding work: one for the sending loop itself plus one for each batch in flight.
     * The broadcast can fire only when this drops back to 0.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    private ArrayList<TiUserInfo> cachedContacts = new ArrayList<TiUserInfo>();

    public UploadSyncContacts(ArrayList<TiUserInfo> cntcts) {
        contacts = cntcts;
        syncedCount = new AtomicInteger(0);
    }

    public void sync() {
        // When logged out nothing is uploaded, but listeners still receive CONTACTS_CHANGED
        // straight away.
        if (HuiyouApplication.LOGON_STATUS)
            sendContactRequests();
        else
             TiBroadcast.sendLocalBroadcast(TiBroadcastType.CONTACTS_CHANGED, null);
    }

    private void sendContactRequests() {
        // This extra count keeps pendingCount above zero while batches are still being sent. A
        // fast response therefore cannot reach 0 and broadcast early. The finish() call after the
        // loop releases it.
        pendingCount.incrementAndGet();
        int count = 0;
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(116);

        for (TiUserInfo info : contacts) {

            // Numbers that are missing, zero or negative, above 19999999999, or already in
            // MobileMap are skipped and do not count toward a batch.
            if (info.getMobileNo() != null
                    && info.getMobileNo() > 0
                    && info.getMobileNo() <= 19999999999L
                    && TiUserInfoMap.MobileMap.get(info.getMobileNo()) == null
                    ) {

                Long number = info.getMobileNo();
                if (number != null && number > 0) {
                    request.addHeader((byte) 9, number.longValue());
                }
                // requests are sent in batches of at most 1000 numbers
                if (++count >= 1000) {
                    sendBatch(request);
                    request = new TiRequest(TiRequestMethod.Service);
                    request.setEvent(116);
                    count = 0;
                }

            }


        }

        // Example: 2500 eligible numbers give batches of 1000, 1000 and 500, taking pendingCount
        // from 1 to 4. The last partial batch is sent only if it holds at least one number.
        if (count > 0) {
            sendBatch(request);
        }

        finish();
    }

    private void sendBatch(TiRequest request) {
        TiBroadcast trans = TiBroadcast.create(request);
        trans.setEvent(this);
        pendingCount.incrementAndGet();
        trans.sendRequest();
    }

    private void finish() {
        int pending = pendingCount.decrementAndGet();
        if (pending == 0 && syncedCount.get() > 0) {
            TiBroadcast.sendLocalBroadcast(TiBroadcastType.CONTACTS_CHANGED, null);
        }
    }

    @Override
    public void responseReceived(TiBroadcast trans, TiResponse rsp) {
        TiHeader header = rsp.getHeader((byte) 9);
        if (null != header) {
            // A response without header 9 still closes its batch but adds nothing to the synced
            // total.
            syncedCount.addAndGet(header.getInt());
        }

        finish();
    }

    @Override
    public void timeOut(TiBroadcast trans) {
        // A timed-out batch frees its place in pendingCount like a reply, without adding to
        // syncedCount.
        finish();
    }
}
