package stubserver;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.alvolia.meetyou.models.TiBalanceLogObj;
import net.alvolia.meetyou.models.TiBonusHistory;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiBonusPickHistory;
import net.alvolia.meetyou.models.TiBonusPickInfo;
import net.alvolia.meetyou.models.TiBonusSummary;
import net.alvolia.meetyou.models.TiChargeOrder;
import net.alvolia.meetyou.models.TiPickToCorporateAccountOrder;
import net.alvolia.meetyou.models.TiSocialOrder;
import net.alvolia.meetyou.models.WXOrderInfo;

/**
 * The wallet: balances in cents, the payment password with its security questions and the lock
 * after wrong tries, orders and red envelopes, in memory. IM method 1 events 176-188 and the
 * /wallet/ HTTP endpoints. Money comes in only from outside: deposit() and chargePaid() are what
 * a test calls for money paid in elsewhere; nothing here pays a WeChat charge order.
 */
public class Wallet {
    static final int MAX_TRIES = 5, PAGE = 20;
    static final long LOCK = 10 * 60 * 1000L, EXPIRY = 24 * 3600 * 1000L;

    static class Account {
        int balance;
        String password;
        String[] questions, answers;
        int wrongTries;
        long lockedUntil;
    }

    static class Pick {
        final UserStore.User user;
        final int amount;
        final long time = System.currentTimeMillis();

        Pick(UserStore.User user, int amount) {
            this.user = user;
            this.amount = amount;
        }
    }

    /**
     * A red envelope (kind 1), a reward for a post's comment (kind 3) or a charge (kind 0).
     */
    static class Order {
        final long id;
        final int kind;
        final UserStore.User owner;
        final String orderString = UUID.randomUUID().toString().replace("-", "");
        TiBonusOrder bonus;
        TiSocialOrder social;
        TiChargeOrder charge;
        int amount;
        long paidTime;
        boolean refunded;
        final ArrayList<Pick> picks = new ArrayList<>();

        Order(long id, int kind, UserStore.User owner) {
            this.id = id;
            this.kind = kind;
            this.owner = owner;
        }
    }

    private static final HashMap<Long, Account> accounts = new HashMap<>();
    private static final LinkedHashMap<String, Order> orders = new LinkedHashMap<>();
    private static final HashMap<String, Long> credentials = new HashMap<>();
    private static final HashMap<Long, ArrayList<TiBalanceLogObj>> logs = new HashMap<>();
    private static final Random random = new Random();
    private static long nextId = 1, lastLogTime;

    /**
     * Money paid in from outside (a test's own money); logged as a recharge.
     */
    public static synchronized void deposit(UserStore.User user, int cents) {
        move(user, cents, "充值", "充值成功");
    }

    /**
     * WeChat's word that a charge order (event 176) was paid, which only a test gives: the money
     * goes to the balance and the payer gets push 176.
     */
    public static synchronized boolean chargePaid(String orderString) {
        Order o = orders.get(orderString);
        if (o == null || o.kind != 0 || o.paidTime != 0)
            return false;
        o.paidTime = System.currentTimeMillis();
        move(o.owner, o.amount, "充值", "充值成功");
        TiRequest push = new TiRequest((byte) 3);
        push.setEvent(176);
        push.addHeader((byte) 10, o.orderString);
        StubServer.im().notify(o.owner, push);
        return true;
    }

    public static synchronized int balance(UserStore.User user) {
        return account(user).balance;
    }

    public static synchronized String password(UserStore.User user) {
        return account(user).password;
    }

    /**
     * The entry for the chat: a red envelope (message type 8, h10 TiBonusOrder) that the sender
     * sends in a chat. Answers the server's envelope when it is the sender's paid one for that
     * chat (the chat then relays the message), or null when it is not.
     */
    public static synchronized TiBonusOrder sentInChat(UserStore.User from, TiBonusOrder order) {
        Order o = order == null || order.orderString == null ? null : orders.get(order.orderString);
        if (o == null || o.kind != 1 || o.owner != from || o.paidTime == 0 || o.bonus.toid != order.toid)
            return null;
        return o.bonus;
    }

    /**
     * Time passing, for a test: the red envelope was paid that much earlier.
     */
    public static synchronized void paidEarlier(String orderString, long millis) {
        orders.get(orderString).paidTime -= millis;
    }

