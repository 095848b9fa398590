/*
 * Handles a locally broadcast request to send a group chat message. It records the message in the
 * group message database as sending and answers the broadcast with OK at once. It then forwards
 * the message over the server connection and later marks the stored row sent or failed. process()
 * chooses the route by message type. Voice, image, video and file messages whose description has
 * no URL are uploaded first and sent from the upload callback. Guild notices have their Type
 * header rewritten, and every other type goes through sendMessage(). Each server transaction
 * carries this object as its event, so responseReceived() and timeOut() finish the database row.
 * They find that row by the group id and message key read back from the request headers.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.nio.ByteBuffer;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.network.UploadConnector;
import net.alvolia.meetyou.utils.Consts;

public class TiBroadcastProcessGroupMessage implements TiBroadcastProcessEvent, TiEventTransaction {
    /**
     * The class keeps no per-message fields, so one shared instance serves every broadcast.
     * Per-message data lives in locals and in the final variables the upload callbacks capture.
     */
    private static TiBroadcastProcessEvent instance = new TiBroadcastProcessGroupMessage();

    public static TiBroadcastProcessEvent getInstance() {
        return instance;
    }

    @Override
    public void process(TiBroadcast trans) {
        final TiRequest req = trans.getRequest();

        // The To and Key headers are read without a null check, so every request must carry them.
        // Type is optional and defaults to 0.
        final long groupId = req.getHeader(TiHeaderType.To).getLong();

        int type = 0;
        TiHeader typeHeader = req.getHeader(TiHeaderType.Type);
        if (typeHeader != null) {
            type = typeHeader.getInt();
        }

        // The send time is captured once. It becomes the stored row's time and the transaction
        // state object, and it identifies the row if an upload fails.
        final long date = System.currentTimeMillis();
        final byte[] key = req.getHeader(TiHeaderType.Key).getValue();

        // The group's last message position is stored with the new row.
        long messagePos = TiGroupMessageDb.getLastMessagePos(HuiyouApplication.getInstance(), groupId);
        // Header 12 carries the group's last server database id. sendMessage() forwards it with
        // all other headers, but the upload callbacks do not copy it.
        req.addHeader((byte) 12, TiGroupMessageDb.getLastServerDBId(HuiyouApplication.getInstance(), Long.valueOf(groupId)));

        // The row is inserted before any network work, so every later outcome can update it by
        // group id and key.
        TiGroupMessageDb.insertSend(
                TiMessengerService.getInstance(),
                groupId,
                LoginInfo.getInstance().userId,
                type,
                key,
                Long.valueOf(messagePos),
                req,
                date);

        // OK here means only that the message was accepted and stored; delivery is reported later
        // through the row's status.
        trans.sendResponse(TiResponseCode.OK);

        final TiConnection conn = TiMessenger.getConnection();
        // With no connection or no login, the row is marked SENDFAILED immediately and nothing is
        // sent.
        if (conn != null && TiMessenger.isLogin()) {
            switch (type) {
                case TiChatMessageType.VOICE:
                    {
                        // The Description header holds a serialised TiFileDescription and must be
                        // present for media types. A null fileUrl means the file exists only
                        // locally.
                        final TiFileDescription desc = TiObjectConverter.getObject(TiFileDescription.class, req.getHeader(TiHeaderType.Description).getValue());
                        // A description that already has a URL needs no upload, so the request is
                        // forwarded through sendMessage() with all its headers.
                        if (desc.fileUrl == null) {
                            // Voice files are uploaded from the user's local voice folder. The
                            // callback receives the uploaded URL, or null on failure.
                            UploadConnector.Instance.uploadVoice(desc.fileName, Consts.getUserLocalVoicePath(), new TiCallback() {
                                @Override
                                public void process(Object object) {
                                    onFileUploaded((String) object);
                                }

                                // A URL and a still-active login lead to a fresh GroupMessage
                                // request. A null URL or a lost login marks the row SENDFAILED.
                                public void onFileUploaded(String url) {
                                    if (url != null && TiMessenger.isLogin()) {
                                        TiRequest msg = new TiRequest(TiRequestMethod.GroupMessage);
                                        // Only the To, Key and Type headers are copied. The old
                                        // Description is replaced by one carrying the uploaded
                                        // URL, and every other header is left out.
                                        for (TiHeader h : req.getHeaders()) {
                                            switch (h.getType()) {
                                                case TiHeaderType.To:
                                                case TiHeaderType.Key:
                                                case TiHeaderType.Type:
                                                    msg.addHeader(h);
                                                    break;
                                            }
                                        }

                                        desc.fileUrl = url;
                                        msg.addHeader(desc, TiHeaderType.Description);
                                        msg.setBody(req.getBody());
                                        TiTransaction t = conn.createTransaction(msg);
                                        // The date state object and this as the event let
                                        // responseReceived() and timeOut() finalise the row, using
                                        // the To and Key headers copied above.
                                        t.setStateObject(date);
                                        t.setEvent(TiBroadcastProcessGroupMessage.this);
                                        t.sendRequest();
                                    } else
                                        TiGroupMessageDb.update(TiMessengerService.getInstance(), groupId, key, null, null, date, TiChatMessage.SENDFAILED);
                                }
                            });
                        } else
                            sendMessage(req, date, conn);
                    }
                    break;
                case TiChatMessageType.IMAGE:
                    {
                        // Images are uploaded with uploadChatImage(), which is given only the file
                        // name. The callback then rebuilds the request exactly as in the voice
                        // case.
                        final TiFileDescription desc = TiObjectConverter.getObject(TiFileDescription.class, req.getHeader(TiHeaderType.Description).getValue());
                        if (desc.fileUrl == null) {
                            UploadConnector.Instance.uploadChatImage(desc.fileName, new TiCallback() {
                                @Override
                                public void process(Object object) {
                                    onFileUploaded((String) object);
                                }

                                public void onFileUploaded(String url) {
                                    if (url != null && TiMessenger.isLogin()) {
                                        TiRequest msg = new TiRequest(TiRequestMethod.GroupMessage);
                                        for (TiHeader h : req.getHeaders()) {
                                            switch (h.getType()) {
                                                case TiHeaderType.To:
                                                case TiHeaderType.Key:
                                                case TiHeaderType.Type:
                                                    msg.addHeader(h);
                                                    break;
                                            }
                                        }

                                        desc.fileUrl = url;
                                        msg.addHeader(desc, TiHeaderType.Description);
                                        msg.setBody(req.getBody());
                                        TiTransaction t = conn.createTransaction(msg);
                                        t.setStateObject(date);
                                        t.setEvent(TiBroadcastProcessGroupMessage.this);
                                        t.sendRequest();
                                    } else
                                        TiGroupMessageDb.update(TiMessengerService.getInstance(), groupId, key, null, null, date, TiChatMessage.SENDFAILED);
                                }
                            });
                        } else
                            sendMessage(req, date, conn);
                    }
                    break;
                // VIDEO and VIDEOCLIP share one path, uploaded through uploadVideoFile().
                case TiChatMessageType.VIDEO:
                case TiChatMessageType.VIDEOCLIP:
                    {
                        final TiFileDescription desc = TiObjectConverter.getObject(TiFileDescription.class, req.getHeader(TiHeaderType.Description).getValue());
                        if (desc.fileUrl == null) {
                            // When the upload fails or the user logs out before it finishes, the
                            // row is marked SENDFAILED, as for voice and image.
                            UploadConnector.Instance.uploadVideoFile(desc.fileName, new TiCallback() {
                                @Override
                                public void process(Object object) {
                                    onFileUploaded((String) object);
                                }

                                public void onFileUploaded(String url) {
                                    if (url != null && TiMessenger.isLogin()) {
                                        TiRequest msg = new TiRequest(TiRequestMethod.GroupMessage);
                                        for (TiHeader h : req.getHeaders()) {
                                            switch (h.getType()) {
                                                case TiHeaderType.To:
                                                case TiHeaderType.Key:
                                                case TiHeaderType.Type:
                                                    msg.addHeader(h);
                                                    break;
                                            }
                                        }

                                        desc.fileUrl = url;
                                        msg.addHeader(desc, TiHeaderType.Description);
                                        msg.setBody(req.getBody());
                                        TiTransaction t = conn.createTransaction(msg);
                                        t.setStateObject(date);
                                        t.setEvent(TiBroadcastProcessGroupMessage.this);
                                        t.sendRequest();
                                    } else
                                        TiGroupMessageDb.update(TiMessengerService.getInstance(), groupId, key, null, null, date, TiChatMessage.SENDFAILED);
                                }
                            });
                        } else
                            sendMessage(req, date, conn);
                    }
                    break;
                case TiChatMessageType.FILE:
                    {
                        // Generic files go through uploadFile(), with the same rebuild and failure
                        // handling as the other media types.
                        final TiFileDescription desc = TiObjectConverter.getObject(TiFileDescription.class, req.getHeader(TiHeaderType.Description).getValue());
                        if (desc.fileUrl == null) {
                            UploadConnector.Instance.uploadFile(desc.fileName, new TiCallback() {
                                @Override
                                public void process(Object object) {
                                    onFileUploaded((String) object);
                                }

                                public void onFileUploaded(String url) {
                                    if (url != null && TiMessenger.isLogin()) {
                                        TiRequest msg = new TiRequest(TiRequestMethod.GroupMessage);
                                        for (TiHeader h : req.getHeaders()) {
                                            switch (h.getType()) {
                                                case TiHeaderType.To:
                                                case TiHeaderType.Key:
                                                case TiHeaderType.Type:
                                                    msg.addHeader(h);
                                                    break;
                                            }
                                        }

                                        desc.fileUrl = url;
                                        msg.addHeader(desc, TiHeaderType.Description);
                                        msg.setBody(req.getBody());
                                        TiTransaction t = conn.createTransaction(msg);
                                        t.setStateObject(date);
                                        t.setEvent(TiBroadcastProcessGroupMessage.this);
                                        t.sendRequest();
                                    } else
                                        TiGroupMessageDb.update(TiMessengerService.getInstance(), groupId, key, null, null, date, TiChatMessage.SENDFAILED);
                                }
                            });
                        } else
                            sendMessage(req, date, conn);
                    }
                    break;
                case TiChatMessageType.GUILDNOTICE:
                    {
                        // A guild notice keeps the original method, body and every header except
                        // Type.
                        TiRequest msg = new TiRequest(req.getMethod());
                        for (TiHeader h : req.getHeaders()) {
                            // Type is rewritten to FILE only when a Description header is present;
                            // without one, the forwarded message carries no Type header.
                            if (h.getType() == TiHeaderType.Type) {
                                if (req.getHeader(TiHeaderType.Description) != null) {
                                    msg.addHeader(TiHeaderType.Type, TiChatMessageType.FILE);
                                }
                            } else {
                                msg.addHeader(h);
                            }
                        }
                        msg.setBody(req.getBody());
                        TiTransaction t = conn.createTransaction(msg);
                        t.setStateObject(date);
                        // Outside an anonymous class, this is already the processor, so the
                        // response is handled here as for every other route.
                        t.setEvent(this);
                        t.sendRequest();
                    }
                    break;
                default:
                    // Text and every type not listed above are forwarded unchanged.
                    sendMessage(req, date, conn);
                    break;
            }
        } else
            TiGroupMessageDb.update(TiMessengerService.getInstance(), groupId, key, null, null, date, TiChatMessage.SENDFAILED);
    }


    /**
     * Copies the method, all headers and the body into a new request for the transaction. The send
     * time rides along as the state object.
     */
    private void sendMessage(TiRequest req, Long date, TiConnection conn) {
        TiRequest msg = new TiRequest(req.getMethod());
        msg.addHeaders(req.getHeaders());
        msg.setBody(req.getBody());
        TiTransaction t = conn.createTransaction(msg);
        t.setStateObject(date);
        t.setEvent(this);
        t.sendRequest();
    }


    @Override
    public void responseReceived(TiTransaction trans, TiResponse rsp) {
        // Key and To are read back from the request that was sent; this is how a reply is matched
        // to the row process() inserted.
        byte[] msgKey = trans.getRequest().getHeader(TiHeaderType.Key).getValue();
        long groupId = trans.getRequest().getHeader(TiHeaderType.To).getLong();

        // Any code other than OK marks the row SENDFAILED and stores no position or time.
        if (rsp.getResponseCode() == TiResponseCode.OK) {
            // Index and Time are read without a null check, so an OK response is expected to carry
            // both. They become the row's server position and time.
            Long msgPos = rsp.getHeader(TiHeaderType.Index).getLong();
            Long date = rsp.getHeader(TiHeaderType.Time).getLong();

            // When both the request and the response carry header 12 and the response value is
            // exactly Long.BYTES (8) long, those 8 bytes are written from position 0 into a buffer
            // that wraps the request header's value.
            if (rsp.getHeader((byte) 12) != null && trans.getRequest().getHeader((byte) 12) != null && rsp.getHeader((byte) 12).getValue().length == Long.BYTES) {
                ByteBuffer bf = ByteBuffer.wrap(trans.getRequest().getHeader((byte) 12).getValue());
                bf.put(rsp.getHeader((byte) 12).getValue());
            }
            // The response's header 12 is appended to the request before the whole request is
            // stored with the row.
            trans.getRequest().addHeader(rsp.getHeader((byte) 12));


            TiGroupMessageDb.update(TiMessengerService.getInstance(), groupId, msgKey, trans.getRequest(), msgPos, date, TiChatMessage.SENDOK);
        } else
            TiGroupMessageDb.update(TiMessengerService.getInstance(), groupId, msgKey, null, null, null, TiChatMessage.SENDFAILED);
    }


    @Override
    public void timeOut(TiTransaction trans) {
        // A timeout is handled like a non-OK response: the row is marked SENDFAILED with no
        // position or time.
        long groupId = trans.getRequest().getHeader(TiHeaderType.To).getLong();
        byte[] msgKey = trans.getRequest().getHeader(TiHeaderType.Key).getValue();

        TiGroupMessageDb.update(TiMessengerService.getInstance(), groupId, msgKey, null, null, null, TiChatMessage.SENDFAILED);
    }
}
