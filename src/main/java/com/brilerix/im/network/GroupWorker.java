/*
 * Fetches one group member, the full member list with group info, or message history, and caches
 * the results in the local group databases; it also turns group notifications into display text.
 * Each fetch builds a GroupService request with the group id under the To header, puts an
 * anonymous handler on a new transaction and sends it. The handler writes to TiGroupDb or
 * TiGroupMessageDb before it calls the callback. Multi-part replies arrive as Pending responses
 * followed by a final code, so a handler can run several times for one request, and a timeout
 * always gives the callback null.
 */
package com.brilerix.im.network;

import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.application.HuiyouApplication;

public class GroupWorker {
    /**
     * Sends event 4 with header 9 set to the user id. The reply's header 10 is decoded as a
     * TiGroupMember, stored, then passed on; a missing header, a failed decode or a timeout gives
     * null.
     */
    public static void getGroupMember(TiConnection conn, final long groupId, long userId, final TiCallback<TiGroupMember> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader(TiHeaderType.To, groupId);
        request.addHeader((byte) 9, userId);
        request.setEvent(4);
        TiTransaction t = conn.createTransaction(request);
        t.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                TiHeader h = rsp.getHeader((byte) 10);
                if (h != null) {
                    // The group id used for storage comes from the reply's To header and shadows
                    // the groupId parameter.
                    Long groupId = rsp.getHeader(TiHeaderType.To).getLong();
                    TiGroupMember member =
                            TiObjectConverter.getObject(TiGroupMember.class, h.getValue());
                    if (member != null) {
                        TiGroupDb.replaceGroupMember(HuiyouApplication.getInstance(), groupId, member);
                        callback.process(member);
                    } else {
                        callback.process(null);
                    }
                } else {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.process(null);
            }
        });
        t.sendRequest();
    }

    /**
     * Streams the member list: each Pending reply adds its header-10 members to a list, and the
     * final OK reply's body holds the group info, which replaces the stored group and members.
     * Event 3 is sent when resetMessagePos is true, otherwise event 4.
     */
    public static void getGroupMembers(TiConnection conn, final long groupId, final boolean resetMessagePos, final TiCallback<ArrayList<TiGroupMember>> callback){
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader(TiHeaderType.To, groupId);
        if (resetMessagePos) {
            request.setEvent(3);
        }
        else
            request.setEvent(4);
        TiTransaction t = conn.createTransaction(request);
        // Created once per call and filled across all Pending replies, so the OK branch sees every
        // member received for this request.
        final ArrayList<TiGroupMember> members = new ArrayList<>();
        t.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                if (rsp.getResponseCode() == TiResponseCode.Pending) {
                    Long groupId = rsp.getHeader(TiHeaderType.To).getLong();
                    ArrayList<TiHeader> list = rsp.getHeaders((byte) 10);
                    for (TiHeader h : list) {
                        TiGroupMember member =
                                TiObjectConverter.getObject(TiGroupMember.class, h.getValue());
                        // Entries that fail to decode are skipped, so the list can be shorter than
                        // the headers received.
                        if (member != null) {
                            members.add(member);
                        }
                    }
                }
                else if (rsp.getResponseCode() == TiResponseCode.OK) {
                    if (rsp.getBody() != null) {
                        TiGroupInfo groupInfo = TiObjectConverter.getObject(TiGroupInfo.class, rsp.getBody().getValue());
                        // The Index header is read only when resetMessagePos was requested;
                        // otherwise messagePos keeps the value decoded from the body.
                        if (resetMessagePos && groupInfo != null){
                            groupInfo.messagePos = rsp.getHeader(TiHeaderType.Index).getLong();
                        }
                        if (groupInfo != null) {
                            if (groupInfo.name == null || groupInfo.name.isEmpty()) {
                                // fall back to "<creator>创建的群", then to "群组<id>"
                                for (TiGroupMember member : members) {
                                    if (member.level == 1) {
                                        groupInfo.name = member.getNickName() + "创建的群";
                                        break;
                                    }
                                }
                                if (groupInfo.name == null || groupInfo.name.isEmpty()) {
                                    // For example, a group with id 42, no name and no level-1
                                    // member ends up named 群组42.
                                    groupInfo.name = "群组" + groupInfo.id;
                                }
                            }
                            TiGroupDb.replaceGroupInfo(HuiyouApplication.getInstance(), groupInfo);
                        }
                    }
                    // Clear then insert replaces the cached member list as a whole, so members
                    // missing from this reply drop out; this also runs when the body is missing.
                    TiGroupDb.clearGroupMembers(HuiyouApplication.getInstance(), groupId);
                    TiGroupDb.insertGroupMembers(HuiyouApplication.getInstance(), groupId, members);
                    callback.process(members);
                } else {
                    // Any final code other than OK gives null and leaves the cached members
                    // untouched.
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiTransaction tiTransaction) {
                callback.process(null);
            }
        });
        t.sendRequest();
    }

    /**
     * Pulls group message history with event 64, the starting message id under Index and the limit
     * under header 7. Each Pending reply holds one serialized message, which is stored and then
     * reported by passing the response code. The final code is reported as well, so the callback
     * runs once per message plus once at the end.
     */
    public static void getMessage(TiConnection conn, final Long groupId, final Long messageId, Long limit, final TiCallback<Byte> callback) {
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader(TiHeaderType.To, groupId.longValue());
        request.setEvent(64);
        request.addHeader(TiHeaderType.Index, messageId.longValue());
        // A negative limit is taken from the cached group as messagePos minus 21, floored at 0.
        // messagePos 100 sends 79, and messagePos 10 gives -11 and sends 0. With no cached group
        // the negative input is also floored to 0.
        if (limit < 0L) {
            TiGroupInfo g = TiGroupDb.getGroupInfo(HuiyouApplication.getInstance(), groupId);
            if (!g.isNull)
                limit = g.messagePos - 21L;
            if (limit < 0L)
                limit = 0L;
        }
        request.addHeader((byte) 7, limit.longValue());
        TiTransaction t = conn.createTransaction(request);
        final long userId = LoginInfo.getInstance().userId;
        t.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {
                if (rsp.getResponseCode() == TiResponseCode.Pending) {
                    TiRequest message = (TiRequest)TiMessageParser.parse(rsp.getBody().getValue());
                    if (message.getMethod() == TiRequestMethod.GroupNotify) {
                        message.setBody(createBodyFromGroupNotify(message));
                    }
                    // A message whose header 3 equals the current user id is stored as sent; a
                    // missing header 3 or any other value stores it as received.
                    if (message.getHeader((byte) 3) != null &&
                            message.getHeader((byte) 3).getLong() == userId) {
                        TiGroupMessageDb.insertSend(HuiyouApplication.getInstance(), message, false);
                    } else {
                        TiGroupMessageDb.insertRecv(HuiyouApplication.getInstance(), message, false);
                    }
                    callback.process(rsp.getResponseCode());
                } else
                    callback.process(rsp.getResponseCode());
            }

            @Override
            public void timeOut(TiTransaction trans) {
                callback.process(null);
            }
        });
        t.sendRequest();
    }
    /**
     * Builds a notification as one string: actor, verb phrase, object names, trailing phrase. The
     * actor comes from header 3: the current user and id -1 get fixed literals. Anyone else is
     * looked up among the members of the group named by the From header, and a placeholder built
     * from the id is used when that lookup fails. The event number picks the wording, and an event
     * outside 1 to 7 leaves the other parts empty, so the result is just the actor.
     */
    public static String createBodyFromGroupNotify(TiRequest req) {
        TiHeader header = req.getHeader((byte) 10);
        // Stays null when header 10 is absent; events 1 to 4 and 7 decode their one object from
        // this value.
        byte[] bytes = null;
        if (header != null) {
            bytes = header.getValue();
        }
        String from;
        String do_what = "";
        String to = "";
        String then_result = "";
        long sourceId = req.getHeader((byte) 3).getLong();
        if (sourceId == LoginInfo.getInstance().userId) {
            from = "你";
        }
        else if (sourceId == -1){
            from = "管理员";
        }
        else {
            TiGroupMember member = TiGroupDb.getGroupMember(HuiyouApplication.getInstance(),
                    req.getHeader(TiHeaderType.From).getLong(),
                    sourceId);
            if (member == null) {
                member = new TiGroupMember();
                // For source id 123 this gives 社群家#123, so unknown senders still get a distinct
                // name.
                member.nickName = "社群家#" + sourceId;
            }
            from = member.getNickName();
        }

        switch (req.getEvent()) {
            // The verb literals carry their own surrounding spaces; for actor A and member B,
            // event 3 renders "A 授予了 B 群聊管理权限".
            case 1:
                do_what = " 将群聊名称更改为 ";
                TiGroupInfo info = TiObjectConverter.getObject(TiGroupInfo.class, bytes);
                to = info.name;
                break;
            case 2:
                do_what = " 将群聊创建者权限转让给了 ";
                TiGroupMember member = TiObjectConverter.getObject(TiGroupMember.class, bytes);
                to = member.getNickName();
                break;
            case 3:
                do_what = " 授予了 ";
                then_result = " 群聊管理权限";
                member = TiObjectConverter.getObject(TiGroupMember.class, bytes);
                to = member.getNickName();
                break;
            case 4:
                do_what = " 取消了 ";
                then_result = " 群聊管理权限";
                member = TiObjectConverter.getObject(TiGroupMember.class, bytes);
                to = member.getNickName();
                break;
            case 5:
                do_what = " 将 ";
                then_result = " 加入了群聊";
                // Each header-10 entry names one member, and the names are joined with ", " in
                // header order.
                for (TiHeader h : req.getHeaders((byte) 10)) {
                    member = TiObjectConverter.getObject(TiGroupMember.class, h.getValue());
                    if (to.length() > 0)
                        to = to + ", " + member.getNickName();
                    else to = member.getNickName();
                }
                break;
            case 6:
                do_what = " 将 ";
                then_result = " 移出了群聊";
                // Names are appended as in event 5, except for an entry whose user id equals the
                // source id, which rewrites the sentence. If the sender is the only entry, the
                // result is their nickname followed by the leave literal.
                for (TiHeader h : req.getHeaders((byte) 10)) {
                    member = TiObjectConverter.getObject(TiGroupMember.class, h.getValue());
                    if (member.userId == sourceId) {
                        // the sender removed themselves: the member left the group
                        from = member.getNickName();
                        do_what = "";
                        to = "";
                        then_result = "退出了群聊";
                        continue;
                    }
                    if (to.length() > 0)
                        to = to + ", " + member.getNickName();
                    else to = member.getNickName();
                }
                break;
            case 7:
                do_what = " 修改了 ";
                then_result = " 的群聊名片";
                member = TiObjectConverter.getObject(TiGroupMember.class, bytes);
                // When members edit their own card, a reflexive literal replaces the nickname.
                if (member.userId == sourceId) {
                    to = "自己";
                }
                else
                    to = member.getNickName();
                break;
        }

        return from + do_what + to + then_result;
    }
}
