/*
 * Handles group-related broadcasts from the local client by relaying them to the server over the
 * current TiMessenger connection, and mirrors successful results into the local group, message and
 * chat-list databases. process checks login, then picks a handler from the request's event code;
 * codes not listed go to the shared defaultProcess. Most handlers copy the broadcast request's
 * method and headers into a new TiRequest, send it on a fresh transaction, and answer the
 * broadcast from the server's response code inside the transaction callback. Member listing and
 * message fetching go through GroupWorker callbacks instead of a direct transaction.
 */
package com.brilerix.im.processor;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.network.GroupWorker;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.im.service.tibroadcast.TiProcessCommonTransaction;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.application.HuiyouApplication;

public class TiBroadcastProcessGroupService implements
        TiBroadcastProcessEvent {

    /**
     * One shared handler; the class holds only static fields, so all state for a call lives in the
     * broadcast captured by each callback.
     */
    private static TiBroadcastProcessEvent instance =
            new TiBroadcastProcessGroupService();

    public static TiBroadcastProcessEvent getInstance() {
        return instance;
    }

    /**
     * Public and static, so every caller shares one fallback processor for event codes the switch
     * does not list.
     */
    public static TiProcessCommonTransaction defaultProcess =
            new TiProcessCommonTransaction();

    @Override
    public void process(final TiBroadcast trans) {
        // Every event is rejected with NotAvailable before dispatch when the messenger is not
        // logged in, so the handlers below only check for a connection.
        if (!TiMessenger.isLogin()) {
            trans.sendResponse(TiResponseCode.NotAvailable);
            return;
        }
        // Several codes share a handler through fall-through: 15 and 63 both dissolve a group, and
        // 68 and 69 both reach the mute handler, which reads the code again to choose the setting
        // value.
        switch (trans.getRequest().getEvent()) {
            case 1:
                createGroup(trans);
                break;
            case 4:
                sendOnlineMembers(trans);
                break;
            case 32:
            case 33:
                forwardRequestAlt(trans);
                break;
            case 34:
                forwardRequest(trans);
                break;
            case 15:
            case 63:
                dissolveGroup(trans);
                break;
            case 64:
                fetchGroupMessages(trans);
                break;
            case 68:
            case 69:
                forwardMuteSetting(trans);
                break;
            default:
                defaultProcess.process(trans);
        }
    }

    /**
     * Relays the request and passes only the server's response code back to the broadcast; on a
     * timeout nothing is sent back to the broadcast.
     */
    private void forwardRequest(final TiBroadcast broadcast) {

        // A missing connection answers Error instead of creating a transaction; the transaction
        // below looks the connection up again rather than using this local.
        TiConnection conn = TiMessenger.getConnection();
        if (conn == null) {
            broadcast.sendResponse(TiResponseCode.Error);
            return;
        }

        // A new request with the same method and headers is built rather than resending the
        // broadcast's own request object.
        final TiRequest request = new TiRequest(broadcast.getRequest()
                .getMethod());
        request.addHeaders(broadcast.getRequest().getHeaders());
        TiTransaction t =
                TiMessenger.getConnection().createTransaction(
                        request);
        t.setEvent(new TiEventTransaction() {

            @Override
            public void responseReceived(TiTransaction arg0, TiResponse rsp) {
                broadcast.sendResponse(rsp.getResponseCode());
            }

            @Override
            public void timeOut(TiTransaction arg0) {
                // do nothing
            }
        });
        t.sendRequest();
    }

    /**
     * Same relay as forwardRequest: headers are copied, the server's response code is passed back,
     * and nothing is sent on timeout.
     */
    private void forwardRequestAlt(final TiBroadcast broadcast) {

        TiConnection conn = TiMessenger.getConnection();
        if (conn == null) {
            broadcast.sendResponse(TiResponseCode.Error);
            return;
        }

        final TiRequest request = new TiRequest(broadcast.getRequest()
                .getMethod());
        request.addHeaders(broadcast.getRequest().getHeaders());
        TiTransaction t =
                TiMessenger.getConnection().createTransaction(
                        request);
        t.setEvent(new TiEventTransaction() {
            @Override
            public void responseReceived(TiTransaction arg0, TiResponse rsp) {
                broadcast.sendResponse(rsp.getResponseCode());
            }

            @Override
            public void timeOut(TiTransaction arg0) {
                // do nothing
            }
        });
        t.sendRequest();
    }

    /**
     * Relays a push-mute change and, only when the server answers OK, records it locally under the
     * group id taken from the To header.
     */
    private void forwardMuteSetting(final TiBroadcast broadcast) {

        TiConnection conn = TiMessenger.getConnection();
        if (conn == null) {
            broadcast.sendResponse(TiResponseCode.Error);
            return;
        }

        final TiRequest request = new TiRequest(broadcast.getRequest()
                .getMethod());
        request.addHeaders(broadcast.getRequest().getHeaders());
        TiTransaction t =
                TiMessenger.getConnection().createTransaction(
                        request);
        t.setEvent(new TiEventTransaction() {

            @Override
            public void responseReceived(TiTransaction arg0, TiResponse rsp) {
                // The broadcast is answered before the database write, so the caller may see OK
                // while the local setting is still being updated.
                broadcast.sendResponse(rsp.getResponseCode());
                if (rsp.getResponseCode() == TiResponseCode.OK) {
                    // request is the copied request captured as final, so its event matches the
                    // broadcast's: 68 stores REJECT_PUSH as false, 69 stores it as true, and any
                    // other code leaves the database untouched.
                    if (request.getEvent() == 68) {
                        TiGroupDb.updateGroupSetting(HuiyouApplication.getInstance(),
                                request.getHeader(TiHeaderType.To)
                                        .getLong(),
                                TiGroupInfo.REJECT_PUSH, false);
                    } else if(request.getEvent() == 69) {
                        TiGroupDb.updateGroupSetting(HuiyouApplication.getInstance(),
                                request.getHeader(TiHeaderType.To)
                                        .getLong(),
                                TiGroupInfo.REJECT_PUSH, true);
                    }
                }
            }

            @Override
            public void timeOut(TiTransaction arg0) {
                // do nothing
            }
        });
        t.sendRequest();
    }

    /**
     * Reports which members of the group in the To header are online, streaming Pending responses
     * that each carry up to 20 user ids and ending with OK.
     */
    private void sendOnlineMembers(final TiBroadcast trans) {

        long groupId = trans.getRequest().getHeader(TiHeaderType.To)
                .getLong();
        TiConnection conn = TiMessenger.getConnection();
        if (conn == null) {
            trans.sendResponse(TiResponseCode.Error);
        } else {
            // The member list arrives asynchronously and is cast to a list of TiGroupMember in the
            // callback.
            GroupWorker.getGroupMembers(conn, groupId, false,
                    new TiCallback() {

                        @Override
                        public void process(Object arg0) {
                            handleMembers((ArrayList<TiGroupMember>) arg0);
                        }

                        // sends the ids of online members in batches of 20, then a final -16
                        public void handleMembers(
                                ArrayList<TiGroupMember> members) {
                            // A null or empty list answers Error; a non-empty list with no one
                            // online skips every batch and sends only the final OK.
                            if (members != null && members.size() > 0) {
                                int count = 0;
                                TiResponse rsp =
                                        trans
                                                .buildResponse(TiResponseCode.Pending);
                                for (TiGroupMember member : members) {
                                    // onLine is a boxed value, so it is null-checked before the
                                    // comparison; only a positive value counts as online.
                                    if (member.onLine != null
                                            && member.onLine > 0) {
                                        // Each online member adds one header of type 9 holding its
                                        // user id.
                                        rsp.addHeader((byte) 9,
                                                member.userId);
                                        count++;
                                        // Example with 45 online members: batches of 20 and 20 are
                                        // sent as count reaches 20, the loop ends with count 5,
                                        // and the check after the loop sends that last partial
                                        // batch.
                                        if (count >= 20) {
                                            trans.sendResponse(rsp);
                                            rsp =
                                                    trans
                                                            .buildResponse(TiResponseCode.Pending);
                                            count = 0;
                                        }
                                    }

                                }
                                // Skipped when the online total is an exact multiple of 20; for
                                // example, 40 members give two full batches and no empty Pending
                                // response.
                                if (count > 0) {
                                    trans.sendResponse(rsp);
                                }
                                // The closing OK carries no ids and is sent for every non-empty
                                // list.
                                rsp =
                                        trans
                                                .buildResponse(TiResponseCode.OK);
                                trans.sendResponse(rsp);
                            } else {
                                trans
                                        .sendResponse(TiResponseCode.Error);
                            }
                        }
                    });
        }
    }

    /**
     * Creates a group on the server and, on OK, stores the new group locally and returns the
     * server-assigned key to the broadcast.
     */
    private void createGroup(final TiBroadcast broadcast) {
        TiConnection conn = TiMessenger.getConnection();
        if (conn == null) {
            broadcast.sendResponse(TiResponseCode.Error);
            return;
        }

        final TiRequest request = new TiRequest(broadcast.getRequest()
                .getMethod());
        request.addHeaders(broadcast.getRequest().getHeaders());
        TiTransaction t =
                TiMessenger.getConnection().createTransaction(
                        request);
        t.setEvent(new TiEventTransaction() {

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {

                // The response built here is read back through getResponse, so the key header can
                // be added before the argument-less sendResponse sends it.
                broadcast.buildResponse(rsp.getResponseCode());

                if (rsp.getResponseCode() == TiResponseCode.OK) {
                    TiHeader key = rsp.getHeader(TiHeaderType.Key);

                    // Group details come from header 10 of the request this transaction sent,
                    // which holds the headers copied from the broadcast.
                    TiGroupInfo info =
                            TiObjectConverter.getObject(
                                    TiGroupInfo.class,
                                    trans.getRequest()
                                            .getHeader((byte) 10)
                                            .getValue());
                    // The id from the response's Key header replaces any id in the deserialized
                    // info before it is saved.
                    info.id = key.getLong();

                    TiHeader timeHeader = rsp.getHeader(TiHeaderType.Time);
                    // The Time header is optional; without it, datetime keeps whatever value the
                    // request's serialized info carried.
                    if (timeHeader != null) {
                        info.datetime = timeHeader.getLong();
                    }

                    TiGroupDb.replaceGroupInfo(HuiyouApplication.getInstance(), info);

                    broadcast.getResponse().addHeader(key);
                }

                // Sent for every response code; on a non-OK code the response holds only that
                // code.
                broadcast.sendResponse();
            }

            @Override
            public void timeOut(TiTransaction trans) {
                // do nothing
            }
        });
        t.sendRequest();
    }

    /**
     * Dissolves a group on the server and, on OK, removes its local group record, messages and
     * chat-list entry before answering the broadcast.
     */
    private void dissolveGroup(final TiBroadcast broadcast) {

        TiConnection conn = TiMessenger.getConnection();
        if (conn == null) {
            broadcast.sendResponse(TiResponseCode.Error);
            return;
        }

        final TiRequest request = new TiRequest(broadcast.getRequest()
                .getMethod());
        request.addHeaders(broadcast.getRequest().getHeaders());
        TiTransaction t =
                TiMessenger.getConnection().createTransaction(
                        request);
        t.setEvent(new TiEventTransaction() {

            @Override
            public void responseReceived(TiTransaction trans, TiResponse rsp) {

                if (rsp.getResponseCode() == TiResponseCode.OK) {
                    // The group id is read from the server response's To header, not from the
                    // request.
                    long groupId
                        = rsp.getHeader(TiHeaderType.To).getLong();
                    TiGroupDb.deleteGroup(HuiyouApplication.getInstance(),
                            groupId);
                    // The chat-list entry to delete is identified by a model whose session and
                    // source ids are both the group id.
                    TiChatListModel model = new TiChatListModel();
                    model.sessionId = groupId;
                    model.sourceId = groupId;

                    TiGroupMessageDb.deleteAll(HuiyouApplication.getInstance(), groupId);

                    TiChatListDb.delete(HuiyouApplication.getInstance(), model);
                }
                // Built and sent for every response code, after any local cleanup has finished.
                broadcast.buildResponse(rsp.getResponseCode());
                broadcast.sendResponse();
            }

            @Override
            public void timeOut(TiTransaction trans) {
                // do nothing
            }
        });
        t.sendRequest();
    }

    /**
     * Asks GroupWorker for group messages starting at the message id in the Index header, and
     * answers the broadcast with the byte code the callback returns.
     */
    private void fetchGroupMessages(final TiBroadcast broadcast) {
        TiConnection conn = TiMessenger.getConnection();
        TiRequest req = broadcast.getRequest();
        TiHeader indexHeader = req.getHeader(TiHeaderType.Index);
        // A missing Index header answers Error without contacting the server, the same as a
        // missing connection.
        if (conn == null || indexHeader == null) {
            broadcast.sendResponse(TiResponseCode.Error);
        } else {
            long groupId = req.getHeader(TiHeaderType.To).getLong();
            long messageId = indexHeader.getLong();
            // The limit is header 12's value minus 21; for example, a header value of 41 gives a
            // limit of 20.
            long limit =
                    req.getHeader((byte) 12).getLong()
                            - 21L;
            GroupWorker.getMessage(TiMessenger.getConnection(), groupId,
                    messageId, limit, new TiCallback() {

                        @Override
                        public void process(Object arg0) {
                            sendResult((Byte) arg0);
                        }

                        public void sendResult(Byte responseCode) {
                            // A null code from the worker answers Error; otherwise the byte is
                            // sent as the response code.
                            if (responseCode != null) {
                                broadcast.sendResponse(responseCode.byteValue());
                            } else {
                                broadcast
                                        .sendResponse(TiResponseCode.Error);
                            }
                        }
                    });
        }
    }

}
