package stubserver;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import net.alvolia.meetyou.models.TiObjResource;

/**
 * The details of the users' resources (method 1): 83 replaces the sender's with the h10 ones it
 * sent, 80 answers those of the user in h9 as h10, only the one of the h7 resource id if given.
 */
class ResourceDetails {
    private static final ConcurrentHashMap<Long, ArrayList<TiObjResource>> details = new ConcurrentHashMap<>();

    /**
     * False if the event is none of these.
     */
    static boolean service(UserStore.User me, TiTransaction t, TiRequest r) {
        if (r.getEvent() == 83) {
            ArrayList<TiObjResource> list = new ArrayList<>();
            for (TiHeader h : r.getHeaders((byte) 10)) {
                TiObjResource resource = TiObjectConverter.getObject(TiObjResource.class, h.getValue());
                resource.userId = me.userId;
                list.add(resource);
            }
            details.put(me.userId, list);
            t.sendResponse((byte) -16);
        } else if (r.getEvent() == 80) {
            TiHeader resId = r.getHeader((byte) 7);
            TiResponse rsp = t.buildResponse((byte) -16);
            ArrayList<TiObjResource> list = details.get(r.getHeader((byte) 9).getLong());
            if (list != null) {
                for (TiObjResource resource : list) {
                    if (resId == null || resId.getInt() == resource.resId)
                        rsp.addHeader(resource, (byte) 10);
                }
            }
            t.sendResponse(rsp);
        } else {
            return false;
        }
        return true;
    }
}