    /**
     * A one-to-one envelope's notice (message type 180 picked, 181 expired) to its sender, in the
     * chat with the peer.
     */
    private static void notice(Order o, int type, String body) {
        UserStore.User peer = StubServer.users().user(o.bonus.toid);
        if (o.bonus.isGroup || peer == null)
            return;
        TiRequest msg = new TiRequest((byte) 2);
        msg.addHeader((byte) 1, peer.userId);
        msg.addHeader((byte) 8, System.currentTimeMillis());
        msg.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        msg.addHeader((byte) 11, type);
        msg.setBody(body);
        StubServer.im().chats.deliver(o.owner, msg);
    }

    /**
     * Pays a social order (a question's reward or a thanks) to the author of the comment in the
     * social store, who hears of it by a method-3 event-32 notice of kind 4 as Social tells of a
     * comment. False when there is no such comment (in the post, when one is named).
     */
    private static boolean reward(Order o, long commentId, Social.Post in) {
        Social social = StubServer.social();
        synchronized (social) {
            for (Social.Post p : in != null ? java.util.Collections.singleton(in) : social.posts.values()) {
                for (Social.Item item : p.items) {
                    UserStore.User author = StubServer.users().user(item.fromId);
                    if (item.id != commentId || item.kind != Social.COMMENT || author == null)
                        continue;
                    item.orderString = o.orderString;
                    move(author, o.amount, "赞赏", "收到赞赏");
                    TiRequest notice = new TiRequest((byte) 3);
                    notice.setEvent(32);
                    notice.addHeader((byte) 1, o.owner.userId);
                    notice.addHeader((byte) 11, Social.BONUS);
                    notice.addHeader((byte) 9, item.id);
                    notice.addHeader((byte) 7, p.id);
                    notice.addHeader((byte) 10, p.blob);
                    notice.addHeader((byte) 8, System.currentTimeMillis());
                    StubServer.im().notify(author, notice);
                    return true;
                }
            }
        }
        return false;
    }

    private static Account account(UserStore.User user) {
        Account a = accounts.get(user.userId);
        if (a == null) {
            a = new Account();
            accounts.put(user.userId, a);
        }
        return a;
    }

    private static void move(UserStore.User user, int cents, String type, String desc) {
        account(user).balance += cents;
        TiBalanceLogObj log = new TiBalanceLogObj();
        log.balance = cents;
        log.type = type;
        log.desc = desc;
        log.createtime = lastLogTime = Math.max(System.currentTimeMillis(), lastLogTime + 1);
        ArrayList<TiBalanceLogObj> list = logs.get(user.userId);
        if (list == null) {
            list = new ArrayList<>();
            logs.put(user.userId, list);
        }
        list.add(0, log);
    }

    private static Order order(int kind, UserStore.User owner, int amount) {
        Order o = new Order(nextId++, kind, owner);
        o.amount = amount;
        orders.put(o.orderString, o);
        return o;
    }

