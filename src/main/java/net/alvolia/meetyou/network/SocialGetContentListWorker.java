/*
 * Fetches one page of social content for a single social type over a TiConnection and hands the
 * assembled list to a Callback. work checks the connection and sends one Service request. The
 * server then answers with a run of Pending responses and a final OK. Each Pending response is
 * either a new content item, when it has no Type header, or an attachment (comment, forward, like,
 * bonus or forwarded source message) to an item already in contentList. contentList is the state
 * shared between requestContentList, which recreates it, and handleResponse, which fills it, so an
 * attachment only finds its parent if the parent's response arrived first. When lastId is
 * Long.MAX_VALUE, each new item is also written through SocialDbProcesser; any other response
 * code, a timeout or a missing connection yields null.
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
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.db.SocialDbProcesser;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentBonus;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentForward;
import net.alvolia.meetyou.models.TiSocialContentLike;
import net.alvolia.meetyou.models.TiSocialContentMessage;
import net.alvolia.meetyou.models.TiSocialOrder;

/**
 * Acts as both the BaseWorker that starts the request and the TiEventTransaction listener that
 * receives every response of the transaction it creates.
 */
public class SocialGetContentListWorker implements BaseWorker, TiEventTransaction {
    private final int socialType;
    /**
     * Paging value sent as header 7; when it equals Long.MAX_VALUE, handleResponse also stores
     * each new item through SocialDbProcesser.
     */
    private Long lastId;
    /**
     * Recreated in requestContentList just before sending, so the Pending responses of this
     * request add to an empty list that OK then hands over.
     */
    private ArrayList<TiSocialContent> contentList;
    private final Callback callback;

    public SocialGetContentListWorker(int type, long lastId, Callback callback){
        this.socialType = type;
        this.lastId = lastId;
        this.callback = callback;
    }

    public void work(TiConnection conn){
        // A null or disconnected connection reports null at once, the same value used for error
        // codes and timeouts, so the callback cannot tell these cases apart.
        if(conn == null || !conn.isConnected()){
            callback.callback(null);
        }
        else{
            requestContentList(conn);
        }
    }

    private void requestContentList(TiConnection conn){
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.setEvent(3);
        req.addHeader(TiHeaderType.Type, socialType);
        // lastId is unboxed here and sent as header 7 next to the social type; event 3 selects the
        // service on the other side.
        req.addHeader(new TiHeader((byte) 7, lastId.longValue()));
        TiTransaction trans = conn.createTransaction(req);
        // The listener is registered and the list created before sendRequest, so the list exists
        // before the first response can reach handleResponse.
        trans.setEvent(this);
        this.contentList = new ArrayList<>();
        trans.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction trans, TiResponse rsp) {
        switch (rsp.getResponseCode()){
            case TiResponseCode.OK:
                // Finds the smallest contentId in the page, e.g. ids 120, 95 and 110 give 95,
                // which is passed to SocialDbProcesser.deleteContent. An empty page leaves
                // Long.MAX_VALUE, so no call is made.
                long id = Long.MAX_VALUE;
                for (TiSocialContent c:
                     contentList) {
                    if(id > c.contentId)
                        id = c.contentId;
                }
                if(id < Long.MAX_VALUE){
                    SocialDbProcesser.deleteContent(socialType, id);
                }
                // The list is delivered even when empty; null only ever means failure.
                callback.callback(contentList);
                break;
            // Each Pending response carries one item or one attachment; nothing is delivered until
            // OK.
            case TiResponseCode.Pending:
                handleResponse(rsp);
                break;
            default:
                callback.callback(null);
        }
    }

