/*
 * Client calls for wallet, payment and red-envelope bonus operations, each reporting its result
 * asynchronously through a callback. Most calls build a TiRequest whose event code picks the
 * operation and whose numbered headers carry arguments, attach a TiBroadcastEvent listener, then
 * send it; the listener maps the reply code and headers to a typed result. The password and
 * security-question calls instead POST a form with the user credential through OkHttp on a new
 * thread. The methods share no state, and failures and timeouts reach the same callback as null,
 * false or an error string. Two list queries collect entries from -13 replies until a -16 reply
 * delivers them.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBalanceLogObj;
import net.alvolia.meetyou.models.TiBasiceBounsModel;
import net.alvolia.meetyou.models.TiBonusHistory;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiBonusPickHistory;
import net.alvolia.meetyou.models.TiBonusPickInfo;
import net.alvolia.meetyou.models.TiBonusSummary;
import net.alvolia.meetyou.models.TiChargeOrder;
import net.alvolia.meetyou.models.TiPickToCorporateAccountOrder;
import net.alvolia.meetyou.models.TiSocialOrder;
import net.alvolia.meetyou.models.WXOrderInfo;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiDoubleCallback;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds only static constants and static methods, so nothing is kept between calls; each method
 * builds its own request, listener or thread.
 */
public class BonusProcessor {

    /**
     * Event codes given to TiRequest.setEvent to pick the server operation. 0xBA and 0xBB have no
     * constant here: sendSocialOrder and socialCommentAccept pass them as the literals 186 and
     * 187.
     */
    public final static int SERVICE_CHARGE_ORDER = 0xB0;
    public final static int SERVICE_RED_ENVELOPE_ORDER = 0xB1;
    public final static int SERVICE_GET_BALANCE = 0xB2;
    public final static int SERVICE_GET_BONUS_STATUS = 0xB3;
    public final static int SERVICE_PICK_BONUS = 0xB4;
    public final static int SERVICE_GET_BONUS_PICKINFO = 0xB5;
    public final static int SERVICE_GET_BALANCE_LOG = 0xB6;
    public final static int SERVICE_GET_BONUS_HISTORY = 0xB7;
    public final static int SERVICE_GET_BONUS_PICK_HISTORY = 0xB8;
    public final static int SERVICE_GET_BONUS_SUMMARY = 0xB9;
    public final static int SERVICE_GET_PICKTO_CORPORATE_ACCOUNT = 0xBC;

