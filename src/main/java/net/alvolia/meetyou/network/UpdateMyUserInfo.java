/*
 * Sends the logged-in user's current profile, serialized from LoginInfo, as a broadcast service
 * request, and reports true only on an OK reply.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

public class UpdateMyUserInfo {
    public static void process(TiCallback<Boolean> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_UPDATE_MY_USER_INFO);
        // The body is serialized at call time, so later edits to userInfo are not part of this
        // request.
        request.setBody(TiObjectConverter.getBytes(LoginInfo.getInstance().userInfo));

        TiBroadcast trans = TiBroadcast.create(request);
        trans.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if (rsp.getResponseCode() == TiResponseCode.OK) {
                    // The init step is reset to 0 before the callback runs, so the callback
                    // already sees the reset.
                    LoginInfo.getInstance().setInitStep(0);
                    callback.process(true);
                    return;
                }
                // Any other response code, like a timeout, gives false and leaves the init step as
                // it was.
                callback.process(false);
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });

        trans.sendRequest();
    }
}
