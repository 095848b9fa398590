package stubserver;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The company descriptions of business cards (method 1): 160 saves one as the app sent it
 * (h9 id of the card's description, none for a new one; h10 the description) and answers its id
 * in h9, 161 answers the description of the id in h9 in h10.
 */
class CompanyCards {
    private static final ConcurrentHashMap<Long, byte[]> descriptions = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1);

    /**
     * False if the event is none of these.
     */
    static boolean service(TiTransaction t, TiRequest r) {
        if (r.getEvent() == 160) {
            TiHeader id = r.getHeader((byte) 9);
            long descId = id == null ? nextId.getAndIncrement() : id.getLong();
            descriptions.put(descId, r.getHeader((byte) 10).getValue());
            TiResponse rsp = t.buildResponse((byte) -16);
            rsp.addHeader((byte) 9, descId);
            t.sendResponse(rsp);
        } else if (r.getEvent() == 161) {
            byte[] description = descriptions.get(r.getHeader((byte) 9).getLong());
            if (description == null) {
                t.sendResponse((byte) -5);
                return true;
            }
            TiResponse rsp = t.buildResponse((byte) -16);
            rsp.addHeader((byte) 10, description);
            t.sendResponse(rsp);
        } else {
            return false;
        }
        return true;
    }
}
