/*
 * Posts a social event after uploading its images. The constructor takes the content and its
 * event, and work starts one upload per image, or sends at once when there are none; the last
 * successful upload then calls sendEvent. The upload callbacks share the uploadedUrls array and
 * the atomic uploadCount, and each writes only its own index, so the URLs keep the order of the
 * image list whatever order the uploads finish in. sendEvent swaps the event's image list for
 * those URLs and serializes the event. On an OK reply it stamps the server id and time onto the
 * same content object it hands to the callback, and every failure path reports null.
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
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialType;

public class SocialPostEventWorker implements BaseWorker {

    public SocialPostEventWorker(TiSocialContent content
            , TiCallback<TiSocialContent> callback) {

        TiSocialContentEvent event = content.event;

        _content = content;

        // A null image list becomes an empty one, so the size checks here and in work need no null
        // test; the event is changed in place.
        if (event.imgList == null) {
            event.imgList = new ArrayList<>();
        }

        imageNames = event.imgList;
        this.event = event;
        this.callback = callback;

        // One slot per image; with no images the array is empty and sendEvent sends an empty URL
        // list.
        uploadedUrls = new String[imageNames.size()];
        uploadCount = new AtomicInteger(0);
    }

    @Override
    public void work(TiConnection conn) {

        // Kept for sendEvent, which may run later from an upload callback rather than from work.
        connection = conn;

        if (conn != null && conn.isConnected()) {

            if (imageNames.size() > 0) {
                for (int i = 0; i < imageNames.size(); i++) {
                    uploadImage(i, imageNames.get(i));
                }
            } else {
                sendEvent();
            }

        } else {
            // Without a live connection no upload starts and the callback gets null straight away.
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

                    // With three images the count goes 1, 2, 3, and only the third success sends
                    // the event, whichever image it belongs to.
                    if (uploadCount.incrementAndGet() == uploadedUrls.length) {
                        sendEvent();
                    }

                } else {
                    // The first failed upload reports once and pushes the count out of reach,
                    // so no event is sent.
                    if (uploadCount.getAndSet(Integer.MIN_VALUE) >= 0) {
                        callback.process(null);
                    }
                }
            }
        });
    }

    private void sendEvent() {

        // Checked again because the uploads take time and the connection may have dropped since
        // work ran.
        if (connection != null && connection.isConnected()) {

            TiRequest req = new TiRequest(TiRequestMethod.Service);

            req.setEvent(1);
            req.addHeader(TiHeaderType.Type, TiSocialType.SOCIALEVENT);

            // url list
            ArrayList<String> urlList = new ArrayList<>();
            for (int i = 0; i < uploadedUrls.length; i++) {
                urlList.add(uploadedUrls[i]);
            }
            // From here on the event holds server URLs instead of the local file names it arrived
            // with.
            event.imgList = urlList;

            byte[] body = TiObjectConverter.getBytes(event);
            // replace the first byte of the serialized event
            body[0] = TiSocialContent.EVENTTYPE;

            req.setBody(body);

            TiTransaction trans = connection.createTransaction(req);
            trans.setEvent(new TiEventTransaction() {
                @Override
                public void responseReceived(TiTransaction tiTransaction, TiResponse rsp) {
                    if (rsp.getResponseCode() == TiResponseCode.OK) {
                        // Header 9 is read as the new id and written to both the event and its
                        // content, so both objects carry the same id.
                        long eventId = rsp.getHeader((byte) 9).getLong();

                        event.contentId = eventId;
                        _content.contentId = eventId;

                        _content.dateTime = rsp.getHeader(TiHeaderType.Time).getLong();

                        // The callback receives the caller's own content object, now carrying the
                        // id and time.
                        callback.process(_content);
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

    private final TiSocialContentEvent event;
    private final ArrayList<String> imageNames;
    private TiConnection connection;
    private String[] uploadedUrls;
    /**
     * Counts successful uploads; after a failure it holds Integer.MIN_VALUE, so later successes
     * can never bring it up to the image count.
     */
    private AtomicInteger uploadCount;
    private final TiCallback<TiSocialContent> callback;
    private final TiSocialContent _content;
}