    /**
     * 充值订单
     * @param order
     * @param callback
     */
    public static void sendChargeOrder(final TiChargeOrder order, final TiCallback<WXOrderInfo> callback){
        // Every TiRequest and TiMessage in this class is built with the byte 1; the event code
        // then selects the operation and numbered headers carry the arguments.
        TiRequest svc = new TiRequest((byte) 1);
        svc.setEvent(SERVICE_CHARGE_ORDER);
        // The order object is serialized by TiObjectConverter.getBytes into header 10, and the
        // reply uses header 10 again for the WXOrderInfo coming back.
        svc.addHeader((byte) 10, TiObjectConverter.getBytes(order));

        TiBroadcast broadcast = TiBroadcast.create(svc);
        // setEvent is called before sendRequest in every method here, so the listener is in place
        // by the time the request goes out.
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // Success needs both response code -16 and a header 10; a -16 reply without header
                // 10 is reported as null, the same as any other code.
                if(rsp.getResponseCode() == -16 &&
                        rsp.getHeader((byte) 10) != null){
                    WXOrderInfo orderInfo = TiObjectConverter.getObject(
                                    WXOrderInfo.class, rsp.getHeader((byte) 10).getValue());
                    callback.process(orderInfo);
                }else {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                // A timeout also yields null, so the callback cannot tell a timeout from a
                // rejected order.
                callback.process(null);
            }
        });

        broadcast.sendRequest();
    }

    /**
     * 红包订单
     * @param order
     */
    public static void sendBonusOrder(final TiBonusOrder order, final TiCallback<String> callback){
        TiRequest svc = new TiRequest((byte) 1);
        svc.setEvent(SERVICE_RED_ENVELOPE_ORDER);
        svc.addHeader((byte) 10, TiObjectConverter.getBytes(order));

        TiBroadcast broadcast = TiBroadcast.create(svc);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // Unlike sendChargeOrder, header 10 of the reply is read as a plain string rather
                // than converted into an object; the caller gets that string, or null on another
                // code, a missing header or a timeout.
                if(rsp.getResponseCode() == -16 &&
                        rsp.getHeader((byte) 10) != null){
                    String orderString = rsp.getHeader((byte) 10).getString();
                    callback.process(orderString);
                }else {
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
     * 获取余额
     * @param callback
     */
    public static void getBalance(final TiCallback<Integer> callback){
        TiRequest svc = new TiRequest((byte) 1);
        svc.setEvent(SERVICE_GET_BALANCE);

        TiBroadcast broadcast = TiBroadcast.create(svc);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // The balance comes from header 9 read as an int and boxed into an Integer;
                // failures pass null, so a caller must check for null before unboxing it.
                if(rsp.getResponseCode() == -16 &&
                        rsp.getHeader((byte) 9) != null){
                   int balance = rsp.getHeader((byte) 9).getInt();
                    callback.process(balance);
                }else{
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
     * 获取红包状态
     * @param orderId
     * @param callback
     */
    public static void getBonusStatus(String orderId, final TiCallback<TiMessage> callback){
        TiRequest rqv = new TiRequest((byte) 1);
        rqv.setEvent(SERVICE_GET_BONUS_STATUS);
        // The order id goes out in header 7 as a string, while the reply's header 7 is read back
        // as an int, so the two sides differ in type.
        rqv.addHeader((byte) 7, orderId);

        TiBroadcast broadcast = TiBroadcast.create(rqv);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if (rsp.getResponseCode() == -16 &&
                        rsp.getHeader((byte) 7) != null){
                    // A new TiMessage is built instead of handing over rsp, carrying only header 7
                    // and, when present, the reply body; any other reply headers are dropped.
                    TiMessage msg = new TiMessage((byte) 1);
                    msg.addHeader((byte) 7, rsp.getHeader((byte) 7).getInt());
                    if(rsp.getBody() != null){
                        msg.setBody(rsp.getBody());
                    }

                    callback.process(msg);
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
     * Asks the server to pick the bonus whose id is sent in header 7; the reply codes -16 and -4
     * each produce a message, and anything else or a timeout gives null.
     */
    public static void sendPickBonus(String bonusId, final TiCallback<TiMessage> callback){
        TiRequest rqv = new TiRequest((byte) 1);
        rqv.setEvent(SERVICE_PICK_BONUS);
        rqv.addHeader((byte) 7, bonusId);

        TiBroadcast broadcast = TiBroadcast.create(rqv);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // On -16 the message carries header 9 when the reply has it, plus header 7, both
                // read as ints.
                if(rsp.getResponseCode() == -16){
                    TiMessage msg = new TiMessage((byte) 1);
                    if(rsp.getHeader((byte) 9) != null){
                        msg.addHeader((byte) 9, rsp.getHeader((byte) 9).getInt());
                    }
                    msg.addHeader((byte) 7, rsp.getHeader((byte) 7).getInt());
                    callback.process(msg);
                } else if (rsp.getResponseCode() == -4){
                    TiMessage msg = new TiMessage((byte) 1);
                    if(rsp.getHeader((byte) 9) != null){
                        msg.addHeader((byte) 9, rsp.getHeader((byte) 9).getInt());
                    }
                    msg.addHeader((byte) 7, rsp.getHeader((byte) 7).getInt());
                    msg.setBody(rsp.getBody());
                    callback.process(msg);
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
     * 获取红包领取列表
     * @param bonusId
     * @param callback
     */
    public static void getBonusPickInfo(String bonusId, final TiDoubleCallback<TiMessage, ArrayList<TiBonusPickInfo>> callback){
        TiRequest rqv = new TiRequest((byte) 1);
        rqv.setEvent(SERVICE_GET_BONUS_PICKINFO);
        rqv.addHeader((byte) 7, bonusId);

        TiBroadcast broadcast = TiBroadcast.create(rqv);

        // The list lives outside the listener so it survives across several responseReceived
        // calls: each -13 reply appends entries, and the closing -16 reply hands over everything
        // gathered.
        final ArrayList<TiBonusPickInfo> result = new ArrayList<>();
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // Partial replies do not call the callback. Every type-10 header becomes a
                // TiBonusPickInfo, and entries that convert to null are skipped. Example: two -13
                // replies with 3 and 2 entries, then a -16, give the callback a list of 5.
                if (rsp.getResponseCode() == -13) {
                    ArrayList<TiHeader> list = rsp.getHeaders((byte) 10);
                    for (TiHeader h : list) {
                        TiBonusPickInfo pickInfo = TiObjectConverter.getObject(TiBonusPickInfo.class, h.getValue());
                        if( pickInfo != null) {
                            result.add(pickInfo);
                        }
                    }
                } else if(rsp.getResponseCode() == -16){
                    // Headers 7 and 9 are copied as ints, each only if present, and sent with the
                    // gathered list; if no -13 reply came first the list is empty rather than
                    // null.
                    TiMessage msg = new TiMessage((byte) 1);
                    if(rsp.getHeader((byte) 7) != null){
                        msg.addHeader((byte) 7, rsp.getHeader((byte) 7).getInt());
                    }
                    if(rsp.getHeader((byte) 9) != null){
                        msg.addHeader((byte) 9, rsp.getHeader((byte) 9).getInt());
                    }
                    callback.process(msg, result);
                } else {
                    // Another code or a timeout passes null for both arguments, so entries already
                    // gathered never reach the caller.
                    callback.process(null, null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(null, null);
            }
        });
        broadcast.sendRequest();
    }

    /***
     * 获取余额动向记录
     * @param orderId
     * @param callback
     */
    public static void getBalanceLog(long orderId, final TiDoubleCallback<Long, ArrayList<TiBalanceLogObj>> callback){
        TiRequest rqv = new TiRequest((byte) 1);
        rqv.setEvent(SERVICE_GET_BALANCE_LOG);
        // Header 7 carries orderId as a long; the reply's header 7, also a long, comes back as the
        // first callback argument.
        rqv.addHeader((byte) 7, orderId);

        TiBroadcast broadcast = TiBroadcast.create(rqv);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if(rsp.getResponseCode() == -16){
                    // The list is created inside the -16 branch, so all log entries must arrive in
                    // that one reply; there is no -13 accumulation as in getBonusPickInfo.
                    ArrayList<TiBalanceLogObj> objList = new ArrayList<>();
                    // All headers are scanned and filtered by type 10 here, where the other list
                    // methods call getHeaders((byte) 10) directly.
                    for (TiHeader header : rsp.getHeaders()){
                        if(header.getType() == 10){
                            TiBalanceLogObj balanceLogObj = TiObjectConverter.getObject(
                                    TiBalanceLogObj.class, header.getValue());
                            objList.add(balanceLogObj);
                        }
                    }
                    // With no header 7 the value is -1; it is boxed into the Long argument, so on
                    // success it is never null, while failures pass null.
                    long nextStamp = rsp.getHeader((byte) 7) != null ? rsp.getHeader((byte) 7).getLong() : -1;
                    callback.process(nextStamp, objList);
                } else {
                    callback.process(null, null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(null, null);
            }
        });
        broadcast.sendRequest();
    }

    /**
     * 获取最近发出红包历史
     * @param orderId
     * @param callback
     */
    public static void getBonusHistory(long orderId, final TiDoubleCallback<Long, ArrayList<TiBasiceBounsModel>> callback){
        TiRequest rqv = new TiRequest((byte) 1);
        rqv.setEvent(SERVICE_GET_BONUS_HISTORY);
        rqv.addHeader((byte) 7, orderId);

        TiBroadcast broadcast = TiBroadcast.create(rqv);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if(rsp.getResponseCode() == -16){
                    // Same single-reply shape as getBalanceLog: each type-10 header of the -16
                    // reply is converted as a TiBonusHistory, kept only if not null, and stored as
                    // TiBasiceBounsModel.
                    ArrayList<TiBasiceBounsModel> bonusHistorys = new ArrayList<>();
                    ArrayList<TiHeader> list = rsp.getHeaders((byte) 10);
                    for (TiHeader header : list){
                        TiBasiceBounsModel history = TiObjectConverter.getObject(TiBonusHistory.class, header.getValue());
                        if( history != null) {
                            bonusHistorys.add(history);
                        }
                    }

                    // Defaults to -1 when header 7 is absent, the same convention as
                    // getBalanceLog.
                    long nextOrder = -1;
                    if(rsp.getHeader((byte) 7) != null){
                        nextOrder = rsp.getHeader((byte) 7).getLong();
                    }

                    callback.process(nextOrder, bonusHistorys);
                } else {
                    callback.process(null, null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(null, null);
            }
        });
        broadcast.sendRequest();
    }

    /**
     * 获取最近领取红包历史
     */
    public static void getBonusPickHistory(long orderId, final TiDoubleCallback<Long, ArrayList<TiBasiceBounsModel>> callback){
        TiRequest rqv = new TiRequest((byte) 1);
        rqv.setEvent(SERVICE_GET_BONUS_PICK_HISTORY);
        rqv.addHeader((byte) 7, orderId);

        TiBroadcast broadcast = TiBroadcast.create(rqv);

        // As in getBonusPickInfo, the list outlives single replies: -13 replies append
        // TiBonusPickHistory entries and the -16 reply delivers them with the header 7 value, or
        // -1 when absent.
        final ArrayList<TiBasiceBounsModel> bonusPickHistorys = new ArrayList<>();
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if(rsp.getResponseCode() == -13){
                    ArrayList<TiHeader> list = rsp.getHeaders((byte) 10);
                    for (TiHeader header : list){
                        TiBasiceBounsModel bonusPickHistory = TiObjectConverter.getObject(
                                TiBonusPickHistory.class, header.getValue());
                        if( bonusPickHistory != null) {
                            bonusPickHistorys.add(bonusPickHistory);
                        }
                    }
                } else if (rsp.getResponseCode() == -16){
                    long nextOrder = -1;
                    if(rsp.getHeader((byte) 7) != null){
                        nextOrder = rsp.getHeader((byte) 7).getLong();
                    }

                    callback.process(nextOrder, bonusPickHistorys);
                } else {
                    callback.process(null, null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(null, null);
            }
        });
        broadcast.sendRequest();

    }

    /***
     * 获取红包统计
     */
    public static void getBonusSummary(final TiCallback<TiBonusSummary> callBack){
        TiRequest rqv = new TiRequest((byte) 1);
        rqv.setEvent(SERVICE_GET_BONUS_SUMMARY);

        TiBroadcast broadcast = TiBroadcast.create(rqv);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // Only the response code decides success here; the single TiBonusSummary is
                // converted from header 10 of that reply.
                if(rsp.getResponseCode() == -16){
                    TiBonusSummary bonusSummary = TiObjectConverter.getObject(TiBonusSummary.class,
                            rsp.getHeader((byte) 10).getValue());

                    callBack.process(bonusSummary);
                } else {
                    callBack.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callBack.process(null);
            }
        });
        broadcast.sendRequest();
    }
    /**
     * 设置密保问题和答案
     */
    public static void setPaymentSecurityQuestionAndAnswer(final HashMap<String,String> map, final TiCallback<String> callback) {
        // Runs on a new thread because OkHttp's execute() blocks; the callback is therefore
        // invoked on that background thread, not the caller's, and this method returns before any
        // result.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // A new OkHttpClient is created for each call, so no connection pool or settings
                // are shared between requests in this class.
                OkHttpClient httpClient = new OkHttpClient();

                // The user credential goes with every form here; the six question and answer
                // fields are read from the map by fixed key names and passed on unchanged, so
                // callers should supply all six.
                RequestBody body = new FormBody.Builder()
                        .add("Credential", HuiyouApplication.getUserCredential())
                        .add("Question1", map.get("Question1"))
                        .add("Answer1", map.get("Answer1"))
                        .add("Question2", map.get("Question2"))
                        .add("Answer2", map.get("Answer2"))
                        .add("Question3", map.get("Question3"))
                        .add("Answer3", map.get("Answer3"))
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.SET_SECURITY_QUESTION)
                        .post(body)
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    // Only a 2xx status counts as success, and then the whole body text is passed
                    // on; the body is read before the close() below.
                    if (response.isSuccessful()) {
                        String passwordCredential = response.body().string();
                        callback.process(passwordCredential);
                    } else {
                        callback.process(null);
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.process(null);
                }
            }
        });
        t.start();
    }

    /**
     * 获取支付密保问题
     */
    public static void getSecurityQuestion(final TiCallback<ArrayList<String >> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();

                RequestBody body = new FormBody.Builder()
                        .add("Credential", HuiyouApplication.getUserCredential())
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.GET_SECURITY_QUESTION)
                        .post(body)
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    if (response.isSuccessful()) {
                        // The body text is turned into bytes with TiHelperHex.getBytes and parsed
                        // as a TiMessage; headers 0x01, 0x02 and 0x03 are read as strings in that
                        // order, giving a three-element list.
                        byte[] bytes = TiHelperHex.getBytes(response.body().string());
                        TiMessage msg = TiMessageParser.parse(bytes);
                        ArrayList<String> list = new ArrayList<String >();
                         list.add(msg.getHeader((byte) 0x01).getString());
                         list.add(msg.getHeader((byte) 0x02).getString());
                         list.add(msg.getHeader((byte) 0x03).getString());

                        callback.process(list);
                    } else {
                        callback.process(null);
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.process(null);
                }
            }
        });
        t.start();
    }

    /**
     * 获取已经输错密码次数
     */
    public static void getPassWordErrorCounts(final TiCallback<TiMessage> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                RequestBody body = new FormBody.Builder()
                        .add("Credential", HuiyouApplication.getUserCredential())
                        .build();

                Request request = new Request.Builder()
                        .url(Consts.GET_PASS_WORD_ERROR_COUNTS)
                        .post(body)
                        .build();

                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()){
                        // The reply is decoded the same way as in getSecurityQuestion, but the
                        // parsed TiMessage is handed over whole, leaving the caller to read
                        // whichever headers it needs.
                        byte[] bytes = TiHelperHex.getBytes(response.body().string());
                        TiMessage msg = TiMessageParser.parse(bytes);
                        callback.process(msg);
                    } else {
                        callback.process(null);
                    }
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.process(null);
                }
            }
        });
        t.start();
    }

    /**
     * 验证密保是否正确
     */
    public static void checkSecurityQuestion(final HashMap<String,String> map, final TiCallback<String> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();

                // Same seven form fields as setPaymentSecurityQuestionAndAnswer; only the URL
                // differs.
                RequestBody body = new FormBody.Builder()
                        .add("Credential",HuiyouApplication.getUserCredential())
                        .add("Question1", map.get("Question1"))
                        .add("Answer1", map.get("Answer1"))
                        .add("Question2", map.get("Question2"))
                        .add("Answer2", map.get("Answer2"))
                        .add("Question3", map.get("Question3"))
                        .add("Answer3", map.get("Answer3"))
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.CHECK_SECURITY_QUESTION)
                        .post(body)
                        .build();

                try {
                    Response response = client.newCall(req).execute();
                    if (response.isSuccessful()){
                        // On a 2xx reply the body text is returned as a string; a non-2xx status
                        // or an I/O error gives null.
                        String passwordCredential = response.body().string();
                        callback.process(passwordCredential);
                    } else {
                        callback.process(null);
                    }
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.process(null);
                }
            }
        });
        t.start();
    }

    /**
     * 验证用户是否设置支付密码
     */
    public static void checkHasPassword(final TiCallback<Boolean> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();

                RequestBody body = new FormBody.Builder()
                        .add("Credential",HuiyouApplication.getUserCredential())
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.CHECK_HAS_PASSWORD)
                        .post(body)
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    // Only the HTTP status matters: a 2xx reply gives true and the body is
                    // ignored. A non-2xx reply and an I/O failure both give false, so false alone
                    // does not show that no password is set.
                    if (response.isSuccessful()) {
                        callback.process(true);
                    } else {
                        callback.process(false);
                    }
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.process(false);
                }
            }
        });
        t.start();
    }

    /**
     * 用户设置支付密码
     */
    public static void setPassword( final HashMap<String,String> map, final TiCallback<Boolean> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();
                // Sends PasswordCredential and the new Password from the map together with the
                // user credential.
                RequestBody body = new FormBody.Builder()
                        .add("Credential", HuiyouApplication.getUserCredential())
                        .add("PasswordCredential", map.get("PasswordCredential"))
                        .add("Password", map.get("Password"))
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.SET_PASSWORD)
                        .post(body)
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    // The result is the status alone, as in checkHasPassword; the body is not
                    // read.
                    if (response.isSuccessful()) {
                        callback.process(true);
                    } else {
                        callback.process(false);
                    }
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.process(false);
                }
            }
        });
        t.start();
    }

    /**
     * 后台返回PasswordCredential
     */
    public static void getPasswordCredentialByOldPassword( final String OldPassword, final TiCallback<String> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();

                // Sends the old password in the OldPassword field; on a 2xx reply the body text is
                // returned as is, otherwise null.
                RequestBody body = new FormBody.Builder()
                        .add("Credential",HuiyouApplication.getUserCredential())
                        .add("OldPassword", OldPassword)
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.GET_PASSWORD_CREDENTIAL_BY_OLDPASSWORD)
                        .post(body)
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    if (response.isSuccessful()) {
                        String passwordCredential = response.body().string();
                        callback.process(passwordCredential);
                    } else {
                        callback.process(null);
                    }
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.process(null);
                }
            }
        });
        t.start();
    }

    /**
     * 验证支付密码，利用钱包扣款
     */
    public static void sendPayByPassword( final HashMap<String,String> map, final TiCallback<Boolean> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();

                // Password, OrderType and OrderString are copied from the map by key; the result
                // is true only for a 2xx status.
                RequestBody body = new FormBody.Builder()
                        .add("Credential",HuiyouApplication.getUserCredential())
                        .add("Password", map.get("Password"))
                        .add("OrderType", map.get("OrderType"))
                        .add("OrderString", map.get("OrderString"))
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.PAY_BY_PASSWORD)
                        .post(body)
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    if (response.isSuccessful()) {
                        callback.process(true);
                    } else {
                        callback.process(false);
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.process(false);
                }
            }
        });
        t.start();
    }

    /**
     * 利用钱包提现
     */
    public static void sendPickUpByPassword(final HashMap<String,String> map , final TiDoubleCallback<String,Integer> callback ){
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient();

                    RequestBody body = new FormBody.Builder()
                            .add("Credential",HuiyouApplication.getUserCredential())
                            .add("Password", map.get("Password"))
                            .add("OpenId", map.get("OpenId"))
                            .add("Amount", map.get("Amount"))
                            .build();

                    Request request = new Request.Builder()
                            .url(Consts.PICK_UP_BY_PASSWORD)
                            .post(body)
                            .build();

                    try {
                        Response response = client.newCall(request).execute();
                        // Unlike the other HTTP methods, success is not judged here: the body text
                        // and the HTTP status code are both passed through for any status, leaving
                        // the caller to interpret them.
                        callback.process(response.body().string(), response.code());
                        response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On an I/O error the callback gets the string "error" and code 0; 0 is
                        // never an HTTP status, so it marks a failure before any reply arrived.
                        callback.process("error",0);
                    }
                }
            });
        t.start();


    }

    /**
     * 发出红包接口
     * @param order
     */
    public static void sendSocialOrder(TiSocialOrder order, final TiCallback<String> callback){
        TiRequest req = new TiRequest((byte) 1);
        // Uses the TiRequest overload that takes the object and header type, where sendChargeOrder
        // serializes with TiObjectConverter.getBytes first.
        req.addHeader(order, (byte) 10);
        // 186 is 0xBA, the code between the named constants that has no name above.
        req.setEvent(186);

        TiBroadcast trans = TiBroadcast.create(req);
        trans.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // A -16 reply's header 10 is returned as a string, as in sendBonusOrder; other
                // codes and timeouts give null.
                if(rsp.getResponseCode() == -16){
                    String orderString = rsp.getHeader((byte) 10).getString();
                    callback.process(orderString);
                } else {
                    callback.process(null);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(null);
            }
        });
        trans.sendRequest();
    }


    /**
     * 赞赏用户
     * @param contentId
     * @param commentId
     * @param orderString
     * @param callback
     */
    public static void socialCommentAccept(final long contentId, long commentId ,String orderString, final TiCallback<Boolean> callback){
        TiRequest req = new TiRequest((byte) 1);
        // Headers 2, 7 and 9 carry the content id as a long, the order string, and the comment id
        // as a long; event 187 is 0xBB, which also has no named constant.
        req.addHeader((byte) 2, contentId);
        req.addHeader((byte) 7, orderString);
        req.addHeader((byte) 9, commentId);
        req.setEvent(187);

        TiBroadcast trans = TiBroadcast.create(req);
        trans.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                // Any -16 reply counts as accepted and no reply headers are read; every other code
                // and a timeout give false.
                callback.process(rsp.getResponseCode() == -16);
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });
        trans.sendRequest();
    }

    /**
     * 申请打款到会计系统
     * @param order
     * @param callback
     */
    public static void getPickToCorporateAccount(TiPickToCorporateAccountOrder order, final TiCallback<Boolean> callback){
        TiRequest rqv = new TiRequest((byte) 1);
        rqv.setEvent(SERVICE_GET_PICKTO_CORPORATE_ACCOUNT);
        // The order is serialized into header 10 as in sendChargeOrder; the reply's headers are
        // not read, only code -16 gives true, and any other code or a timeout gives false.
        rqv.addHeader((byte) 10, TiObjectConverter.getBytes(order));

        TiBroadcast broadcast = TiBroadcast.create(rqv);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if(rsp.getResponseCode() == -16){
                    callback.process(true);
                } else {
                    callback.process(false);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                callback.process(false);
            }
        });

        broadcast.sendRequest();
    }

}
