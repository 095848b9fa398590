/*
 * Removes a stored friend request locally. The Key header's long value is the user id passed to
 * the friends database delete, and OK is then returned without any server call.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiResponseCode;

public class TiProcessDeleteRequest implements TiBroadcastProcessEvent {
    @Override
    public void process(TiBroadcast trans) {
        long userId = trans.getRequest().getHeader(TiHeaderType.Key).getLong();
        TiFriendsDb.deleteRequest(TiMessengerService.getInstance(), userId);
        trans.sendResponse(TiResponseCode.OK);
    }
}