    /**
     * IM method 1, events 176-188; false for other events.
     */
    static synchronized boolean service(UserStore.User me, TiTransaction t, TiRequest r) {
        TiResponse rsp = t.buildResponse((byte) -16);
        switch (r.getEvent()) {
            case 176: {
                TiChargeOrder c = TiObjectConverter.getObject(TiChargeOrder.class, r.getHeader((byte) 10).getValue());
                if (c == null || c.amount <= 0)
                    return refuse(t);
                Order o = order(0, me, c.amount);
                o.charge = c;
                WXOrderInfo info = new WXOrderInfo();
                info.appId = "YOUR_WECHAT_APP_ID";
                info.mch_id = "0";
                info.prepay_id = "wx" + o.id;
                info.nonce_str = UUID.randomUUID().toString().replace("-", "");
                info.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                // The sign is an MD5 over only the prepay id, nonce and timestamp, with no
                // merchant key, unlike WeChat Pay's app payment sign, which also covers the app
                // id, partner id and package and adds the merchant's API key; a real WeChat client
                // would therefore reject this order info.
                info.sign = TiHelperHex.getHexString(TiHelperDigest.md5((info.prepay_id + info.nonce_str + info.timeStamp).getBytes(StandardCharsets.UTF_8)));
                info.orderString = o.orderString;
                rsp.addHeader(info, (byte) 10);
            }
            break;
            case 177: {
                TiBonusOrder b = TiObjectConverter.getObject(TiBonusOrder.class, r.getHeader((byte) 10).getValue());
                if (b == null || b.number <= 0 || b.amount < b.number)
                    return refuse(t);
                Order o = order(1, me, b.amount);
                b.orderString = o.orderString;
                o.bonus = b;
                rsp.addHeader((byte) 10, o.orderString);
            }
            break;
            case 186: {
                TiSocialOrder s = TiObjectConverter.getObject(TiSocialOrder.class, r.getHeader((byte) 10).getValue());
                if (s == null || s.amount <= 0)
                    return refuse(t);
                Order o = order(3, me, s.amount);
                s.orderString = o.orderString;
                o.social = s;
                rsp.addHeader((byte) 10, o.orderString);
            }
            break;
            case 187: {
                Order o = orders.get(r.getHeader((byte) 7).getString());
                if (o == null || o.kind != 3 || o.owner != me || o.paidTime == 0 || o.social.accepted)
                    return refuse(t);
                Social.Post p = StubServer.social().posts.get(r.getHeader((byte) 2).getLong());
                TiMessage blob = p == null ? null : TiMessageParser.parse(p.blob);
                TiHeader h = blob == null ? null : blob.getHeader((byte) 10);
                if (h == null || !o.orderString.equals(TiObjectConverter.getObject(TiSocialOrder.class, h.getValue()).orderString)
                        || !reward(o, r.getHeader((byte) 9).getLong(), p))
                    return refuse(t);
                o.social.accepted = true;
                o.social.commentId = r.getHeader((byte) 9).getLong();
                TiMessage accepted = new TiMessage(blob.getId());
                for (TiHeader each : blob.getHeaders())
                    if (each.getType() != 10)
                        accepted.addHeader(each);
                accepted.addHeader(o.social, (byte) 10);
                if (blob.getBody() != null)
                    accepted.setBody(blob.getBody().getValue());
                p.blob = accepted.toBytes();
            }
            break;
            case 178:
                rsp.addHeader((byte) 9, account(me).balance);
                break;
            case 179:
            case 180: {
                Order o = orders.get(r.getHeader((byte) 7).getString());
                if (o == null || o.kind != 1 || o.paidTime == 0)
                    return refuse(t);
                int status = status(o, me);
                if (r.getEvent() == 180 && status == 1) {
                    if (!o.bonus.isGroup && o.bonus.toid != me.userId)
                        return refuse(t);
                    Pick p = pick(o, me);
                    rsp.addHeader((byte) 7, status(o, me));
                    rsp.addHeader((byte) 9, p.amount);
                } else {
                    if (r.getEvent() == 180 && status != 2 && status != 3)
                        rsp = t.buildResponse((byte) -4);
                    rsp.addHeader((byte) 7, status);
                    if (status >= 4)
                        rsp.setBody(status == 4 ? "手慢了，红包派完了" : "该红包已超过24小时，已过期");
                }
            }
            break;
            case 181: {
                Order o = orders.get(r.getHeader((byte) 7).getString());
                if (o == null || o.kind != 1 || o.paidTime == 0)
                    return refuse(t);
                int status = status(o, me);
                Pick best = null;
                for (Pick p : o.picks)
                    if (best == null || p.amount > best.amount)
                        best = p;
                TiResponse items = t.buildResponse((byte) -13);
                for (Pick p : o.picks) {
                    TiBonusPickInfo info = new TiBonusPickInfo();
                    info.pickUser = p.user.info;
                    info.pickAmount = p.amount;
                    info.pickTime = p.time;
                    info.bestRace = o.bonus.type == 2 && o.picks.size() == o.bonus.number && p == best;
                    items.addHeader(info, (byte) 10);
                    if (p.user == me)
                        rsp.addHeader((byte) 9, p.amount);
                }
                if (!o.picks.isEmpty())
                    t.sendResponse(items);
                rsp.addHeader((byte) 7, status);
            }
            break;
            case 182: {
                ArrayList<TiBalanceLogObj> list = logs.get(me.userId);
                long cursor = r.getHeader((byte) 7).getLong(), next = cursor;
                int n = 0;
                for (TiBalanceLogObj log : list == null ? new ArrayList<TiBalanceLogObj>() : list) {
                    if ((cursor < 0 || log.createtime < cursor) && n++ < PAGE) {
                        rsp.addHeader(log, (byte) 10);
                        next = log.createtime;
                    }
                }
                rsp.addHeader((byte) 7, next);
            }
            break;
            case 183:
            case 184: {
                long cursor = r.getHeader((byte) 7).getLong(), next = -1;
                int n = 0;
                TiResponse items = t.buildResponse((byte) -13);
                ArrayList<Order> all = new ArrayList<>(orders.values());
                for (int i = all.size() - 1; i >= 0 && n < PAGE; i--) {
                    Order o = all.get(i);
                    if (o.kind != 1 || o.paidTime == 0 || cursor >= 0 && o.id >= cursor)
                        continue;
                    if (r.getEvent() == 183 && o.owner == me) {
                        TiBonusHistory h = new TiBonusHistory();
                        h.order = o.bonus;
                        h.status = status(o, me);
                        h.pickcount = o.picks.size();
                        h.expirecount = h.status == 6 ? o.bonus.number - h.pickcount : 0;
                        h.createtime = o.paidTime;
                        rsp.addHeader(h, (byte) 10);
                    } else if (r.getEvent() == 184 && picked(o, me) != null) {
                        TiBonusPickHistory h = new TiBonusPickHistory();
                        h.fromUser = o.owner.info;
                        h.order = o.bonus;
                        h.pickAmount = picked(o, me).amount;
                        h.pickTime = picked(o, me).time;
                        items.addHeader(h, (byte) 10);
                    } else {
                        continue;
                    }
                    n++;
                    next = o.id;
                }
                if (r.getEvent() == 184 && n > 0)
                    t.sendResponse(items);
                if (next >= 0)
                    rsp.addHeader((byte) 7, next);
            }
            break;
            case 185: {
                TiBonusSummary s = new TiBonusSummary();
                for (Order o : orders.values()) {
                    if (o.kind != 1 || o.paidTime == 0)
                        continue;
                    if (o.owner == me) {
                        s.sendCount++;
                        s.sendAmount += o.amount;
                    }
                    Pick p = picked(o, me);
                    if (p != null) {
                        s.receiveCount++;
                        s.receiveAmount += p.amount;
                    }
                }
                rsp.addHeader(s, (byte) 10);
            }
            break;
            case 188: {
                TiPickToCorporateAccountOrder c = TiObjectConverter.getObject(TiPickToCorporateAccountOrder.class, r.getHeader((byte) 10).getValue());
                if (c == null || c.amount <= 0 || c.amount > account(me).balance)
                    return refuse(t);
                move(me, -c.amount, "提现", "提现到对公账户 " + c.bankname + " " + c.account + "，处理中");
            }
            break;
            default:
                return false;
        }
        t.sendResponse(rsp);
        return true;
    }

