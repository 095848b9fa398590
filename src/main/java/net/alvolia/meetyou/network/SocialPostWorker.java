/*
 * Publishes a plain or anonymous social post. work uploads each local image file, and sendPost
 * builds the request once the last upload succeeds, or at once when there are no files. The upload
 * callbacks share uploadedUrls and the atomic uploadCount, and each fills only its own index, so
 * the URL order follows fileNames whatever order the uploads complete in. A single failure reports
 * null and blocks the send. On an OK reply the worker rebuilds a TiSocialContent locally from what
 * it sent plus the server's id and time, and hands it to the callback; every other outcome gives
 * null.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.BaseWorker;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentMessage;
import net.alvolia.meetyou.models.TiSocialOrder;
import net.alvolia.meetyou.models.TiSocialType;

public class SocialPostWorker implements BaseWorker {

    public SocialPostWorker(boolean anonymous
            , ArrayList<String> fileNames
            , String content
            , TiSocialOrder socialOrder
            , TiCallback<TiSocialContent> callback) {

        // The flag only picks the value sent in the Type header and stored on the returned
        // content.
        socialType = anonymous ? TiSocialType.ANONYMOUSSOCIAL : TiSocialType.SOCIAL;

        this.fileNames = fileNames;
        this.content = content;
        this.socialOrder = socialOrder;
        this.callback = callback;

        // fileNames must not be null; SocialWorker always passes a list, which may be empty.
        uploadedUrls = new String[fileNames.size()];
        uploadCount = new AtomicInteger(0);
    }

    @Override
    public void work(TiConnection conn) {

        // Stored so that sendPost can use it when it runs later from an upload callback.
        connection = conn;

        if (conn != null && conn.isConnected()) {

            if (fileNames.size() > 0) {
                for (int i = 0; i < fileNames.size(); i++) {
                    uploadImage(i, fileNames.get(i));
                }
            } else {
                sendPost();
            }

        } else {
            // No connection means no uploads and an immediate null.
            callback.process(null);
        }
    }

    private void uploadImage(int id, String fileName) {
        UploadConnector.Instance.uploadSocialImage(fileName, new TiCallback() {
            @Override
            public void process(Object o) {
                handleUploadResult((String) o);
            }

            public void handleUploadResult(String result) {
                if (result != null) {
                    uploadedUrls[id] = result;

                    // Each success counts once, and only the call that lifts the count to the
                    // number of files sends; with two files that is the second success.
                    if (uploadCount.incrementAndGet() == uploadedUrls.length) {
                        sendPost();
                    }

                } else {
                    // The first failed upload reports once and pushes the count out of reach,
                    // so the post is not sent.
                    if (uploadCount.getAndSet(Integer.MIN_VALUE) >= 0) {
                        callback.process(null);
                    }
                }
            }
        });
    }

    private void sendPost() {

        // The connection is tested again because the uploads may have taken long enough for it to
        // drop.
        if (connection != null && connection.isConnected()) {

            TiRequest req = new TiRequest(TiRequestMethod.Service);

            req.setEvent(1);
            req.addHeader(TiHeaderType.Type, socialType);

            TiMessage msg = new TiMessage(TiRequestMethod.Service);

            // url list
            for (int i = 0; i < uploadedUrls.length; i++) {
                // One header 7 per URL, added in index order, so the server gets them in the order
                // of the original file list.
                msg.addHeader(new TiHeader((byte) 7, uploadedUrls[i]));
            }

            // The order is attached only when its orderString is non-empty; the same test below
            // decides whether the returned content carries it.
            if(socialOrder != null &&
                    socialOrder.orderString != null && !socialOrder.orderString.equals("")) {
                msg.addHeader(socialOrder, (byte) 10);
            }

            // content
            msg.setBody(content);

            // The whole message, URL headers, order and text, is serialized into the request body;
            // the outer request carries only the event number and the Type header.
            req.setBody(msg.toBytes());

            TiTransaction trans = connection.createTransaction(req);
            trans.setEvent(new TiEventTransaction() {
                @Override
                public void responseReceived(TiTransaction tiTransaction, TiResponse rsp) {
                    if (rsp.getResponseCode() == TiResponseCode.OK) {

                        // Built from local values rather than read from the reply, so it mirrors
                        // what was sent; only the time and the id come from the server.
                        TiSocialContent content = new TiSocialContent();

                        content.contentType = TiSocialContent.ORIGINALTYPE;
                        content.socialType = socialType;

                        content.message = new TiSocialContentMessage();
                        content.message.content = SocialPostWorker.this.content;
                        // The author is set to the logged-in user.
                        content.setFromId(LoginInfo.getInstance().userId);

                        content.message.urlList = new ArrayList<>();
                        if (uploadedUrls != null) {
                            for (String url : uploadedUrls) {
                                content.message.urlList.add(url);
                            }
                        }

                        if(socialOrder != null &&
                                socialOrder.orderString != null && !socialOrder.orderString.equals("")) {
                            content.socialOrder = socialOrder;
                        }

                        content.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();
                        // Header 9 is read as the id of the new post.
                        content.contentId = rsp.getHeader((byte) 9).getLong();

                        callback.process(content);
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
            callback.process(null);
        }
    }

    private final int socialType;
    private final ArrayList<String> fileNames;
    private final String content;
    private final TiSocialOrder socialOrder;
    private TiConnection connection;
    /**
     * Filled by index from the upload callbacks; sendPost reads it only after every slot has been
     * set.
     */
    private String[] uploadedUrls;
    /**
     * Counts successful uploads; a failure sets it to Integer.MIN_VALUE, so later successes can
     * never reach the file count.
     */
    private AtomicInteger uploadCount;
    private final TiCallback<TiSocialContent> callback;
}
