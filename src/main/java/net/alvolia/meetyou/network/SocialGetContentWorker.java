/*
 * Fetches one social content item by id and passes it to a TiCallback. It follows the same
 * protocol as the list worker: the first Pending response without a Type header builds the item
 * and stores it in _content. Later Pending responses with a Type header add comments, forwards,
 * likes, bonuses or a forwarded source message to that same item, and OK delivers _content. Unlike
 * the list worker it writes nothing through SocialDbProcesser and matches attachments by no id,
 * since the one requested item is the only possible parent; it also handles DELETEDTYPE items.
 * Error codes, timeouts and a missing connection give null.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentBonus;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentForward;
import net.alvolia.meetyou.models.TiSocialContentLike;
import net.alvolia.meetyou.models.TiSocialContentMessage;
import net.alvolia.meetyou.models.TiSocialOrder;

public class SocialGetContentWorker implements BaseWorker, TiEventTransaction {
    private Long contentId;
    /**
     * Set by the first item response; read by every attachment response and by OK.
     */
    private TiSocialContent _content;
    private final TiCallback<TiSocialContent> callback;

    public SocialGetContentWorker(long contentId, TiCallback<TiSocialContent> callback){
        this.contentId = contentId;
        this.callback = callback;
    }

    public void work(TiConnection conn){
        if(conn == null || !conn.isConnected()){
            // A null or disconnected connection reports null at once.
            callback.process(null);
        }
        else{
            requestContent(conn, contentId.longValue());
        }
    }

    private void requestContent(TiConnection conn, long id){
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        // Event 4 with the requested id in header 9 selects the single-item service.
        req.setEvent(4);
        req.addHeader(new TiHeader((byte) 9, id));
        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(this);
        trans.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction trans, TiResponse rsp) {
        switch (rsp.getResponseCode()){
            case TiResponseCode.OK:
                // _content is still null if OK arrives before any item response.
                callback.process(_content);
                break;
            case TiResponseCode.Pending:
                handleResponse(rsp);
                break;
            default:
                callback.process(null);
        }
    }

    private void handleResponse(TiResponse rsp){
        TiHeader typeHeader = rsp.getHeader(TiHeaderType.Type);
        if(typeHeader == null){
            ArrayList<TiHeader> keys = rsp.getHeaders((byte) 7);
            long contentId = rsp.getHeader((byte) 9).getLong();
            long dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
            byte[] data = rsp.getBody().getValue();
            TiMessage msg = TiMessageParser.parse(data);
            TiSocialContent content = new TiSocialContent();
            msg.getHeader(TiHeaderType.From).getLong();

            int i = 0;
            // Header 7 values fill commentCounts in arrival order.
            for (TiHeader h: keys) {
                content.commentCounts[i++] = h.getInt();
            }

            content.contentId = contentId;
            content.dateTime = dateTime;
            // Masking with 0xFF turns the first body byte into a value from 0 to 255 before the
            // switch.
            content.contentType = data[0] & 0xFF;

            // The reference is stored before the remaining fields are set; it is the same object,
            // so those fields are still visible through _content.
            _content = content;

            // Anonymous only when header 12 is present and equals 1.
            if(rsp.getHeader((byte) 12) != null
                    && rsp.getHeader((byte) 12).getInt() == 1)
                content.anomymous = true;
            if(msg.getHeader((byte) 10) != null){
                content.socialOrder = TiObjectConverter.getObject(TiSocialOrder.class,
                        msg.getHeader((byte) 10).getValue());
            }
            switch (content.contentType){
                case TiSocialContent.ORIGINALTYPE:
                    content.message = new TiSocialContentMessage();
                    content.message.fromId
                            = msg.getHeader(TiHeaderType.From).getLong();
                    content.message.contentId
                            = rsp.getHeader((byte) 9).getLong();
                    // The text becomes an empty string when the inner message has no body.
                    if(msg.getBody() != null) {
                        content.message.content
                                = msg.getBody() == null ? "" : msg.getBody().getString();

                    }else{
                        content.message.content = "";
                    }
                    ArrayList<TiHeader> urls = msg.getHeaders((byte) 7);
                    // urlList stays unset when there are no header 7 values.
                    if(urls != null && urls.size() > 0){
                        content.message.urlList = new ArrayList<>();
                        for (TiHeader h: urls) {
                            content.message.urlList.add(h.getString());
                        }
                    }
                    break;
                case TiSocialContent.FORWARDTYPE:
                    content.forward = new TiSocialContentForward();
                    content.forward.fromId
                            = msg.getHeader(TiHeaderType.From).getLong();
                    content.forward.contentId
                            = rsp.getHeader((byte) 9).getLong();
                    content.forward.content
                            = msg.getBody() == null?"":msg.getBody().getString();
                    // The Key header of the inner message gives the id of the forwarded source.
                    content.forward.sourceContentId
                            = msg.getHeader(TiHeaderType.Key).getLong();
                    break;
                case TiSocialContent.EVENTTYPE:
                    // The event is built from the whole body, then given the response's content
                    // id.
                    content.event = TiObjectConverter.getObject(TiSocialContentEvent.class, data);
                    content.event.contentId = content.contentId;
                    break;
                // A deleted item keeps its sender and text with isDeleted set, so it can still be
                // shown as deleted.
                case TiSocialContent.DELETEDTYPE:
                    content.message = new TiSocialContentMessage();
                    content.message.fromId
                            = msg.getHeader(TiHeaderType.From).getLong();
                    content.message.contentId
                            = rsp.getHeader((byte) 9).getLong();
                    content.message.isDeleted = true;
                    content.message.content
                            = msg.getBody() == null?"":msg.getBody().getString();
                    break;
            }
        }
        else{
            int type = typeHeader.getInt();
            // Every attachment goes onto _content without checking the Key header, as this request
            // concerns one item only.
            TiSocialContent content = _content;
            switch (type) {
                case SocialCommentType.COMMENT:
                    TiSocialContentComment comment = new TiSocialContentComment();
                    TiMessage msg = TiMessageParser.parse(rsp.getBody().getValue());
                    comment.commentId = rsp.getHeader((byte) 9).getLong();
                    comment.comment = msg.getBody() == null ? "" : msg.getBody().getString();
                    comment.fromId = msg.getHeader(TiHeaderType.From).getLong();
                    comment.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
                    // replyId is 0 when header 3 is absent.
                    comment.replyId = msg.getHeader((byte) 3) == null ? 0
                            : msg.getHeader((byte) 3).getLong();
                    if(msg.getHeader((byte) 10) != null) {
                        comment.orderString
                                = msg.getHeader((byte) 10)
                                .getString();
                    }
                    content.comments.add(comment);
                    break;
                case SocialCommentType.FORWARD:
                    TiSocialContentForward forward = new TiSocialContentForward();
                    msg = TiMessageParser.parse(rsp.getBody().getValue());
                    forward.contentId = rsp.getHeader((byte) 9).getLong();
                    forward.content = msg.getBody() == null?"":msg.getBody().getString();
                    forward.fromId = msg.getHeader(TiHeaderType.From).getLong();
                    forward.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
                    forward.sourceContentId
                            = msg.getHeader(TiHeaderType.Key).getLong();
                    content.forwards.add(forward);
                    break;
                case SocialCommentType.LIKE:
                    TiSocialContentLike like = new TiSocialContentLike();
                    msg = TiMessageParser.parse(rsp.getBody().getValue());
                    like.commentId = rsp.getHeader((byte) 9).getLong();
                    like.fromId = msg.getHeader(TiHeaderType.From).getLong();
                    like.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
                    content.likes.add(like);
                    break;
                case SocialCommentType.BONUS:
                    TiSocialContentBonus bonus = new TiSocialContentBonus();
                    msg = TiMessageParser.parse(rsp.getBody().getValue());
                    bonus.commentId = rsp.getHeader((byte) 9).getLong();
                    bonus.fromId = msg.getHeader(TiHeaderType.From).getLong();
                    bonus.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
                    content.bonuses.add(bonus);
                    break;
                case 5:
                    TiSocialContentMessage message = new TiSocialContentMessage();
                    message.contentId = rsp.getHeader((byte) 9).getLong();
                    message.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
                    msg = TiMessageParser.parse(rsp.getBody().getValue());
                    // The inner message id decides what is kept: 16 only the sender, -1 sender and
                    // text marked deleted, 1 sender, text and URLs; other ids keep only contentId
                    // and dateTime.
                    switch (msg.getId()){
                        case 16:
                            message.fromId = msg.getHeader(TiHeaderType.From)
                                    .getLong();
                            break;
                        case -1:
                            message.isDeleted = true;
                            message.fromId = msg.getHeader(TiHeaderType.From).getLong();
                            message.content = msg.getBody() == null?"":msg.getBody().getString();
                            break;
                        case 1:
                            message.fromId = msg.getHeader(TiHeaderType.From).getLong();
                            message.content = msg.getBody() == null?"":msg.getBody().getString();
                            // For id 1 urlList is always created, so it is non-null even without
                            // URLs.
                            message.urlList = new ArrayList<>();
                            if(msg.getId() == 1){
                                ArrayList<TiHeader> urls = msg.getHeaders((byte) 7);
                                if(urls != null && urls.size() > 0){
                                    for (TiHeader h: urls) {
                                        message.urlList.add(h.getString());
                                    }
                                }

                            }
                            break;
                    }
                    // The message goes onto the item's forward, whose fields were set when a
                    // FORWARDTYPE item was built.
                    content.forward.message = message;
            }
        }
    }

    @Override
    public void timeOut(TiTransaction trans) {
        // A timeout reports null, as do error codes.
        callback.process(null);
    }
}