    private static boolean refuse(TiTransaction t) {
        t.sendResponse((byte) -5);
        return true;
    }

    private static Pick picked(Order o, UserStore.User user) {
        for (Pick p : o.picks)
            if (p.user == user)
                return p;
        return null;
    }

    /**
     * As the app reads it: 1 open, 2 picked by the user (some left), 3 picked by the user (all
     * taken), 4 all taken, 5 expired, 6 expired (the sender's view). An expired envelope's rest
     * goes back to the sender.
     */
    private static int status(Order o, UserStore.User user) {
        int left = o.bonus.number - o.picks.size();
        if (left > 0 && System.currentTimeMillis() - o.paidTime > EXPIRY && !o.refunded) {
            o.refunded = true;
            int rest = o.amount;
            for (Pick p : o.picks)
                rest -= p.amount;
            move(o.owner, rest, "退款", "红包过期退回");
            notice(o, 181, "你发出的红包已过期，" + String.format("%.2f", rest / 100.0) + "元已退回余额");
        }
        if (picked(o, user) != null)
            return left > 0 ? 2 : 3;
        if (left == 0)
            return 4;
        if (o.refunded)
            return o.owner == user ? 6 : 5;
        return 1;
    }

    /**
     * Type 1 gives each an equal share (the last takes the cents left over); type 2 a random share
     * of at least one cent.
     */
    private static Pick pick(Order o, UserStore.User user) {
        int rest = o.amount, left = o.bonus.number - o.picks.size();
        for (Pick p : o.picks)
            rest -= p.amount;
        int amount;
        if (left == 1)
            amount = rest;
        else if (o.bonus.type == 1)
            amount = o.amount / o.bonus.number;
        else
            amount = Math.min(rest - (left - 1), 1 + random.nextInt(Math.max(1, 2 * rest / left - 1)));
        Pick p = new Pick(user, amount);
        o.picks.add(p);
        move(user, amount, "红包", "领取红包");
        notice(o, 180, user.info.getNickName() + "领取了你的红包");
        return p;
    }

