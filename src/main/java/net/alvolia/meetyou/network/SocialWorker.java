/*
 * Static entry points for social features. Most calls wrap their arguments in a worker and submit
 * it to SocialConnector.Instance, which runs it with a connection. When submit returns false, the
 * callback is answered at once with null, or with false for reports, so callers learn of the
 * failure without waiting. Posting and event posting first shrink each chosen image and save it as
 * a JPEG on the calling thread, then pass the saved file names to the worker, which uploads them.
 * The activity, subordinate and scene sign-up queries go through TiBroadcast instead, and collect
 * results over several Pending replies until an OK reply ends the stream.
 */
package net.alvolia.meetyou.network;

import android.graphics.Bitmap;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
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
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.IOException;
import java.util.ArrayList;

import net.alvolia.meetyou.models.TiActivityInfo;
import net.alvolia.meetyou.models.TiReportModel;
import net.alvolia.meetyou.models.TiSceneSignupInfo;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentEventUser;
import net.alvolia.meetyou.models.TiSocialOrder;
import net.alvolia.meetyou.models.TiSubordinateInfo;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiBitmapConverter;
import net.alvolia.meetyou.utils.TiDoubleCallback;

public class SocialWorker {

    public static void post(boolean anonymous
            , String content
            , TiSocialOrder socialOrder
            , TiCallback<TiSocialContent> callback) {
        // Delegates with a null image list, which the overload treats as no images.
        post(anonymous, null, content, socialOrder, callback);
    }

