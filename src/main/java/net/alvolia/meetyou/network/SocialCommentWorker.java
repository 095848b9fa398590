/*
 * Posts a comment-style interaction on a social content item as a BaseWorker. work keeps the
 * connection and sends a Service request with event 16. The request holds the type, the content
 * id, an optional reply id in header 3 and the comment text as body. On OK the resulting
 * TiSocialContentComment is built locally from the server's comment id and time plus the local
 * user id and text. Any failure gives null.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.BaseWorker;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.models.TiSocialContentComment;

public class SocialCommentWorker implements BaseWorker {
    private final int commentType;
    private final long replyId;
    private final TiCallback<TiSocialContentComment> callback;
    private final String comment;
    private TiConnection connection;
    private long contentId;

    public SocialCommentWorker(int type, long contentId, long replyId, String comment, TiCallback<TiSocialContentComment> callback) {
        this.replyId = replyId;
        this.commentType = type;
        this.contentId = contentId;
        this.comment = comment;
        this.callback = callback;
    }

    /**
     * Creates a top-level comment; replyId 0 is the marker that leaves header 3 out of the
     * request.
     */
    public SocialCommentWorker(int type, long contentId, String comment, TiCallback<TiSocialContentComment> callback) {
        this.replyId = 0;
        this.commentType = type;
        this.contentId = contentId;
        this.comment = comment;
        this.callback = callback;
    }


    @Override
    public void work(TiConnection conn) {
        this.connection = conn;
        sendCommentRequest();
    }

    private void sendCommentRequest() {
        if (connection != null && connection.isConnected()) {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(16);
            req.addHeader(TiHeaderType.Type, commentType);
            req.addHeader(TiHeaderType.Key, contentId);
            // Zero means no reply target, so a reply id of 0 can never be sent through this
            // worker.
            if (replyId != 0)
                req.addHeader((byte) 3, replyId);
            req.setBody(comment);

            TiTransaction trans = connection.createTransaction(req);
            trans.setEvent(new TiEventTransaction() {

                @Override
                public void responseReceived(TiTransaction tiTransaction, TiResponse rsp) {
                    if (rsp.getResponseCode() == TiResponseCode.OK) {
                        // This local variable shadows the field, which is why the text is read
                        // through SocialCommentWorker.this.comment below.
                        TiSocialContentComment comment = new TiSocialContentComment();
                        // Only the comment id (header 9) and the time come from the response;
                        // contentId and the type are not copied into the result object.
                        comment.commentId = rsp.getHeader((byte) 9).getLong();
                        comment.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
                        comment.replyId = replyId;
                        comment.fromId = LoginInfo.getInstance().userId;
                        comment.comment = SocialCommentWorker.this.comment;
                        callback.process(comment);
                    } else {
                        callback.process(null);
                    }
                }

                @Override
                public void timeOut(TiTransaction tiTransaction) {
                    callback.process(null);
                }

            });
            trans.sendRequest();
        } else {
            // A null or disconnected connection reports null at once, without sending anything.
            callback.process(null);
        }

    }
}
