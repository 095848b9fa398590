/*
 * Recalls a sent message, either one-to-one or group, by asking the server and, once it agrees,
 * replacing the stored message with a recall notice. The original message travels serialized in
 * header 10 of the broadcast request and is parsed in both process and responseReceived. The
 * request's Type header picks the path: process tests for 1, and responseReceived tests for 0. The
 * broadcast is kept as transaction state between the two calls.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;

import net.alvolia.meetyou.application.HuiyouApplication;

public class TiProcessRecallChatMessages implements TiBroadcastProcessEvent, TiEventTransaction {
    @Override
    public void process(TiBroadcast trans) {
        if (!TiMessenger.isLogin()) {
            trans.sendResponse(TiResponseCode.NotAvailable);
        } else {
            // A request is built only when header 10 is present, since the target and key come
            // from the embedded message.
            if (trans.getRequest().getHeader((byte) 10) != null) {
                TiMessage msg = TiMessageParser.parse(trans.getRequest().getHeader((byte) 10).getValue());
                // Type 1 selects GroupService and any other value selects Service.
                TiRequest req = new TiRequest(trans.getRequest().getHeader(TiHeaderType.Type).getInt() == 1 ? TiRequestMethod.GroupService : TiRequestMethod.Service);
                // The server request names the message by its recipient (To) and its Key, both
                // read from the parsed original, while Time is copied from the broadcast request
                // itself.
                req.addHeader(TiHeaderType.To, msg.getHeader(TiHeaderType.To).getLong());
                req.addHeader(TiHeaderType.Time, trans.getRequest().getHeader(TiHeaderType.Time).getLong());
                req.addHeader(TiHeaderType.Key, msg.getHeader(TiHeaderType.Key).getValue());
                // The event is added as a plain header here rather than through setEvent.
                req.addHeader(TiHeaderType.Event, 241);
                TiTransaction t = TiMessenger.getConnection().createTransaction(req);
                t.setEvent(this);
                t.setStateObject(trans);
                t.sendRequest();
            }
        }
    }

    @Override
    public void timeOut(TiTransaction tiTransaction) {

    }

    @Override
    public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
        TiBroadcast _trans = (TiBroadcast) tiTransaction.getStateObject();
        if (tiResponse.getResponseCode() == TiResponseCode.OK) {
            // The caller gets OK before the local database is changed.
            _trans.sendResponse(TiResponseCode.OK);
            TiMessage msg = TiMessageParser.parse(_trans.getRequest().getHeader((byte) 10).getValue());
            TiMessage newMsg = new TiMessage((byte) 3);
            // The notice body means "You recalled a message". It is stored as a type-3 message in
            // place of the original.
            newMsg.setBody("你撤回了一条消息");
            // Type 0 updates the one-to-one store. Every other value goes to the group store,
            // whose update takes an extra null argument. Both updates use the broadcast's Time
            // value and mark the result SENDOK.
            if (_trans.getRequest().getHeader(TiHeaderType.Type).getInt() == 0) {
                //如果recall的是单聊消息
                TiChatMessageDb.updateRecallMessage(HuiyouApplication.getInstance(), msg.getHeader(TiHeaderType.To).getLong(), TiChatMessageType.RECALL, msg.getHeader(TiHeaderType.Key).getValue(), newMsg, _trans.getRequest().getHeader(TiHeaderType.Time).getLong(), TiChatMessage.SENDOK);
            } else {
                //如果recall的是群组消息
                TiGroupMessageDb.updateRecallMessage(HuiyouApplication.getInstance(), msg.getHeader(TiHeaderType.To).getLong(), TiChatMessageType.RECALL, msg.getHeader(TiHeaderType.Key).getValue(), newMsg, null, _trans.getRequest().getHeader(TiHeaderType.Time).getLong(), TiChatMessage.SENDOK);
            }
        } else {
            // On failure the caller gets Error, plus the server's body when one was sent.
            TiResponse response = _trans.buildResponse(TiResponseCode.Error);
            if (tiResponse.getBody() != null) {
                response.setBody(tiResponse.getBody());
            }
            _trans.sendResponse(response);
        }
    }
}
