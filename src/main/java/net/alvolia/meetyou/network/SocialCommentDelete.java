/*
 * Deletes one social comment as a BaseWorker. work stores the connection and at once sends a
 * Service request with event 17. The request carries the content id as Key, the comment type as
 * Type and the comment id in header 9. On an OK reply the callback gets the deleted comment's id
 * so the caller can match it. Any other code, a timeout, or a missing or disconnected connection
 * gives null.
 */
package net.alvolia.meetyou.network;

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

public class SocialCommentDelete implements BaseWorker {
    private final int commentType;
    private final TiCallback<Long> callback;
    private final long commentId;
    private TiConnection connection;
    private long contentId;

    /**
     * The argument order here is (type, commentId, contentId), while SocialCommentWorker takes
     * contentId second, so the two long arguments are easy to swap by mistake.
     */
    public SocialCommentDelete(int type, long commentId, long contentId, TiCallback<Long> callback) {
        this.commentType = type;
        this.contentId = contentId;
        this.commentId = commentId;
        this.callback = callback;
    }

    @Override
    public void work(TiConnection conn) {
        this.connection = conn;
        sendDeleteRequest();
    }

    private void sendDeleteRequest() {
        // With no live connection the callback runs immediately on the calling thread, and no
        // transaction is created.
        if (connection != null && connection.isConnected()) {
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(17);
            req.addHeader(TiHeaderType.Key, contentId);
            req.addHeader(TiHeaderType.Type, commentType);
            req.addHeader((byte) 9, commentId);

            TiTransaction trans = connection.createTransaction(req);
            trans.setEvent(new TiEventTransaction() {

                @Override
                public void responseReceived(TiTransaction tiTransaction, TiResponse rsp) {
                    if (rsp.getResponseCode() == TiResponseCode.OK) {
                        callback.process(commentId);
                    }else {
                        callback.process(null);
                    }
                }

                @Override
                public void timeOut(TiTransaction tiTransaction) {
                    callback.process(null);
                }

            });
            trans.sendRequest();
        } else
            callback.process(null);

    }
}
