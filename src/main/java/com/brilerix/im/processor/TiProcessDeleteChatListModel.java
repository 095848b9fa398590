/*
 * Removes one chat-list entry from the local database without contacting the server: the entry is
 * decoded from header 10 of the broadcast request and passed to the chat-list delete, then the
 * caller is answered.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessDeleteChatListModel implements TiBroadcastProcessEvent {
    @Override
    public void process(TiBroadcast trans) {
        TiChatListModel model = TiObjectConverter.getObject(TiChatListModel.class, trans.getRequest().getHeader((byte) 10).getValue());
        TiChatListDb.delete(TiMessengerService.getInstance(), model);
        // OK is sent as soon as the delete call returns, with no check of its result.
        trans.sendResponse(TiResponseCode.OK);
    }
}
