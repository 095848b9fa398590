/*
 * Handles requests that the server pushes over a connection and turns them into local database
 * writes, login-state updates and remote broadcasts. The single entry point, transactionCreated,
 * switches first on the request method and then on the event code. It reads typed or numbered
 * headers and answers the transaction, either at once or only after asynchronous user, group or
 * member lookups whose callbacks capture the request and the transaction. Shared state lives in
 * the LoginInfo singleton, the app databases and the TiUserInfoMap cache. When the connection
 * drops, disconnected marks the messenger offline and starts a new connection straight away.
 */
package com.brilerix.im.network;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.model.TiContactObj;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionReceived;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.db.TiSocialNotifyDb;
import net.alvolia.meetyou.models.TiSocialNotify;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;

/**
 * Holds no per-instance state apart from constants. Everything a handler needs comes from the
 * incoming request, its transaction or the singletons it reads.
 */
public class TiMessengerEvent implements TiTransactionReceived {
    /**
     * Shared handler instance, created when the class is loaded.
     */
    public static TiMessengerEvent Instance = new TiMessengerEvent();

    /**
     * Contact event codes. For the three request events, the event minus 96 gives the type stored
     * with the friend request: add 97 gives 1, accept 98 gives 2, reject 99 gives 3.
     */
    public static final int ADD_CONTACT = 97;
    public static final int ACCEPT_CONTACT = 98;
    public static final int REJECT_CONTACT = 99;
    public static final int DELETE_CONTACT = 100;
    public static final int BLOCK_CONTACT = 101;
    public static final int GET_CONTACT_LIST = 102;
    public static final int GET_BLOCK_LIST = 103;
    //会议新人加入
    public static final int CALL_CONFERENCE_NEW_JOINED = 146;
    //会议人离开
    public static final int CALL_CONFERENCE_LEAVED = 147;


