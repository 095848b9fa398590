package stubserver;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alvolia.meetyou.models.TiCompanyDescription;
import net.alvolia.meetyou.models.TiObjResource;

/**
 * What the profile screens store beside the user's info: company descriptions (events 160, 161),
 * resource details (80, 83), the search of users by resource labels (81, 82), and the binding of
 * a phone number (HTTP bind/sms and bind/check, tied by a cookie).
 */
class Profiles {
    static final int PAGE = 20;

    private final HashMap<Long, TiCompanyDescription> descriptions = new HashMap<>();
    private final HashMap<Long, LinkedHashMap<Integer, TiObjResource>> resources = new HashMap<>();
    private final HashMap<String, List<Long>> searches = new HashMap<>();
    /**
     * Cookie to {user id, mobile} of a bind code sent.
     */
    private final HashMap<String, long[]> binds = new HashMap<>();
    private long nextDescId = 1;
    private int nextSearch = 1;

    /**
     * False when the event is not one of these.
     */
    synchronized boolean service(UserStore.User me, TiTransaction t, TiRequest r) {
        TiResponse rsp = t.buildResponse((byte) -16);
        switch (r.getEvent()) {
            // save a company description
            case 160: {
                TiHeader id = r.getHeader((byte) 9);
                long descId = id != null && descriptions.containsKey(id.getLong()) ? id.getLong() : nextDescId++;
                descriptions.put(descId, TiObjectConverter.getObject(TiCompanyDescription.class, r.getHeader((byte) 10).getValue()));
                rsp.addHeader((byte) 9, descId);
            }
            break;
            // get a company description
            case 161: {
                TiCompanyDescription desc = descriptions.get(r.getHeader((byte) 9).getLong());
                if (desc == null) {
                    t.sendResponse((byte) -5);
                    return true;
                }
                rsp.addHeader((byte) 10, TiObjectConverter.getBytes(desc));
            }
            break;
            // a user's resource details, or the one of h7
            case 80: {
                LinkedHashMap<Integer, TiObjResource> of = resources.get(r.getHeader((byte) 9).getLong());
                TiHeader resId = r.getHeader((byte) 7);
                if (of != null) {
                    for (TiObjResource res : of.values()) {
                        if (resId == null || resId.getInt() == res.resId)
                            rsp.addHeader((byte) 10, TiObjectConverter.getBytes(res));
                    }
                }
            }
            break;
            // my resource details, all anew
            case 83: {
                LinkedHashMap<Integer, TiObjResource> mine = new LinkedHashMap<>();
                for (TiHeader h : r.getHeaders((byte) 10)) {
                    TiObjResource res = TiObjectConverter.getObject(TiObjResource.class, h.getValue());
                    res.userId = me.userId;
                    mine.put(res.resId, res);
                }
                resources.put(me.userId, mine);
            }
            break;
            // users with any of the resource labels: the search key, then the first page
            case 81: {
                ArrayList<Integer> labels = new ArrayList<>();
                for (TiHeader h : r.getHeaders((byte) 9))
                    labels.add(h.getInt());
                ArrayList<Long> found = new ArrayList<>();
                for (UserStore.User user : StubServer.users().all()) {
                    ArrayList<TiLabelInfo> has = user.info.resources;
                    for (int i = 0; has != null && i < has.size(); i++) {
                        if (labels.contains(has.get(i).labelId)) {
                            found.add(user.userId);
                            break;
                        }
                    }
                }
                String key = "s" + nextSearch++;
                searches.put(key, found);
                return page(t, key, found, 0);
            }
            // a later page of a search
            case 82: {
                List<Long> found = searches.get(r.getHeader((byte) 7).getString());
                if (found == null) {
                    t.sendResponse((byte) -5);
                    return true;
                }
                return page(t, null, found, r.getHeader((byte) 9).getInt());
            }
            default:
                return false;
        }
        t.sendResponse(rsp);
        return true;
    }

    /**
     * -14 while more pages follow.
     */
    private static boolean page(TiTransaction t, String key, List<Long> found, int page) {
        int end = Math.min(found.size(), (page + 1) * PAGE);
        TiResponse rsp = t.buildResponse((byte) (end < found.size() ? -14 : -16));
        if (key != null)
            rsp.addHeader((byte) 9, key);
        for (int i = page * PAGE; i < end; i++)
            rsp.addHeader((byte) 9, (long) found.get(i));
        t.sendResponse(rsp);
        return true;
    }

    /**
     * bind/sms (id, key signed as for login, c = the credential): 404 when the number belongs to
     * another user; otherwise the code goes out as for login, and a cookie ties bind/check (key =
     * the code) to it: 503 when no code is waiting or it is too old, 403 for a wrong code.
     */
    void bind(HttpService http, HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (path.equals("/bind/sms")) {
            long mobile = Long.parseLong(query.get("id"));
            ByteBuffer signed = ByteBuffer.allocate(24).put(HttpService.REGKEY).putLong(mobile);
            UserStore.User user = credentialUser(query.get("c"));
            UserStore.User owner = StubServer.users().userByMobile(mobile);
            if (!TiHelperHex.getHexString(TiHelperDigest.md5(signed.array())).equalsIgnoreCase(query.get("key")) || user == null) {
                HttpService.send(ex, 403, "refused");
                return;
            }
            if (owner != null && owner != user) {
                HttpService.send(ex, 404, "bound to another user");
                return;
            }
            String cookie = TiHelperHex.getHexString(TiHelperDigest.getRandomKey());
            String code = String.format("%06d", http.random.nextInt(1000000));
            synchronized (this) {
                binds.put(cookie, new long[] {user.userId, mobile});
            }
            http.codes.put(mobile, new HttpService.Code(code));
            StubServer.log("SMS to " + mobile + ": 验证码 " + code);
            ex.getResponseHeaders().add("Set-Cookie", "bind=" + cookie + "; Path=/");
            HttpService.send(ex, 200, "OK");
            return;
        }
        String cookie = null;
        for (String c : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            if (c.startsWith("bind="))
                cookie = c.substring(5).split(";")[0];
        }
        long[] bind;
        synchronized (this) {
            bind = cookie == null ? null : binds.get(cookie);
        }
        HttpService.Code code = bind == null ? null : http.codes.get(bind[1]);
        if (code == null || System.currentTimeMillis() - code.time > HttpService.CODE_MILLIS) {
            HttpService.send(ex, 503, "code expired");
        } else if (!code.value.equals(query.get("key"))) {
            HttpService.send(ex, 403, "wrong code");
        } else {
            http.codes.remove(bind[1]);
            synchronized (this) {
                binds.remove(cookie);
            }
            StubServer.users().bindMobile(StubServer.users().user(bind[0]), bind[1]);
            HttpService.send(ex, 200, "OK");
        }
    }

    /**
     * c = hex(user id, 8 bytes, then the session credential).
     */
    private static UserStore.User credentialUser(String c) {
        if (c == null || c.length() <= 16)
            return null;
        byte[] bytes = TiHelperHex.getBytes(c);
        UserStore.User user = StubServer.users().user(ByteBuffer.wrap(bytes).getLong());
        return user != null && Arrays.equals(Arrays.copyOfRange(bytes, 8, bytes.length), user.session) ? user : null;
    }
}
