/*
 * Clears the local message history of one chat and blanks its last-message preview. The chat-list
 * model decoded from header 10 decides which store to empty. Group messages are cleared when
 * isGroup is true, otherwise one-to-one messages. Both are keyed by the model's sessionId.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.application.HuiyouApplication;

public class TiProcessDeleteChatMessages implements TiBroadcastProcessEvent {

    @Override
    public void process(TiBroadcast trans) {
        TiChatListModel model = TiObjectConverter.getObject(TiChatListModel.class, trans.getRequest().getHeader((byte) 10).getValue());
        if (model.isGroup()) {
            TiGroupMessageDb.deleteAll(HuiyouApplication.getInstance(), model.sessionId);
            // The model's message is replaced with an empty request of the matching method, group
            // or plain. The updated chat-list row keeps the right kind but shows no text.
            model.message = new TiRequest(TiRequestMethod.GroupMessage);
        } else {
            TiChatMessageDb.deleteAll(HuiyouApplication.getInstance(), model.sessionId);
            model.message = new TiRequest(TiRequestMethod.Message);
        }
        model.message.setBody("");
        // The row is rewritten after the delete so it carries the empty body. OK follows without
        // checking either result.
        TiChatListDb.update(HuiyouApplication.getInstance(), model);
        trans.sendResponse(TiResponseCode.OK);
    }
}