    public static void post(boolean anonymous
            , ArrayList<String> imgUrl
            , String content
            , TiSocialOrder socialOrder
            , TiCallback<TiSocialContent> callback) {

        // Built even when there are no images, so SocialPostWorker always gets a non-null list.
        ArrayList<String> fileNames = new ArrayList<>();

        if (imgUrl != null) {
            for (String url : imgUrl) {
                try {
                    // Each image is resized, saved under the user's social image directory with a
                    // random hex name, and its bitmap recycled once written.
                    Bitmap bitmap = TiBitmapConverter.revisionImageSize(url);
                    String fileName = TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".jpg";
                    TiBitmapConverter.saveAsJpeg(bitmap
                            , Consts.getUserSocialImagePath()
                            , fileName);
                    fileNames.add(fileName);
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A false return means the worker was not taken, so the caller is told at once with null.
        if (!SocialConnector.Instance.submit(new SocialPostWorker(anonymous, fileNames, content, socialOrder, callback))) {
            callback.process(null);
        }
    }

    public static void comment(int type
            , long contentId
            , String comment
            , TiCallback<TiSocialContentComment> callback) {

        if (!SocialConnector.Instance.submit(new SocialCommentWorker(type, contentId, comment, callback))) {
            callback.process(null);
        }
    }

    public static void comment(int type
            , long contentId
            , long replyId
            , String comment
            , TiCallback<TiSocialContentComment> callback) {

        // Same path as the overload above, but it passes replyId to the worker as well.
        if (!SocialConnector.Instance.submit(new SocialCommentWorker(type, contentId, replyId, comment, callback))) {
            callback.process(null);
        }
    }

    public static void getContentList(int type
            , long contentID
            , SocialGetContentListWorker.Callback callback) {

        // This callback type answers through callback rather than process, but a rejected submit
        // still yields null.
        if (!SocialConnector.Instance.submit(new SocialGetContentListWorker(type, contentID, callback))) {
            callback.callback(null);
        }
    }

    public static void getContent(long contentID, TiCallback<TiSocialContent> callback) {
        if (!SocialConnector.Instance.submit(new SocialGetContentWorker(contentID, callback))) {
            callback.process(null);
        }
    }

    public static void deleteContent(int type, long contentId, TiCallback<Long> callback) {
        if (!SocialConnector.Instance.submit(new SocialContentDelete(type, contentId, callback))) {
            callback.process(null);
        }
    }

    public static void deleteComment(int type
            , long commentId
            , long contentId
            , TiCallback<Long> callback) {

        if (!SocialConnector.Instance.submit(new SocialCommentDelete(type, commentId, contentId, callback))) {
            callback.process(null);
        }
    }

    public static void getComment(int type
            , long commentId
            , long contentId
            , TiCallback<TiSocialContent> callback) {

        // The comment id and content id go to the worker in the order given here.
        if (!SocialConnector.Instance.submit(new SocialGetCommentWorker(type, commentId, contentId, callback))) {
            callback.process(null);
        }
    }

    /**
     * content.event must not be null. Saved images are named from a random key in hex.
     */
    public static void postEvent(TiSocialContent content, TiCallback<TiSocialContent> callback) {

        ArrayList<String> fileNames = new ArrayList<>();

        TiSocialContentEvent event = content.event;

        // A null list leaves fileNames empty, so the event worker sends without uploading
        // anything.
        if (event.imgList != null) {
            for (String url : event.imgList) {
                try {
                    Bitmap bitmap = TiBitmapConverter.revisionImageSize(url);
                    String fileName = TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".jpg";
                    TiBitmapConverter.saveAsJpeg(bitmap
                            , Consts.getUserSocialImagePath()
                            , fileName);

                    fileNames.add(fileName);
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The caller's event now holds local file names; SocialPostEventWorker later replaces them
        // with uploaded URLs, so this object changes twice.
        event.imgList = fileNames;

        if (!SocialConnector.Instance.submit(new SocialPostEventWorker(content, callback))) {
            callback.process(null);
        }
    }

    public static void getEventStatus(long eventId
            , ArrayList<TiSocialContentEventUser> result
            , TiCallback<Integer> callback) {

        if (!SocialConnector.Instance.submit(new SocialGetEventStatusWorker(eventId, result, callback))) {
            // The result list is handed to the worker as given and is not filled here.
            callback.process(null);
        }
    }

    public static void eventSignUp(long eventId
            , TiCallback<Boolean> callback) {

        if (!SocialConnector.Instance.submit(new SocialEventSignUp(eventId, callback))) {
            callback.process(null);
        }
    }

    public static void eventCheckIn(long eventId
            , long userId
            , TiCallback<Boolean> callback) {

        if (!SocialConnector.Instance.submit(new SocialEventCheckIn(eventId, userId, callback))) {
            callback.process(null);
        }
    }

    public static void eventFinish(long eventId, TiCallback<Boolean> callback) {
        if (!SocialConnector.Instance.submit(new SocialEventFinish(eventId, callback))) {
            callback.process(null);
        }
    }

    public static void eventEvaluation(long eventId
            , ArrayList<Long> userIdArray
            , int evaluationValue
            , TiCallback<Boolean> callback) {

        if (!SocialConnector.Instance.submit(new SocialEventEvaluation(eventId, userIdArray, evaluationValue, callback))) {
            callback.process(null);
        }
    }

    public static void reportContent(long userId
            , long contentId
            , TiCallback<Boolean> callback) {

        // A content report sends neither a comment id nor a forward id.
        sendReport(userId, contentId, null, null, callback);
    }

    public static void reportComment(long userId
            , long contentId
            , long commentId
            , TiCallback<Boolean> callback) {

        // The commentId long is boxed here, and forwardId stays null.
        sendReport(userId, contentId, commentId, null, callback);
    }

    public static void reportForward(long userId
            , long contentId
            , long forwardId
            , TiCallback<Boolean> callback) {

        // Only forwardId is set, and commentId stays null.
        sendReport(userId, contentId, null, forwardId, callback);
    }

    /**
     * The boxed Long parameters let each report kind leave its unused ids null in the report
     * model.
     */
    private static void sendReport(long userId
            , long contentId
            , Long commentId
            , Long forwardId
            , TiCallback<Boolean> callback) {

        // An inline worker that, unlike the others here, answers false rather than null on every
        // failure, a rejected submit included.
        if (!SocialConnector.Instance.submit(new BaseWorker() {
            @Override
            public void work(TiConnection conn) {
                if (conn != null && conn.isConnected()) {
                    TiRequest req = new TiRequest(TiRequestMethod.Service);
                    req.setEvent(254);

                    TiReportModel report = new TiReportModel();
                    report.userId = userId;
                    report.contentId = contentId;
                    report.commentId = commentId;
                    report.forwardId = forwardId;

                    // The report travels as a header 10 object, and the request gets no body.
                    req.addHeader(report, (byte) 10);

                    TiTransaction trans = conn.createTransaction(req);
                    trans.setEvent(new TiEventTransaction() {
                        @Override
                        public void responseReceived(TiTransaction tiTransaction, TiResponse tiResponse) {
                            // Any response code other than OK counts as failure.
                            callback.process(tiResponse.getResponseCode() == TiResponseCode.OK);
                        }

                        @Override
                        public void timeOut(TiTransaction tiTransaction) {
                            callback.process(false);
                        }
                    });

                    trans.sendRequest();
                } else {
                    callback.process(false);
                }
            }
        })) {
            callback.process(false);
        }
    }

    ///////////////////////////services/////////////////////////
    public static final int SERVICE_GET_MY_ACTIVITIES = 192;

    public static void getMyActivities(long activityid, TiCallback<ArrayList<TiActivityInfo>> callback) {
        TiRequest svc = new TiRequest(TiRequestMethod.Service);
        svc.setEvent(SERVICE_GET_MY_ACTIVITIES);
        // An activityid of 0 is sent as Long.MAX_VALUE; any other value is sent unchanged.
        svc.addHeader(TiHeaderType.Index, activityid == 0 ? Long.MAX_VALUE : activityid);

        final TiBroadcast broadcast = TiBroadcast.create(svc);

        // Shared by every reply to this one broadcast, so results from several Pending replies
        // pile up in arrival order.
        final ArrayList<TiActivityInfo> infos = new ArrayList<>();

        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // Pending replies carry batches of header 10 entries; entries that fail to decode
                // come back null and are skipped.
                if (rsp.getResponseCode() == TiResponseCode.Pending) {
                    ArrayList<TiHeader> list = rsp.getHeaders((byte) 10);
                    for (TiHeader header : list) {
                        TiActivityInfo info = TiObjectConverter.getObject(TiActivityInfo.class, header.getValue());
                        if(info != null) {
                            infos.add(info);
                        }
                    }
                } else if (rsp.getResponseCode() == TiResponseCode.OK) {
                    // OK ends the stream and delivers everything gathered, which may be an empty
                    // list.
                    callback.process(infos);
                } else {
                    // Any other code discards what was gathered so far and reports null.
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(null);
            }
        });

        broadcast.sendRequest();
    }

    public static final int SERVICE_GET_MY_SUBORDINATES = 193;

    public static void getMySubordinates(TiCallback<ArrayList<TiSubordinateInfo>> callback) {
        TiRequest svc = new TiRequest(TiRequestMethod.Service);
        // No Index header is added, so unlike the other two queries this one sends no starting
        // value.
        svc.setEvent(SERVICE_GET_MY_SUBORDINATES);

        final TiBroadcast broadcast = TiBroadcast.create(svc);

        final ArrayList<TiSubordinateInfo> infos = new ArrayList<>();

        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if (rsp.getResponseCode() == TiResponseCode.Pending) {
                    ArrayList<TiHeader> list = rsp.getHeaders((byte) 10);
                    for (TiHeader header : list) {
                        TiSubordinateInfo info = TiObjectConverter.getObject(TiSubordinateInfo.class, header.getValue());
                        if(info != null) {
                            infos.add(info);
                        }
                    }
                } else if (rsp.getResponseCode() == TiResponseCode.OK) {
                    // As above, the OK reply delivers the accumulated list and any other code
                    // gives null.
                    callback.process(infos);
                } else {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(null);
            }
        });

        broadcast.sendRequest();
    }

    public static final int SERVICE_GET_MY_SCENE_SIGNUPINFOS = 194;

    public static void getMySceneSignupInfos(Long sceneid
            , TiDoubleCallback<Long, ArrayList<TiSceneSignupInfo>> callback) {
        TiRequest svc = new TiRequest(TiRequestMethod.Service);
        svc.setEvent(SERVICE_GET_MY_SCENE_SIGNUPINFOS);
        // A null sceneid is sent as Long.MAX_VALUE.
        svc.addHeader(TiHeaderType.Index, sceneid == null ? Long.MAX_VALUE : sceneid.longValue());

        final TiBroadcast broadcast = TiBroadcast.create(svc);

        final ArrayList<TiSceneSignupInfo> infos = new ArrayList<>();

        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if (rsp.getResponseCode() == TiResponseCode.Pending) {
                    ArrayList<TiHeader> list = rsp.getHeaders((byte) 10);
                    for (TiHeader header : list) {
                        TiSceneSignupInfo info = TiObjectConverter.getObject(TiSceneSignupInfo.class, header.getValue());
                        if(info != null) {
                            infos.add(info);
                        }
                    }
                } else if (rsp.getResponseCode() == TiResponseCode.OK) {
                    // The id defaults to -1 when the final reply has no Index header; otherwise
                    // that header's value goes to the callback along with the list.
                    long id = -1;
                    if(rsp.getHeader(TiHeaderType.Index) != null) {
                        id = rsp.getHeader(TiHeaderType.Index).getLong();
                    }

                    callback.process(id, infos);
                } else {
                    // Failure passes null for both the id and the list, so callers can tell it
                    // apart from an OK reply whose id is -1.
                    callback.process(null, null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                // A timeout likewise gives null for both values, and any partial list is dropped.
                callback.process(null, null);
            }
        });

        broadcast.sendRequest();
    }
}
