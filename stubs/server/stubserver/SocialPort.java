package stubserver;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titransaction.TiTransaction;

/**
 * The social port: its posts and their events (method 1) are Social's.
 */
class SocialPort extends LogonPort {
    Social social = new Events();

    SocialPort() {
        super("social");
    }

    @Override
    void service(Session s, TiTransaction t) {
        TiRequest r = t.getRequest();
        if (r.getMethod() != 1 || !social.service(s.user, t, r))
            super.service(s, t);
    }

    @Override
    void closeAll() {
        super.closeAll();
        social = new Events();
    }
}