    /**
     * The /wallet/ endpoints (POST form with the user's Credential); false for another path.
     */
    static boolean page(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith("/wallet/"))
            return false;
        Map<String, String> form = form(ex);
        UserStore.User user = Guilds.user(form.get("Credential"));
        if (user == null) {
            HttpService.send(ex, 401, "");
            return true;
        }
        String[] answer;
        synchronized (Wallet.class) {
            answer = answer(user, path.substring(8), form);
        }
        if (answer == null)
            return false;
        HttpService.send(ex, Integer.parseInt(answer[0]), answer[1]);
        return true;
    }

    private static String[] answer(UserStore.User user, String what, Map<String, String> form) {
        Account a = account(user);
        long now = System.currentTimeMillis();
        if (a.lockedUntil != 0 && a.lockedUntil <= now) {
            a.lockedUntil = 0;
            a.wrongTries = 0;
        }
        switch (what) {
            case "haspassword":
                return a.password != null ? ok("true") : new String[] {"404", "false"};
            case "errorcounts": {
                TiMessage msg = new TiMessage((byte) 1);
                msg.addHeader((byte) 1, a.wrongTries);
                msg.addHeader((byte) 2, Math.max(0L, a.lockedUntil - now));
                return ok(TiHelperHex.getHexString(msg.toBytes()));
            }
            case "setquestion": {
                String[][] qa = questions(form);
                if (a.password != null || qa == null)
                    return new String[] {"403", "已设置支付密码"};
                a.questions = qa[0];
                a.answers = qa[1];
                return ok(credential(user));
            }
            case "getquestion": {
                if (a.questions == null)
                    return new String[] {"404", "未设置密保问题"};
                TiMessage msg = new TiMessage((byte) 1);
                for (int i = 0; i < 3; i++)
                    msg.addHeader((byte) (i + 1), a.questions[i]);
                return ok(TiHelperHex.getHexString(msg.toBytes()));
            }
            case "checkquestion": {
                String[][] qa = questions(form);
                if (a.questions == null || qa == null || !java.util.Arrays.equals(qa[0], a.questions) || !java.util.Arrays.equals(qa[1], a.answers))
                    return new String[] {"403", "密保答案错误"};
                return ok(credential(user));
            }
            case "oldpassword":
                if (!checkPassword(a, form.get("OldPassword"), now))
                    return new String[] {"403", "密码错误"};
                return ok(credential(user));
            case "setpassword": {
                String password = form.get("Password");
                Long owner = credentials.remove(form.get("PasswordCredential"));
                if (owner == null || owner != user.userId || password == null || !password.matches("\\d{6}"))
                    return new String[] {"403", "设置失败"};
                a.password = password;
                a.wrongTries = 0;
                a.lockedUntil = 0;
                return ok("true");
            }
            case "pay": {
                Order o = orders.get(form.get("OrderString"));
                int kind = "3".equals(form.get("OrderType")) ? 3 : 1;
                if (o == null || o.owner != user || o.kind != kind || o.paidTime != 0)
                    return new String[] {"404", "订单不存在"};
                if (!checkPassword(a, form.get("Password"), now))
                    return new String[] {"403", "密码错误"};
                if (a.balance < o.amount)
                    return new String[] {"402", "余额不足"};
                move(user, -o.amount, kind == 1 ? "红包" : "赞赏", kind == 1 ? "发出红包" : "赞赏");
                o.paidTime = now;
                if (kind == 3 && o.social.commentId > 0)
                    reward(o, o.social.commentId, null);
                TiRequest push = new TiRequest((byte) 3);
                push.setEvent(177);
                push.addHeader((byte) 10, o.orderString);
                StubServer.im().notify(user, push);
                return ok("true");
            }
            case "pickup":
                if (!checkPassword(a, form.get("Password"), now))
                    return new String[] {"501", "支付密码错误"};
                return new String[] {"503", "微信企业付款不可用，请提现到对公账户"};
            default:
                return null;
        }
    }

    private static String[] ok(String body) {
        return new String[] {"200", body};
    }

    /**
     * With no password set only the empty one passes; a wrong one counts, and the fifth wrong
     * try locks the payment password for ten minutes.
     */
    private static boolean checkPassword(Account a, String password, long now) {
        if (a.lockedUntil > now)
            return false;
        if (a.password == null ? "".equals(password) : a.password.equals(password)) {
            a.wrongTries = 0;
            return true;
        }
        if (a.password != null && ++a.wrongTries >= MAX_TRIES)
            a.lockedUntil = now + LOCK;
        return false;
    }

    private static String credential(UserStore.User user) {
        String c = UUID.randomUUID().toString().replace("-", "");
        credentials.put(c, user.userId);
        return c;
    }

    private static String[][] questions(Map<String, String> form) {
        String[][] qa = new String[2][3];
        for (int i = 0; i < 3; i++) {
            qa[0][i] = form.get("Question" + (i + 1));
            qa[1][i] = form.get("Answer" + (i + 1));
            if (qa[0][i] == null || qa[1][i] == null || qa[1][i].isEmpty())
                return null;
        }
        return qa;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        HashMap<String, String> form = new HashMap<>();
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return form;
    }
}
