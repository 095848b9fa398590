/*
 * Sends an outgoing chat message from a local broadcast: it records the message in the local chat
 * database, acknowledges the broadcast at once, then sends it to the server and later marks the
 * stored row as sent or failed. Image, voice, file and video messages whose description has no
 * file url are uploaded first through UploadConnector, and the server request is rebuilt with the
 * returned url. The instance is also the listener for every transaction it sends: each carries the
 * local send time as its state object, and responseReceived and timeOut read recipient, type and
 * key back from the sent request to find the row.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatMessageDb;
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
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.network.UploadConnector;
import net.alvolia.meetyou.utils.Consts;

public class TiBroadcastProcessMessage implements TiBroadcastProcessEvent,
        TiEventTransaction {

    /**
     * One shared instance listens on all message transactions, so per-message data must travel in
     * the transaction's request and state object rather than in fields.
     */
    private static TiBroadcastProcessMessage instance =
            new TiBroadcastProcessMessage();

    public static TiBroadcastProcessMessage getInstance() {
        return instance;
    }

    @Override
    public void process(final TiBroadcast trans) {
        final TiRequest req = trans.getRequest();
        // The To and Key headers are read without null checks, so a broadcast must carry both;
        // Type is optional and defaults to 0.
        final Long toId = req.getHeader(TiHeaderType.To).getLong();
        TiHeader typeHeader = req.getHeader(TiHeaderType.Type);
        int type = 0;
        if (typeHeader != null) {
            type = typeHeader.getInt();
        }
        // The raw Key bytes, together with recipient and type, identify the message row in every
        // later TiChatMessageDb update.
        final byte[] msgId = req.getHeader(TiHeaderType.Key).getValue();
        // Local send time: it is stored on insert and kept as the transaction state object, as a
        // fallback when the server reply has no Time header.
        final Long date = System.currentTimeMillis();
        // The row is written before any network work, so a message appears locally even when the
        // send later fails.
        TiChatMessageDb.insertSend(TiMessengerService.getInstance(), toId,
               type, msgId, req, date);

        // The broadcast gets OK as soon as the message is stored; delivery status is reported only
        // through the database row, never through this broadcast.
        trans.sendResponse(TiResponseCode.OK);

        final TiConnection conn = TiMessenger.getConnection();

        // Without a connection or a login, the stored row is marked failed and nothing is sent.
        if (conn == null || !TiMessenger.isLogin()) {
            TiChatMessageDb
                    .update(TiMessengerService.getInstance(), toId, type,
                            msgId, req, date, TiChatMessage.SENDFAILED);
        } else {
            // file messages are uploaded first when they have no url yet
            switch (type) {
                case TiChatMessageType.IMAGE:
                    // The description is deserialized from the Description header; a non-null
                    // fileUrl means the file is already uploaded, so the request goes out with all
                    // its headers.
                    final TiFileDescription desc =
                            TiObjectConverter.getObject(
                                    TiFileDescription.class, req.getHeader(
                                            TiHeaderType.Description)
                                            .getValue());
                    if (desc.fileUrl != null) {
                        forwardMessage(req, date, conn);
                    } else {
                        // type is reassigned above, so it is not effectively final; this final
                        // copy lets the anonymous callback capture it.
                        final int msgType = type;
                        // The upload runs asynchronously, and its callback receives the url as a
                        // String; a null argument is treated as a failed upload.
                        UploadConnector.Instance.uploadChatImage(desc.fileName,
                                new TiCallback() {
                                    @Override
                                    public void process(Object arg) {
                                        onUploaded((String) arg);
                                    }

                                    public void onUploaded(String url) {

                                        // Login is checked again because the upload finishes later
                                        // and the session may have ended meanwhile; a null url or
                                        // a lost login marks the row failed.
                                        if (url != null
                                                && TiMessenger.isLogin()) {
                                            TiRequest msg =
                                                    new TiRequest(req
                                                            .getMethod());
                                            // The rebuilt request keeps only the Key, To and Type
                                            // headers from the original; every other header,
                                            // including the old Description, is dropped, and
                                            // Description is added again below.
                                            for (TiHeader h : req.getHeaders()) {
                                                switch (h.getType()) {
                                                    case TiHeaderType.Key:
                                                    case TiHeaderType.To:
                                                    case TiHeaderType.Type:
                                                        msg.addHeader(h);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            // Mutates the deserialized description and adds it as
                                            // the new Description header, so the server receives
                                            // the uploaded url.
                                            desc.fileUrl = url;
                                            msg.addHeader(desc,
                                                    TiHeaderType.Description);
                                            msg.setBody(req.getBody());
                                            // Uses the conn captured before the upload started,
                                            // not a fresh lookup.
                                            final TiTransaction trans =
                                                    conn.createTransaction(msg);
                                            // Both steps serve responseReceived and timeOut: the
                                            // date is their fallback timestamp, and this instance
                                            // is the listener that updates the row.
                                            trans.setStateObject(date);
                                            trans
                                                    .setEvent(TiBroadcastProcessMessage.this);
                                            trans.sendRequest();
                                        } else {
                                            // The failure update uses the original request, type
                                            // copy and captured send time, so it reaches the same
                                            // row the insert created.
                                            TiChatMessageDb.update(TiMessengerService.getInstance(),
                                                    toId, msgType, msgId, req,
                                                    date,
                                                    TiChatMessage.SENDFAILED);
                                        }
                                    }
                                });
                    }
                    break;
                // Voice follows the same upload-then-rebuild path as images; the upload is also
                // given the user's local voice directory from Consts.
                case TiChatMessageType.VOICE:
                    final TiFileDescription descVoice =
                            TiObjectConverter.getObject(
                                    TiFileDescription.class, req.getHeader(
                                            TiHeaderType.Description)
                                            .getValue());
                    if (descVoice.fileUrl != null) {
                        forwardMessage(req, date, conn);
                    } else {
                        final int msgType = type;
                        UploadConnector.Instance
                                .uploadVoice(descVoice.fileName, Consts
                                        .getUserLocalVoicePath(),
                                        new TiCallback() {
                                            @Override
                                            public void process(Object arg) {
                                                onUploaded((String) arg);
                                            }

                                            public void onUploaded(String url) {

                                                if (url != null
                                                        && TiMessenger
                                                                .isLogin()) {
                                                    TiRequest msg =
                                                            new TiRequest(req
                                                                    .getMethod());
                                                    // Same header filter as the image path: Key, To and
                                                    // Type are kept, and Description is rebuilt with the
                                                    // url.
                                                    for (TiHeader h : req
                                                            .getHeaders()) {
                                                        switch (h.getType()) {
                                                            case TiHeaderType.Key:
                                                            case TiHeaderType.To:
                                                            case TiHeaderType.Type:
                                                                msg
                                                                        .addHeader(h);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }

                                                    descVoice.fileUrl = url;
                                                    msg
                                                            .addHeader(
                                                                    descVoice,
                                                                    TiHeaderType.Description);
                                                    msg.setBody(req.getBody());
                                                    final TiTransaction trans =
                                                            conn
                                                                    .createTransaction(msg);
                                                    trans
                                                            .setStateObject(date);
                                                    trans
                                                            .setEvent(TiBroadcastProcessMessage.this);
                                                    trans.sendRequest();
                                                } else {
                                                    TiChatMessageDb
                                                            .update(TiMessengerService
                                                                            .getInstance(),
                                                                    toId,
                                                                    msgType,
                                                                    msgId,
                                                                    req,
                                                                    date,
                                                                    TiChatMessage.SENDFAILED);
                                                }
                                            }
                                        });
                    }
                    break;
                // Generic files use uploadFile and otherwise follow the image path.
                case TiChatMessageType.FILE:
                    final TiFileDescription descFile =
                            TiObjectConverter.getObject(
                                    TiFileDescription.class, req.getHeader(
                                            TiHeaderType.Description)
                                            .getValue());
                    if (descFile.fileUrl != null) {
                        forwardMessage(req, date, conn);
                    } else {
                        final int msgType = type;
                        UploadConnector.Instance.uploadFile(descFile.fileName,
                                new TiCallback() {
                                    @Override
                                    public void process(Object arg) {
                                        onUploaded((String) arg);
                                    }

                                    public void onUploaded(String url) {

                                        if (url != null
                                                && TiMessenger.isLogin()) {
                                            TiRequest msg =
                                                    new TiRequest(req
                                                            .getMethod());
                                            for (TiHeader h : req.getHeaders()) {
                                                switch (h.getType()) {
                                                    case TiHeaderType.Key:
                                                    case TiHeaderType.To:
                                                    case TiHeaderType.Type:
                                                        msg.addHeader(h);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            descFile.fileUrl = url;
                                            msg.addHeader(descFile,
                                                    TiHeaderType.Description);
                                            msg.setBody(req.getBody());
                                            final TiTransaction trans =
                                                    conn.createTransaction(msg);
                                            trans.setStateObject(date);
                                            trans
                                                    .setEvent(TiBroadcastProcessMessage.this);
                                            trans.sendRequest();
                                        } else {
                                            TiChatMessageDb.update(TiMessengerService.getInstance(),
                                                    toId, msgType, msgId, req,
                                                    date,
                                                    TiChatMessage.SENDFAILED);
                                        }
                                    }
                                });
                    }
                    break;
                // Both video types share one branch and upload through uploadVideoFile.
                case TiChatMessageType.VIDEO:
                case TiChatMessageType.VIDEOCLIP:
                    final TiFileDescription descVideo =
                            TiObjectConverter.getObject(
                                    TiFileDescription.class, req.getHeader(
                                            TiHeaderType.Description)
                                            .getValue());
                    if (descVideo.fileUrl != null) {
                        forwardMessage(req, date, conn);
                    } else {
                        final int msgType = type;
                        UploadConnector.Instance.uploadVideoFile(
                                descVideo.fileName, new TiCallback() {
                                    @Override
                                    public void process(Object arg) {
                                        onUploaded((String) arg);
                                    }

                                    public void onUploaded(String url) {

                                        if (url != null
                                                && TiMessenger.isLogin()) {
                                            TiRequest msg =
                                                    new TiRequest(req
                                                            .getMethod());
                                            for (TiHeader h : req.getHeaders()) {
                                                switch (h.getType()) {
                                                    case TiHeaderType.Key:
                                                    case TiHeaderType.To:
                                                    case TiHeaderType.Type:
                                                        msg.addHeader(h);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            descVideo.fileUrl = url;
                                            msg.addHeader(descVideo,
                                                    TiHeaderType.Description);
                                            msg.setBody(req.getBody());
                                            final TiTransaction trans =
                                                    conn.createTransaction(msg);
                                            trans.setStateObject(date);
                                            trans
                                                    .setEvent(TiBroadcastProcessMessage.this);
                                            trans.sendRequest();
                                        } else {
                                            TiChatMessageDb.update(TiMessengerService.getInstance(),
                                                    toId, msgType, msgId, req,
                                                    date,
                                                    TiChatMessage.SENDFAILED);
                                        }
                                    }
                                });
                    }
                    break;
                // Copies every header except Type; a Type header is added back as FILE only when
                // the original has a Description header, otherwise the forwarded request carries
                // no Type at all.
                case TiChatMessageType.GUILDNOTICE:
                    TiRequest msg = new TiRequest(req.getMethod());
                    for (TiHeader h : req.getHeaders()) {
                        // Example: headers Key, To, Type and Description give Key, To, Type set to
                        // FILE, and Description; without Description the result is Key and To
                        // only, so the later status update reads type 0.
                        if (h.getType() == TiHeaderType.Type) {
                            if (req.getHeader(TiHeaderType.Description) != null) {
                                msg.addHeader(TiHeaderType.Type,
                                        TiChatMessageType.FILE);
                            }
                        } else {
                            msg.addHeader(h);
                        }
                    }
                    msg.setBody(req.getBody());
                    // Sent directly with this instance as listener, like forwardMessage but with
                    // the filtered headers.
                    final TiTransaction t = conn.createTransaction(msg);
                    t.setStateObject(date);
                    t.setEvent(this);
                    t.sendRequest();
                    break;
                // Text and any other types are forwarded with all original headers and the body.
                default:
                    forwardMessage(req, date, conn);
            }
        }
    }

    /**
     * Sends a copy of the request with all its headers and body, tagged with the send time and
     * this instance as listener, so the stored row is updated on reply or timeout.
     */
    private void forwardMessage(final TiRequest req, final Long date,
            TiConnection conn) {
        TiRequest msg = new TiRequest(req.getMethod());
        msg.addHeaders(req.getHeaders());
        msg.setBody(req.getBody());
        final TiTransaction trans = conn.createTransaction(msg);
        trans.setStateObject(date);
        trans.setEvent(TiBroadcastProcessMessage.this);
        trans.sendRequest();
    }

    /**
     * Finds the stored message through the To, Type and Key headers of the request actually sent,
     * which for rebuilt requests are the copied headers.
     */
    @Override
    public void responseReceived(TiTransaction transaction, TiResponse rsp) {
        TiRequest req = transaction.getRequest();
        Long toId =
                req.getHeader(TiHeaderType.To)
                        .getLong();
        int type = 0;
        TiHeader typeHeader = req.getHeader(TiHeaderType.Type);
        if (typeHeader != null) {
            type = typeHeader.getInt();
        }
        byte[] key = req.getHeader(TiHeaderType.Key).getValue();
        TiHeader header = rsp.getHeader(TiHeaderType.Time);
        Long date;
        // The server's Time header, when present, replaces the local send time stored on the row.
        if (header != null) {
            date = header.getLong();
        } else {
            date = (Long) transaction.getStateObject();
        }
        // Any code other than OK marks the row failed; only OK marks it sent.
        TiChatMessageDb.update(
                TiMessengerService.getInstance(), toId, type, key, req, date,
                rsp.getResponseCode() != TiResponseCode.OK ?
                        TiChatMessage.SENDFAILED :
                        TiChatMessage.SENDOK);
    }

    /**
     * A timeout always marks the row failed and keeps the local send time.
     */
    @Override
    public void timeOut(TiTransaction transaction) {
        TiRequest req = transaction.getRequest();
        Long toId =
                req.getHeader(TiHeaderType.To)
                        .getLong();
        int type = 0;
        TiHeader typeHeader = req.getHeader(TiHeaderType.Type);
        if (typeHeader != null) {
            type = typeHeader.getInt();
        }
        // Each send in this class sets a Long date as the state object, so this cast matches every
        // transaction it listens to.
        Long date = (Long) transaction.getStateObject();
        byte[] key = req.getHeader(TiHeaderType.Key).getValue();

        TiChatMessageDb
                .update(TiMessengerService.getInstance(), toId, type, key,
                        req, date, TiChatMessage.SENDFAILED);
    }
}