    /**
     * Dispatches each incoming transaction. Most branches answer t exactly once, but some answer
     * only inside callbacks that run after this method has returned.
     */
    @Override
    public void transactionCreated(TiConnection connection, final TiTransaction t) {
        // Declared final so the anonymous callbacks below can still read the request after this
        // method returns. Several branches overwrite its body before they store it.
        final TiRequest r = t.getRequest();
        switch (r.getMethod()) {
            case TiRequestMethod.Notify:
                switch (r.getEvent()) {
                    case 1:{
                        // The acknowledgement goes out before any parsing, so the server gets a
                        // reply even when header 10 is absent.
                        t.sendResponse();
                        TiHeader userInfoHeader = r.getHeader((byte) 10);
                        if (userInfoHeader != null) {
                            TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, userInfoHeader.getValue());
                            // Replaces the cached user info and saves it before broadcasting, so
                            // the stored copy is already updated when the broadcast is sent.
                            LoginInfo.getInstance().userInfo = userInfo;
                            LoginInfo.saveInstance();
                            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.SELF_USER_INFO_UPDATED, TiObjectConverter.getMessage(userInfo));
                        }
                    }
                    break;
                    //收到群聊或公会通知
                    case 16: {
                        // Without header 10 there is no group object to work with. The request is
                        // acknowledged plainly, and the return leaves the whole method.
                        if(r.getHeader((byte) 10)==null)
                        {
                            t.sendResponse();
                            return;
                        }
                        final TiGroupInfo groupInfo= TiObjectConverter.getObject(TiGroupInfo.class,r.getHeader((byte) 10).getValue());
                        //加入公会默认添加到会话列表顶部
                        if(groupInfo.id<9000000000000L){
                            TiChatListModel model=new TiChatListModel();
                            model.sessionId=groupInfo.id;
                            model.sourceId=LoginInfo.getInstance().userId;
                            model.isTop=1;
                            model.dateTime=System.currentTimeMillis();
                            TiChatListDb.update(HuiyouApplication.getInstance(),model);
                        }
                        // The reply to t is deferred: it is sent only inside the nested callbacks,
                        // after the member list has loaded and the follow-up request has been
                        // answered or has timed out.
                        GroupWorker.getGroupMembers(t.getConnection(),groupInfo.id, false, new TiCallback() {
                            @Override
                            public void process(Object data) {
                                handleGroupMembersLoaded((ArrayList<TiGroupMember>) data);
                            }

                            public void handleGroupMembersLoaded(final ArrayList<TiGroupMember> tiGroupMembers) {
                                if (tiGroupMembers != null) {
                                    // Once members are known, sends a GroupService request with
                                    // event 48 addressed to the group. The Index header of its
                                    // response is what the group's messagePos is set to.
                                    TiRequest requst=new TiRequest(TiRequestMethod.GroupService);
                                    requst.addHeader(TiHeaderType.Event, 48);
                                    requst.addHeader(TiHeaderType.To,groupInfo.id);
                                    TiTransaction accept=t.getConnection().createTransaction(requst);
                                    accept.setEvent(new TiEventTransaction() {
                                        @Override
                                        public void responseReceived(TiTransaction accptTrans, TiResponse res) {
                                            if (res.getResponseCode() == TiResponseCode.OK) {
                                                // Reads the stored group row, sets messagePos from
                                                // the response's Index header and writes the row
                                                // back. Only after that is the original notify
                                                // answered and the join broadcast.
                                                TiGroupInfo info = TiGroupDb.getGroupInfo(HuiyouApplication.getInstance(), groupInfo.id);
                                                info.messagePos=res.getHeader(TiHeaderType.Index).getLong();
                                                TiGroupDb.replaceGroupInfo(HuiyouApplication.getInstance(), info);
                                                t.sendResponse();
                                                TiBroadcast.sendRemoteBroadcast(TiBroadcastType.NEW_GROUP_JOINED, TiObjectConverter.getMessage(groupInfo));
                                                // Header 3 on the original notify triggers a local
                                                // join notice in the group's message history.
                                                if(r.getHeader((byte) 3)!=null)
                                                {
                                                    TiRequest q=new TiRequest(TiRequestMethod.Notify);
                                                    // Copies every header except Index, then appends the
                                                    // Index from the event-48 response. This puts the
                                                    // local notice at the same position that was just
                                                    // stored as messagePos.
                                                    for (TiHeader h:r.getHeaders())
                                                    {
                                                        if(h.getType()!=TiHeaderType.Index)
                                                            q.addHeader(h);
                                                    }
                                                    q.addHeader(TiHeaderType.Index, res.getHeader(TiHeaderType.Index).getLong());
                                                    // A value of -1 produces the fixed text meaning you
                                                    // were added by an administrator. Any other value is
                                                    // looked up as the user whose nickname goes into the
                                                    // text.
                                                    if(r.getHeader((byte) 3).getLong()==-1)
                                                    {
                                                        q.setBody("你被管理员加入了群聊");
                                                        TiGroupMessageDb.insertRecv(HuiyouApplication.getInstance(),q,true);
                                                    }
                                                    else
                                                    {
                                                        TiUserInfo u=TiUserInfoMap.get(r.getHeader((byte) 3).getLong());
                                                        // A cached nickname is used directly when needLoad
                                                        // is false. Otherwise the user is loaded
                                                        // asynchronously, and the notice is stored whenever
                                                        // that callback fires, which can be after t has
                                                        // already been answered.
                                                        if(!u.needLoad) {
                                                            q.setBody("你被" + u.getNickName() + "加入了群聊");
                                                            TiGroupMessageDb.insertRecv(HuiyouApplication.getInstance(), q,true);
                                                        }
                                                        else {
                                                            TiUserInfoMap.load(r.getHeader((byte) 3).getLong(), new TiCallback() {
                                                                @Override
                                                                public void process(Object data) {
                                                                    handleUserInfoLoaded((TiUserInfo)data);
                                                                }
                                                                public void handleUserInfoLoaded(TiUserInfo userinfo) {
                                                                    q.setBody("你被" + userinfo.getNickName() + "加入了群聊");
                                                                    TiGroupMessageDb.insertRecv(HuiyouApplication.getInstance(), q,true);
                                                                }

                                                            });

                                                        }

                                                    }
                                                }
                                            } else {
                                                // A non-OK reply to the event-48 request still
                                                // answers the notify with OK, but without updating
                                                // messagePos, broadcasting or storing a notice.
                                                t.sendResponse(TiResponseCode.OK);
                                            }

                                        }
                                        @Override
                                        public void timeOut(TiTransaction trans) {

                                            // If the event-48 request times out, the original
                                            // notify is answered with Error.
                                            t.sendResponse(TiResponseCode.Error);
                                        }
                                    });
                                    accept.sendRequest();
                                }
                                else {
                                    // A null member list answers with Error and sends no event-48
                                    // request.
                                    t.sendResponse(TiResponseCode.Error);
                                }
                            }
                        });
                    }
                    break;


                    //退出和解散要做清除聊天记录操作
                    case 17:
                    case 18: {
                        // Both events carry the group id in From. Messages, the group row and the
                        // group's chat-list entry are removed first, and the acknowledgement is
                        // sent only after the local cleanup.
                        long groupId= r.getHeader(TiHeaderType.From).getLong();
                        TiGroupMessageDb.deleteAll(TiMessengerService.getInstance(), groupId);
                        TiGroupDb.deleteGroup(TiMessengerService.getInstance(), groupId);
                        TiChatListModel model = TiChatListDb.getChatListModel(TiMessengerService.getInstance(), groupId, true);
                        TiChatListDb.delete(TiMessengerService.getInstance(), model);
                        t.sendResponse();
                    }
                    break;
                    case CALL_CONFERENCE_NEW_JOINED:{
                        // Only the Key header and header 9 are forwarded. The message event is set
                        // to this case's code before the broadcast.
                        TiMessage message = new TiMessage((byte) 1);
                        message.setEvent(CALL_CONFERENCE_NEW_JOINED);//会议新人加入
                        message.addHeader(r.getHeader(TiHeaderType.Key));
                        message.addHeader(r.getHeader((byte) 9));
                        TiBroadcast.sendRemoteBroadcast(CALL_CONFERENCE_NEW_JOINED, message);
                        t.sendResponse(TiResponseCode.OK);
                    }break;

                    case CALL_CONFERENCE_LEAVED:{
                        // Builds the same shape of message as the join case, with its event set to
                        // the leave code.
                        TiMessage message = new TiMessage((byte) 1);
                        message.setEvent(CALL_CONFERENCE_LEAVED);//会议人员离开
                        message.addHeader(r.getHeader(TiHeaderType.Key));
                        message.addHeader(r.getHeader((byte) 9));
                        TiBroadcast.sendRemoteBroadcast(CALL_CONFERENCE_NEW_JOINED, message);
                        t.sendResponse(TiResponseCode.OK);
                    }break;
                    case ADD_CONTACT:
                    case ACCEPT_CONTACT:
                    case REJECT_CONTACT: {
                        // Reads sender, stream index and event now, as finals, so the asynchronous
                        // callback uses this request's values.
                        final long userId = r.getHeader(TiHeaderType.From).getLong();
                        final long streamPos = r.getHeader(TiHeaderType.Index).getLong();
                        final int event = r.getEvent();
                        // t is answered only after the sender's user info has been fetched. A null
                        // result is still answered OK, but nothing is stored.
                        GetUserInfoWorker.process(userId, connection, new TiCallback() {
                            @Override
                            public void process(Object data) {
                                handleUserInfoLoaded((TiUserInfo) data);
                            }

                            public void handleUserInfoLoaded(TiUserInfo userInfo) {
                                if (userInfo != null) {
                                    TiBody body = r.getBody();
                                    // A request without a body is stored with an empty request
                                    // message.
                                    String requestmsg = "";
                                    if (body != null) {
                                        requestmsg = body.getString();
                                    }
                                    // An accept stores the request with flag 1 and type 2 (98
                                    // minus 96). If header 10 carries a contact object, its mobile
                                    // number is copied onto the user, the user is saved as a
                                    // friend, and the request body is stored as a chat message
                                    // from that user.
                                    if(event ==ACCEPT_CONTACT) {
                                        TiFriendsDb.insertRequest(TiMessengerService.getInstance(), userInfo, 1,event-96, streamPos, requestmsg);
                                        if (r.getHeader((byte) 10)!= null)
                                        {
                                            TiContactObj obj = TiObjectConverter.getObject(TiContactObj.class, r.getHeader((byte) 10).getValue());
                                            userInfo.mobileNo = obj.mobileNo;
                                            TiFriendsDb.insertFriend(TiMessengerService.getInstance(), userInfo);
                                        TiRequest msg = new TiRequest(TiRequestMethod.Notify);
                                        msg.addHeader(r.getHeader(TiHeaderType.From));
                                        msg.addHeader(r.getHeader(TiHeaderType.Time));
                                        // The stored chat message gets a freshly generated random
                                        // Key as its message id. From and Time are copied from the
                                        // request.
                                        byte[] msgId = TiHelperDigest.getRandomKey();
                                        msg.addHeader(TiHeaderType.Key, msgId);
                                        msg.setBody(r.getBody());
                                        TiChatMessageDb.insertRecv(TiMessengerService.getInstance(), userInfo.userId, TiChatMessageType.MESSAGE, msgId, msg,r.getHeader(TiHeaderType.Time).getLong());
                                        }
                                    }
                                    else if(event ==ADD_CONTACT){
                                        // An add stores the request with flag 0 and type 1. It
                                        // then sets and saves the new-contact reminder mark and
                                        // broadcasts MAIN_REMINDER_UPDATE with event 3.
                                        TiFriendsDb.insertRequest(TiMessengerService.getInstance(), userInfo, 0,event-96, streamPos, requestmsg);
                                        LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_NEW_CONTACT, true);
                                        LoginInfo.saveInstance();
                                        TiMessage mark= new TiMessage((byte) 1);
                                        mark.setEvent(3);
                                        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.MAIN_REMINDER_UPDATE,mark);
                                    }
                                    else {
                                        // A reject stores the request with flag 0 and type 3, and
                                        // raises no reminder.
                                        TiFriendsDb.insertRequest(TiMessengerService.getInstance(), userInfo, 0,event-96, streamPos, requestmsg);
                                    }

                                    t.sendResponse(TiResponseCode.OK);
                                } else {
                                    t.sendResponse(TiResponseCode.OK);
                                }
                            }
                        });

                    }
                    break;


                    case DELETE_CONTACT: {
                        // The contact object in header 10 identifies which friend row to update
                        // with the values 1 and 98 and a null last argument. The OK reply is sent
                        // only inside this check.
                        if (r.getHeader((byte) 10)!= null)
                        {
                            TiContactObj obj = TiObjectConverter.getObject(TiContactObj.class, r.getHeader((byte) 10).getValue());
                            TiFriendsDb.updateUserInfo(TiMessengerService.getInstance(), obj.userId,
                                    1,
                                    98,
                                    null);
                            t.sendResponse(TiResponseCode.OK);
                        }
                    }
                    break;
                    case 135: {
                        // Only the From header is forwarded in the unread-state broadcast.
                        TiMessage message = new TiMessage((byte) 1);
                        message.addHeader(r.getHeader(TiHeaderType.From));
                        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.UNREAD_GUILD_STATE, message);
                        t.sendResponse();
                    }
                    break;
                    case 32: {
                        // Builds the notification from From, Type, header 9, Key, Time and the raw
                        // bytes of header 10. The comment text comes from the body when present,
                        // and every header is read without a null check.
                        TiSocialNotify notify = new TiSocialNotify();
                        notify.fromId = r.getHeader(TiHeaderType.From).getLong();
                        notify.type = r.getHeader(TiHeaderType.Type).getInt();
                        notify.commentId = r.getHeader((byte) 9).getLong();
                        notify.contentId = r.getHeader(TiHeaderType.Key).getLong();
                        if (r.getBody() != null) {
                            notify.comment = r.getBody().getString();
                        }
                        notify.socialContent = r.getHeader((byte) 10).getValue();
                        notify.dateTime = r.getHeader(TiHeaderType.Time).getLong();
                        TiSocialNotifyDb.insertNotify(HuiyouApplication.getInstance(),notify);
                        t.sendResponse(TiResponseCode.OK);
                    }
                    break;
                    case 31: {
                        // Answered first. Then the at-notify state of the chat-list entry for the
                        // group in From is updated.
                        t.sendResponse();
                        long groupId=r.getHeader(TiHeaderType.From).getLong();
                        TiChatListDb.updateAtNotify(TiMessengerService.getInstance(), groupId);
                    }
                    break;
                    case 176: {
                        // Forwards header 10 unchanged as broadcast 24 and replies with code -16
                        // rather than OK.
                        if (r.getHeader((byte) 10) != null) {
                            TiMessage message = new TiMessage((byte) 1);
                            message.addHeader(r.getHeader((byte) 10));
                            TiBroadcast.sendRemoteBroadcast(24, message);
                            t.sendResponse((byte) -16);
                        }
                    }
                    break;
                    case 177: {
                        // Same as the previous case, but the broadcast type is 23.
                        if (r.getHeader((byte) 10) != null) {
                            TiMessage message = new TiMessage((byte) 1);
                            message.addHeader(r.getHeader((byte) 10));
                            TiBroadcast.sendRemoteBroadcast(23, message);
                            t.sendResponse((byte) -16);
                        }
                    }
                    break;
                    case 241:
                        // Acknowledged before any lookup. A missing header 3 means a one-to-one
                        // recall; a present one means a group recall.
                        t.sendResponse();
                    if (r.getHeader((byte) 3)==null)
                    {
                        // If the sender is the logged-in user, the body becomes the fixed text for
                        // "you recalled a message". The Key value identifies which stored message
                        // is replaced by this recall record.
                        if(r.getHeader(TiHeaderType.From).getLong()==LoginInfo.getInstance().userInfo.userId)
                        {
                            r.setBody("你撤回了一条消息");
                            TiChatMessageDb.updateRecallMessage(HuiyouApplication.getInstance(), r.getHeader(TiHeaderType.From).getLong(), TiChatMessageType.RECALL, r.getHeader(TiHeaderType.Key).getValue(), r, r.getHeader(TiHeaderType.Time).getLong(), TiChatMessage.RECEVIED);
                        }
                        else
                        {
                            // Other senders' nicknames come from the cache. No entry means nothing
                            // is updated; an entry with needLoad set is fetched first, and the
                            // record is updated in the callback.
                            TiUserInfo u=TiUserInfoMap.get(r.getHeader(TiHeaderType.From).getLong());
                            if(u!=null) {
                                if (!u.needLoad) {
                                    // The stored text quotes the nickname, for example "Alice"
                                    // followed by the fixed suffix.
                                    r.setBody("\"" + u.getNickName() + "\"撤回了一条消息");
                                    TiChatMessageDb.updateRecallMessage(HuiyouApplication.getInstance(), r.getHeader(TiHeaderType.From).getLong(), TiChatMessageType.RECALL, r.getHeader(TiHeaderType.Key).getValue(), r, r.getHeader(TiHeaderType.Time).getLong(), TiChatMessage.RECEVIED);
                                } else {
                                    TiUserInfoMap.load(u.userId, new TiCallback() {
                                        @Override
                                        public void process(Object data) {
                                            handleUserInfoLoaded((TiUserInfo) data);
                                        }

                                        public void handleUserInfoLoaded(TiUserInfo userinfo) {
                                            if (userinfo != null) {
                                                r.setBody("\"" + userinfo.getNickName() + "\"撤回了一条消息");
                                                TiChatMessageDb.updateRecallMessage(HuiyouApplication.getInstance(), r.getHeader(TiHeaderType.From).getLong(), TiChatMessageType.RECALL, r.getHeader(TiHeaderType.Key).getValue(), r, r.getHeader(TiHeaderType.Time).getLong(), TiChatMessage.RECEVIED);
                                            }
                                        }

                                    });
                                }
                            }
                        }
                    }
                    else
                    {
                        // In a group, header 3 names the member who recalled, while From still
                        // holds the group id passed to TiGroupMessageDb.
                        if(r.getHeader((byte) 3).getLong()==LoginInfo.getInstance().userInfo.userId)
                        {
                            r.setBody("你撤回了一条消息");
                            TiGroupMessageDb.updateRecallMessage(HuiyouApplication.getInstance(), r.getHeader(TiHeaderType.From).getLong(), TiChatMessageType.RECALL, r.getHeader(TiHeaderType.Key).getValue(), r, null, r.getHeader(TiHeaderType.Time).getLong(), TiChatMessage.RECEVIED);
                        }
                        else
                        {
                            // Looked up exactly as in the one-to-one branch. The asynchronous path
                            // updates the group message once the user has loaded.
                            TiUserInfo u=TiUserInfoMap.get(r.getHeader((byte) 3).getLong());
                            if(u!=null) {
                                if (!u.needLoad) {
                                    r.setBody("\"" + u.getNickName() + "\"撤回了一条消息");
                                    TiGroupMessageDb.updateRecallMessage(HuiyouApplication.getInstance(), r.getHeader(TiHeaderType.From).getLong(), TiChatMessageType.RECALL, r.getHeader(TiHeaderType.Key).getValue(), r, null, r.getHeader(TiHeaderType.Time).getLong(), TiChatMessage.RECEVIED);
                                } else {
                                    TiUserInfoMap.load(u.userId, new TiCallback() {
                                        @Override
                                        public void process(Object data) {
                                            handleUserInfoLoaded((TiUserInfo) data);
                                        }

                                        public void handleUserInfoLoaded(TiUserInfo userinfo) {
                                            r.setBody("\"" + userinfo.getNickName() + "\"撤回了一条消息");
                                            TiGroupMessageDb.updateRecallMessage(HuiyouApplication.getInstance(), r.getHeader(TiHeaderType.From).getLong(), TiChatMessageType.RECALL, r.getHeader(TiHeaderType.Key).getValue(), r, null, r.getHeader(TiHeaderType.Time).getLong(), TiChatMessage.RECEVIED);
                                        }
                                    });
                                }
                            }
                        }
                    }
                        break;
                    default:
                        // Unrecognised notify events are acknowledged with OK and otherwise
                        // ignored.
                        t.sendResponse(TiResponseCode.OK);
                        break;
                }
                break;
            case TiRequestMethod.Message:
                try {
                    // From identifies the sender. Type defaults to 0 and Key to null when those
                    // headers are absent, and Time is required.
                    final long targetId = r.getHeader(TiHeaderType.From).getLong();
                    int flag = 0;
                    if (r.getHeader(TiHeaderType.Type) != null) {
                        flag = r.getHeader(TiHeaderType.Type).getInt();
                    }
                    byte[] msgId = null;
                    if (r.getHeader(TiHeaderType.Key) != null) {
                        msgId = r.getHeader(TiHeaderType.Key).getValue();
                    }
                    long date = r.getHeader(TiHeaderType.Time).getLong();
                    // The message is stored only when the sender is in the friends table with a
                    // type above 0. Otherwise it is dropped, but still acknowledged.
                    TiUserInfo user = TiFriendsDb.readFriend(TiMessengerService.getInstance(), targetId);
                    if (user != null && user.type > 0) {
                        TiChatMessageDb.insertRecv(TiMessengerService.getInstance(), targetId, flag, msgId, r, date);
                    }
                } catch (Exception e) {
                } finally {
                    // Any exception, such as reading an absent header, is swallowed. The finally
                    // block guarantees the OK reply in every path.
                    t.sendResponse(TiResponseCode.OK);
                }
                break;
            case TiRequestMethod.GroupMessage:
                try {
                    final long groupId = r.getHeader(TiHeaderType.From).getLong();
                    // A group not in the local database is answered with Error, and the message is
                    // not stored.
                    final TiGroupInfo group = TiGroupDb.getGroupInfo(HuiyouApplication.getInstance(), groupId);
                    if (group.isNull) {
                        t.sendResponse(TiResponseCode.Error);
                    } else {
                        // Header 3 is the sending member. The membership check runs
                        // asynchronously, and its callback stores the message and answers OK.
                        final long userId = r.getHeader((byte) 3).getLong();
                        TiGroupDb.checkGroupMember(HuiyouApplication.getInstance(), groupId, userId, new TiCallback<Boolean>() {
                            @Override
                            public void process(Boolean aBoolean) {
                                TiGroupMessageDb.insertRecv(HuiyouApplication.getInstance(), r, true);
                                t.sendResponse(TiResponseCode.OK);
                            }
                        });

                    }
                } catch (Exception e) {
                    // If reading the headers throws, the message is still acknowledged with OK.
                    t.sendResponse(TiResponseCode.OK);
                }
                break;
            case TiRequestMethod.GroupNotify:
                // Unlike the two message branches, there is no try block here, so an exception
                // from a missing header propagates to the caller of transactionCreated.
                final long groupId = r.getHeader(TiHeaderType.From).getLong();
                final TiGroupInfo group = TiGroupDb.getGroupInfo(HuiyouApplication.getInstance(), groupId);
                if (group.isNull) {
                    t.sendResponse(TiResponseCode.Error);
                } else {
                    final int event = r.getEvent();
                    // Header 3 gives the acting user. When it is absent, peerId stays 0, which
                    // later means no message is stored.
                    long userid = 0;
                    TiHeader h = r.getHeader((byte) 3);
                    if (h != null)
                        userid = h.getLong();
                    final long peerId = userid;
                    // The body is replaced with text built by GroupWorker before any event
                    // handling, so both the broadcasts and the stored messages carry that text.
                    r.setBody(GroupWorker.createBodyFromGroupNotify(r));
                    switch (event) {
                        case 1: {
                            TiGroupInfo info = TiObjectConverter.getObject(
                                    TiGroupInfo.class,
                                    r.getHeader((byte) 10).getValue());
                            // An empty name is filled from the first member with level 1, as the
                            // nickname plus a suffix. If no such member exists, the name becomes
                            // the prefix plus the id: group 1234 gives the prefix followed by
                            // 1234.
                            if (info.name == null || info.name.isEmpty()) {
                                ArrayList<TiGroupMember> members = TiGroupDb.getGroupMembers(HuiyouApplication.getInstance(), groupId);
                                for (TiGroupMember member : members) {
                                    if (member.level == 1) {
                                        info.name = member.getNickName()+"创建的群";
                                        break;
                                    }
                                }
                                if (info.name == null || info.name.isEmpty()) {
                                    info.name = "群组" + info.id;
                                }
                            }
                            // Saves the group info, then broadcasts the whole request, including
                            // its rewritten body.
                            TiGroupDb.replaceGroupInfo(HuiyouApplication.getInstance(), info);

                            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.GROUP_INFO_UPDATE, r);
                        }
                        break;
                        case 2:
                        case 3:
                        case 4:
                        case 7: {
                            // Events 2, 3, 4 and 7 all insert or replace the member parsed from
                            // header 10, and share the member-updated broadcast.
                            TiGroupMember member = TiObjectConverter.getObject(
                                    TiGroupMember.class,
                                    r.getHeader((byte) 10).getValue());
                            TiGroupDb.replaceGroupMember(HuiyouApplication.getInstance(), groupId, member);
                            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.GROUP_MEMBER_UPDATED, r);
                        }
                        break;
                        case 5: {
                            TiGroupMember member = TiObjectConverter.getObject(
                                    TiGroupMember.class,
                                    r.getHeader((byte) 10).getValue());
                            // Same write as the update events, but announced as a join.
                            TiGroupDb.replaceGroupMember(HuiyouApplication.getInstance(), groupId, member);
                            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.GROUP_MEMBER_JOINED, r);
                        }
                        break;
                        case 6: {
                            TiGroupMember member = TiObjectConverter.getObject(
                                    TiGroupMember.class,
                                    r.getHeader((byte) 10).getValue());
                            // Deletes the member, broadcasts, stores the notice and answers. The
                            // return skips the peer check below, so the notice is stored
                            // unconditionally.
                            TiGroupDb.deleteGroupMember(HuiyouApplication.getInstance(), groupId, member.userId);
                            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.GROUP_MEMBER_REMOVED, r);
                            TiGroupMessageDb.insertRecv(HuiyouApplication.getInstance(), r, true);
                            t.sendResponse(TiResponseCode.OK);
                            return;
                        }
                    }
                    // Decides whether to store the notice. peerId above 0 stores it only when the
                    // membership check passes and otherwise answers Error. -1 stores it without a
                    // check. 0 or any other value acknowledges without storing.
                    if (peerId > 0) {
                        TiGroupDb.checkGroupMember(TiMessengerService.getInstance(), groupId, peerId, new TiCallback<Boolean>() {
                            @Override
                            public void process(Boolean aBoolean) {
                                if (aBoolean) {
                                    TiGroupMessageDb.insertRecv(HuiyouApplication.getInstance(), r, true);
                                    t.sendResponse(TiResponseCode.OK);
                                } else {
                                    t.sendResponse(TiResponseCode.Error);
                                }

                            }
                        });
                    } else if (peerId == -1) {
                        TiGroupMessageDb.insertRecv(HuiyouApplication.getInstance(), r, true);
                        t.sendResponse(TiResponseCode.OK);
                    } else {
                        t.sendResponse(TiResponseCode.OK);
                    }
                }
                break;
            case TiRequestMethod.Register:
                // Register event 3 calls kickOffline instead of replying. Every other register
                // event is acknowledged with OK.
                if (r.getEvent() == 3) {
                    TiMessenger.getInstance().kickOffline();
                } else {
                    t.sendResponse(TiResponseCode.OK);
                }
                break;
            default:
                // Request methods not handled above are acknowledged with OK.
                t.sendResponse(TiResponseCode.OK);
                break;
        }
    }

    @Override
    public void disconnected(TiConnection tiConnection) {
        // The offline state is set before connect is called, so reconnection starts immediately
        // after every disconnect, with no delay.
        TiMessenger.getInstance().setOffline();
        TiMessenger.getInstance().connect();
    }
}