    private void handleResponse(TiResponse rsp){
        // A missing Type header marks a new content item; a present one marks an attachment to an
        // item already collected.
        TiHeader typeHeader = rsp.getHeader(TiHeaderType.Type);
        if(typeHeader == null){
            ArrayList<TiHeader> keys = rsp.getHeaders((byte) 7);
            // Header 9 holds the item's id and the Time header its timestamp; the body is itself a
            // serialized TiMessage, and its raw bytes are kept for storage and the event case.
            long contentId = rsp.getHeader((byte) 9).getLong();
            long dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
            byte[] data = rsp.getBody().getValue();
            TiMessage msg = TiMessageParser.parse(data);
            long fromId = msg.getHeader(TiHeaderType.From).getLong();
            TiSocialContent content = new TiSocialContent();

            // Header 7 values fill commentCounts in arrival order, e.g. three headers carrying 4,
            // 0 and 2 set commentCounts[0..2] to 4, 0, 2.
            int i = 0;
            for (TiHeader h: keys) {
                content.commentCounts[i++] = h.getInt();
            }

            // Stored only when lastId is Long.MAX_VALUE, with the raw body bytes and the counts
            // just read, before the rest of the model is filled.
            if(lastId.longValue() == Long.MAX_VALUE)
                SocialDbProcesser.insertContent(socialType, contentId, fromId, data,
                                                dateTime, content.commentCounts);

            content.contentId = contentId;
            content.dateTime = dateTime;
            // The first byte of the body, read as a signed byte, chooses the branch of the switch
            // below.
            content.contentType = data[0];
            // Anonymous only when header 12 is present and equals 1; any other value or a missing
            // header leaves the default.
            if(rsp.getHeader((byte) 12) != null
                    && rsp.getHeader((byte) 12).getInt() == 1)
                content.anomymous = true;
            // Header 10 of the inner message, when present, is converted into a TiSocialOrder.
            if(msg.getHeader((byte) 10) != null){
                content.socialOrder = TiObjectConverter.getObject(TiSocialOrder.class,
                                                msg.getHeader((byte) 10).getValue());
            }
            content.socialType = socialType;

            // A content type other than the three listed leaves message, forward and event unset,
            // but the item is still added to the list.
            switch (content.contentType){
                case TiSocialContent.ORIGINALTYPE:
                    content.message = new TiSocialContentMessage();
                    content.message.fromId
                            = msg.getHeader(TiHeaderType.From).getLong();
                    content.message.contentId
                            = rsp.getHeader((byte) 9).getLong();

                    content.message.content
                            = msg.getBody() == null?"":msg.getBody().getString();

                    // urlList stays unset when the inner message has no header 7 values.
                    ArrayList<TiHeader> urls = msg.getHeaders((byte) 7);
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
                    // The Key header names the forwarded source; later type 5 responses are
                    // matched against this sourceContentId.
                    content.forward.sourceContentId
                            = msg.getHeader(TiHeaderType.Key).getLong();
                    break;
                case TiSocialContent.EVENTTYPE:
                    // The event is built from the whole body, then its contentId is set from
                    // header 9 of the response.
                    content.event = TiObjectConverter.getObject(TiSocialContentEvent.class, data);
                    content.event.contentId = content.contentId;
                    break;
            }

            // Items are appended in arrival order, which is the order the callback receives.
            contentList.add(content);
        }
        else{
            int type = typeHeader.getInt();
            // For types 1 to 4 the Key header names the parent content id.
            long contentId = rsp.getHeader(TiHeaderType.Key).getLong();
            TiSocialContent content = null;
            // The first item with that contentId becomes the parent; a response whose parent is
            // not in the list is dropped.
            if(type > 0 && type < 5){
                for (TiSocialContent c: contentList) {
                    if(c.contentId == contentId) {
                        content = c;
                        break;
                    }
                }

                if(content == null)
                    return;
            }
            else if(type == 5) {
                // For type 5, header 9 holds the source content id, matched to the first forward
                // item from that source whose message is still unset. Two forwards of source 40
                // thus receive the first and second type 5 responses for 40 in turn.
                contentId = rsp.getHeader((byte) 9).getLong();
                for (TiSocialContent c : contentList) {
                    if (c.contentType == TiSocialContent.FORWARDTYPE
                            && c.forward != null
                            && c.forward.message == null
                            && c.forward.sourceContentId == contentId) {
                        content = c;
                        break;
                    }
                }
                if (content == null)
                    return;
            }

            // The named cases add a child to the parent's lists; case 5 fills in the source
            // message of a forward.
            switch (type) {
                    case SocialCommentType.COMMENT:
                        TiSocialContentComment comment = new TiSocialContentComment();
                        TiMessage msg = TiMessageParser.parse(rsp.getBody().getValue());
                        comment.commentId = rsp.getHeader((byte) 9).getLong();
                        comment.comment = msg.getBody() == null?"":msg.getBody().getString();
                        comment.fromId = msg.getHeader(TiHeaderType.From).getLong();
                        comment.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
                        // replyId is 0 when the inner message has no header 3.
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
                        // The inner message id decides what is kept: 16 keeps only the sender, -1
                        // keeps sender and text and marks the message deleted, 1 keeps sender,
                        // text and URLs. Any other id leaves just contentId and dateTime.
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
                                // For id 1 urlList is always created, so it is non-null even
                                // without URLs.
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
                        // Setting the message, whatever its id, marks this forward as filled, so
                        // the search above skips it for later type 5 responses.
                        content.forward.message = message;
                }
        }
    }

    @Override
    public void timeOut(TiTransaction trans) {
        // A timeout reports null just like an error code.
        callback.callback(null);
    }

    /**
     * Receives the finished list on OK, or null on failure or timeout.
     */
    public static interface Callback {
        public void callback(final ArrayList<TiSocialContent> contents);
    }
}
