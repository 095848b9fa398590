package stubserver;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titransaction.TiTransaction;

/**
 * The social port. No posts are stored yet, so a list of posts (method 1, event 3) ends with no
 * items.
 */
class SocialPort extends LogonPort {
    SocialPort() {
        super("social");
    }

    @Override
    void service(Session s, TiTransaction t) {
        TiRequest r = t.getRequest();
        if (r.getMethod() == 1 && r.getEvent() == 3)
            t.sendResponse((byte) -16);
        else
            super.service(s, t);
    }
}
