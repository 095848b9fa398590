package stubserver;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callback phone conferences (IM method 1, events 144 and 145) and, standing in for the telephone
 * network, the participants' phones: a called number joins when its phone answers and leaves when
 * it hangs up (answer / hangUp), and the conference's owner gets push 146 or 147.
 */
public class Conferences {
    private static class Conference {
        final ImPort port;
        final UserStore.User owner;
        final String key = UUID.randomUUID().toString();
        final Set<String> called = ConcurrentHashMap.newKeySet();

        Conference(ImPort port, UserStore.User owner) {
            this.port = port;
            this.owner = owner;
        }
    }

    private static final ConcurrentHashMap<String, Conference> conferences = new ConcurrentHashMap<>();

    /**
     * 144 makes a conference and answers its key; 145 calls the numbers (digits only) in the
     * owner's conference and answers those called. False for other events.
     */
    static boolean service(ImPort port, UserStore.User me, TiTransaction t, TiRequest r) {
        TiResponse rsp = t.buildResponse((byte) -16);
        switch (r.getEvent()) {
            case 144: {
                Conference c = new Conference(port, me);
                conferences.put(c.key, c);
                rsp.addHeader((byte) 7, c.key);
            }
            break;
            case 145: {
                TiHeader key = r.getHeader((byte) 7);
                Conference c = key == null ? null : conferences.get(key.getString());
                if (c == null || c.owner != me) {
                    t.sendResponse((byte) -5);
                    return true;
                }
                for (TiHeader h : r.getHeaders((byte) 9)) {
                    if (h.getString().matches("\\d+")) {
                        c.called.add(h.getString());
                        rsp.addHeader((byte) 9, h.getString());
                    }
                }
            }
            break;
            default:
                return false;
        }
        t.sendResponse(rsp);
        return true;
    }

    public static void answer(String number) {
        report(number, 146);
    }

    public static void hangUp(String number) {
        report(number, 147);
    }

    private static void report(String number, int event) {
        for (Conference c : conferences.values()) {
            if (!c.called.contains(number))
                continue;
            TiRequest push = new TiRequest((byte) 3);
            push.setEvent(event);
            push.addHeader((byte) 7, c.key);
            push.addHeader((byte) 9, number);
            c.port.notify(c.owner, push);
        }
    }
}
