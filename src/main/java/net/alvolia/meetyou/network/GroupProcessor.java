/*
 * Sends each group operation as one GroupService request through a TiBroadcast, chosen by the
 * event number set on the request. The group id travels in the To header and user ids in repeated
 * header 9 entries. Each method builds the request, attaches the listener and calls sendRequest
 * last, so the listener is in place before any response can come back. Results reach the caller
 * asynchronously: a boolean for plain commands, the new group for creation and the collected ids
 * for the member query. A timeout gives null or false.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiUserInfo;

public class GroupProcessor {
    /**
     * Puts the caller's own id in header 2, every other listed user in header 9, and a TiGroupInfo
     * in header 10 whose name is built from the creator's nickname.
     */
    public static void createGroup(ArrayList<TiUserInfo> list, final TiCallback<TiGroupInfo> callback) {
        final TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader((byte) 2, LoginInfo.getInstance().userId);
        req.setEvent(1);
        final TiGroupInfo group = new TiGroupInfo();
        for (TiUserInfo u : list) {
            // The creator already travels in header 2, so it is filtered out of the member
            // headers; e.g. list ids 5 and 7 with own userId 5 yield a single header 9 entry
            // holding 7.
            if (u.userId != LoginInfo.getInstance().userId)
                req.addHeader((byte) 9, u.userId);
        }
        // The group object has no id yet; the Key header of an OK response supplies it in the
        // listener below.
        group.name = LoginInfo.getInstance().userInfo.getNickName() + "创建的群";
        req.addHeader(group, (byte) 10);

        final TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if (rsp.getResponseCode() == TiResponseCode.OK) {
                    // The same captured group object is completed and passed on. On any non-OK
                    // code the caller gets null instead, never a group without an id.
                    group.id = rsp.getHeader(TiHeaderType.Key).getLong();
                    callback.process(group);
                } else {
                    callback.process(null);
                }

            }

            @Override
            public void timeOut(final TiBroadcast trans) {
                callback.process(null);
            }
        });
        broadcast.sendRequest();
    }

    /**
     * Each -13 response adds its header-9 ids to one shared list. That list is handed to the
     * callback only when a -16 response arrives. Any other code or a timeout yields null.
     */
    public static void getGroupMembers(long groupId, final TiCallback<ArrayList<Long>> callback) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader(TiHeaderType.To, groupId);
        req.setEvent(4);

        TiBroadcast broadcast = TiBroadcast.create(req);

        // This list is shared by every response of this one broadcast, so ids from several pending
        // responses accumulate. Each call creates its own list.
        final ArrayList<Long> list = new ArrayList<>();

        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if (rsp.getResponseCode() == TiResponseCode.Pending) {
                    ArrayList<TiHeader> userIdHeaders = rsp.getHeaders((byte) 9);
                    for (TiHeader index : userIdHeaders)
                        list.add(index.getLong());
                } else if (rsp.getResponseCode() == TiResponseCode.OK) {
                    callback.process(list);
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

    /**
     * True only for an OK code. Any other code and a timeout both give false, so a refusal and a
     * lost answer look the same to the caller.
     */
    public static void deleteGroup(long groupId, final TiCallback<Boolean> callback) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader(TiHeaderType.To, groupId);
        req.setEvent(15);

        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                callback.process(rsp.getResponseCode() == TiResponseCode.OK);
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });
        broadcast.sendRequest();
    }

    /**
     * Event 64 carries the message id in header 9. The callback learns only whether the server
     * answered OK; no message content is returned here.
     */
    public static void getGroupMessage(long groupId, long messageId, final TiCallback<Boolean> callback) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader(TiHeaderType.To, groupId);
        req.setEvent(64);
        req.addHeader((byte) 9, messageId);

        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                callback.process(rsp.getResponseCode() == TiResponseCode.OK);
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });
        broadcast.sendRequest();
    }

    /**
     * Adds one header 9 per user id; an empty list still sends the request, just with no user
     * headers.
     */
    public static void inviteGroupMember(long groupId, ArrayList<Long> userIdArray, final TiCallback<Boolean> callback) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader(TiHeaderType.To, groupId);
        req.setEvent(32);
        for (long userId : userIdArray) {
            req.addHeader((byte) 9, userId);
        }

        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                callback.process(rsp.getResponseCode() == TiResponseCode.OK);
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });
        broadcast.sendRequest();

    }


    /**
     * Same header layout as inviteGroupMember, under event 33, with the same true-on-OK and
     * false-on-timeout mapping.
     */
    public static void kickGroupMember(long groupId, ArrayList<Long> userIdArray, final TiCallback<Boolean> callback) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader(TiHeaderType.To, groupId);
        req.setEvent(33);
        for (long userId : userIdArray) {
            req.addHeader((byte) 9, userId);
        }

        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                callback.process(rsp.getResponseCode() == TiResponseCode.OK);
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });
        broadcast.sendRequest();

    }


    /**
     * Only the group id is sent as a header; no user id is added to this request.
     */
    public static void quitGroup(long groupId, final TiCallback<Boolean> callback) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader(TiHeaderType.To, groupId);
        req.setEvent(63);

        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                callback.process(rsp.getResponseCode() == TiResponseCode.OK);
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });
        broadcast.sendRequest();

    }

    /**
     * The whole TiGroupInfo goes into header 10, the same slot createGroup uses for the new
     * group's data.
     */
    public static void setGroupInfo(long groupId, TiGroupInfo info, final TiCallback<Boolean> callback) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader(TiHeaderType.To, groupId);
        req.setEvent(34);
        req.addHeader(info, (byte) 10);

        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                callback.process(rsp.getResponseCode() == TiResponseCode.OK);
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });
        broadcast.sendRequest();

    }


}
