/*
 * Stores a chat-list model sent by a local broadcast: process deserializes header 10 of the
 * request into a TiChatListModel and writes it through TiChatListDb.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class TiProcessUpdateChatListModel implements TiBroadcastProcessEvent {

    @Override
    public void process(TiBroadcast trans) {
        TiChatListModel model = TiObjectConverter.getObject(TiChatListModel.class,
                trans.getRequest().getHeader((byte) 10).getValue());
        // No response is sent back to the broadcast.
        TiChatListDb.update(TiMessengerService.getInstance(), model);
    }
}
