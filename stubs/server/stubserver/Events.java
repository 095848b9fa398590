package stubserver;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alvolia.meetyou.models.TiActivityInfo;
import net.alvolia.meetyou.models.TiSceneSignupInfo;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentEventUser;

/**
 * Events (活动): posts of content type 16 with their registrants, check-in, finish and evaluation
 * (social events 32-36), the lists of socialType 7 and 8, the IM event 192 (my activities), and
 * the check-in pages /h5/event (a registrant's ticket scanned by the organiser) and /h5/activity
 * (the organiser's code scanned by a registrant). A sign-up also goes into the user's sign-ups
 * of IM event 194 (Guilds.checkin), whose check-in time the check-in fills.
 */
public class Events extends Social {
    private static final int PAGE = 20;

    /**
     * start: the event's start time, from the post (a test may move it).
     */
    public static class State {
        public long start;
        public boolean finished;
        public final LinkedHashMap<Long, TiSocialContentEventUser> users = new LinkedHashMap<>();
        public final HashMap<Long, Integer> organiserRatings = new HashMap<>();
        final HashMap<Long, TiSceneSignupInfo> signups = new HashMap<>();
    }

    private final HashMap<Long, State> states = new HashMap<>();

    /**
     * The state of an event post, or null for another post.
     */
    public synchronized State state(long eventId) {
        Post p = posts.get(eventId);
        if (p == null || p.type() != 16)
            return null;
        State s = states.get(eventId);
        if (s == null) {
            states.put(eventId, s = new State());
            s.start = event(p).startDate;
        }
        return s;
    }

    private static TiSocialContentEvent event(Post p) {
        return TiObjectConverter.getObject(TiSocialContentEvent.class, p.blob);
    }

    /**
     * 1 waiting to start, 2 in progress, 3 in progress and the organiser may end it, 4 open for the
     * viewer's evaluation, 5 ended.
     */
    private static int status(UserStore.User me, Post p, State s) {
        if (s.finished) {
            if (p.fromId == me.userId) {
                for (TiSocialContentEventUser u : s.users.values())
                    if (u.evaluation == 0)
                        return 4;
                return 5;
            }
            return s.users.containsKey(me.userId) && !s.organiserRatings.containsKey(me.userId) ? 4 : 5;
        }
        if (System.currentTimeMillis() < s.start)
            return 1;
        return p.fromId == me.userId ? 3 : 2;
    }

    @Override
    synchronized boolean service(UserStore.User me, TiTransaction t, TiRequest r) {
        if (r.getEvent() < 32 || r.getEvent() > 36)
            return super.service(me, t, r);
        long id = r.getHeader((byte) 2).getLong();
        Post p = posts.get(id);
        State s = state(id);
        if (s == null) {
            t.sendResponse((byte) -5);
            return true;
        }
        boolean organiser = p.fromId == me.userId;
        int status = status(me, p, s);
        switch (r.getEvent()) {
            // status and registrants
            case 32: {
                for (TiSocialContentEventUser u : s.users.values()) {
                    TiResponse rsp = t.buildResponse((byte) -13);
                    rsp.addHeader((byte) 10, TiObjectConverter.getBytes(u));
                    t.sendResponse(rsp);
                }
                TiResponse rsp = t.buildResponse((byte) -16);
                rsp.addHeader((byte) 11, status);
                t.sendResponse(rsp);
                return true;
            }
            // sign up
            case 33:
                if (!signUp(me, id)) {
                    t.sendResponse((byte) -3);
                    return true;
                }
                break;
            // check in, by the organiser
            case 34:
                if (!organiser || !checkIn(s, r.getHeader((byte) 9).getLong())) {
                    t.sendResponse((byte) -3);
                    return true;
                }
                break;
            // finish, by the organiser once it has started
            case 35:
                if (status != 3) {
                    t.sendResponse((byte) -3);
                    return true;
                }
                s.finished = true;
                break;
            // evaluate: the organiser rates registrants, a registrant rates the organiser
            case 36: {
                int value = r.getHeader((byte) 7).getInt();
                if (status != 4 || value < 0 || value > 5) {
                    t.sendResponse((byte) -3);
                    return true;
                }
                if (organiser) {
                    for (TiHeader h : r.getHeaders((byte) 9))
                        if (s.users.containsKey(h.getLong()))
                            s.users.get(h.getLong()).evaluation = value;
                } else {
                    s.organiserRatings.put(me.userId, value);
                }
                break;
            }
        }
        t.sendResponse((byte) -16);
        return true;
    }

    private static void signUp(UserStore.User me, Post p, State s) {
        if (s.users.containsKey(me.userId))
            return;
        TiSocialContentEventUser u = new TiSocialContentEventUser();
        u.userId = me.userId;
        u.nickName = me.info.nickName;
        u.pictureURL = me.info.pictureUrl;
        u.checkInDateTime = 0L;
        u.evaluation = 0;
        s.users.put(me.userId, u);
        TiSocialContentEvent e = event(p);
        UserStore.User organiser = StubServer.users().user(p.fromId);
        TiSceneSignupInfo info = new TiSceneSignupInfo();
        info.speakerName = organiser.info.nickName;
        info.title = e.subject;
        info.picurl = organiser.info.pictureUrl;
        info.beginTime = e.startDate;
        info.endTime = e.endDate;
        s.signups.put(me.userId, info);
        Guilds.checkin(me, info);
    }

    private static boolean checkIn(State s, long userId) {
        TiSocialContentEventUser u = s.users.get(userId);
        if (u == null || s.finished)
            return false;
        if (u.checkInDateTime == 0) {
            u.checkInDateTime = System.currentTimeMillis();
            synchronized (Guilds.class) {
                s.signups.get(userId).checkinTime = u.checkInDateTime;
                s.signups.get(userId).status = 1;
            }
        }
        return true;
    }

    /**
     * An event posted as the user, for a test playing another user.
     */
    public synchronized Post postEvent(UserStore.User me, TiSocialContentEvent e) {
        return post(me, 3, TiMessageParser.parse(TiObjectConverter.getBytes(e)));
    }

    /**
     * Signs the user up before the start while there are places; the organiser cannot.
     */
    public synchronized boolean signUp(UserStore.User me, long eventId) {
        State s = state(eventId);
        Post p = posts.get(eventId);
        if (s == null || p.fromId == me.userId || status(me, p, s) != 1)
            return false;
        int max = event(p).maxSignUp;
        if (s.users.containsKey(me.userId) || max <= 0 || s.users.size() < max)
            signUp(me, p, s);
        return s.users.containsKey(me.userId);
    }

    /**
     * 7 events I signed up for, 8 my events and those I signed up for that are not finished.
     */
    @Override
    public synchronized boolean shows(UserStore.User me, Post p, int socialType) {
        if (socialType != 7 && socialType != 8)
            return super.shows(me, p, socialType);
        State s = p.type() == 16 ? state(p.id) : null;
        if (s == null)
            return false;
        boolean joined = s.users.containsKey(me.userId);
        return socialType == 7 ? joined : !s.finished && (joined || p.fromId == me.userId);
    }

    /**
     * IM event 192: my events and those I signed up for, by id downwards; false for another event.
     */
    static boolean im(UserStore.User me, TiTransaction t, TiRequest r) {
        if (r.getEvent() != 192)
            return false;
        Events events = (Events) StubServer.social();
        long last = r.getHeader((byte) 9).getLong();
        ArrayList<TiHeader> items = new ArrayList<>();
        synchronized (events) {
            for (Post p : events.posts.headMap(last, false).descendingMap().values()) {
                State s = p.type() == 16 ? events.state(p.id) : null;
                if (s == null || items.size() >= PAGE || (p.fromId != me.userId && !s.users.containsKey(me.userId)))
                    continue;
                TiSocialContentEvent e = event(p);
                TiActivityInfo info = new TiActivityInfo();
                info.activityid = (int) p.id;
                info.publishuserid = p.fromId;
                info.subject = e.subject;
                info.begindatetime = e.startDate;
                info.enddatetime = e.endDate;
                info.address = e.city + " " + e.location;
                info.signupuserid = s.users.containsKey(me.userId) ? me.userId : 0;
                info.tickettitle = e.spending == null ? "免费" : e.spending;
                items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(info)));
            }
        }
        for (TiHeader item : items) {
            TiResponse rsp = t.buildResponse((byte) -13);
            rsp.addHeader(item);
            t.sendResponse(rsp);
        }
        t.sendResponse((byte) -16);
        return true;
    }

    /**
     * /h5/event?eventid=&userid=&ctoken= checks the user in when the credential is the organiser's;
     * /h5/activity?activityid=&ctoken= checks in the user of the credential. Without a check-in
     * the page shows the event. False for another path.
     */
    static boolean page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        boolean ticket = path.equals("/h5/event");
        if (!ticket && !path.equals("/h5/activity"))
            return false;
        Events events = (Events) StubServer.social();
        String id = q.get(ticket ? "eventid" : "activityid");
        UserStore.User me = Guilds.user(q.get("ctoken"));
        String html;
        synchronized (events) {
            Post p = id == null ? null : events.posts.get(Long.parseLong(id));
            State s = p == null ? null : events.state(p.id);
            if (s == null) {
                Guilds.send(ex, 404, "<html><body>not found</body></html>");
                return true;
            }
            TiSocialContentEvent e = event(p);
            html = "<h1>" + Guilds.esc(e.subject) + "</h1><p>" + Guilds.esc(e.city) + " " + Guilds.esc(e.location) + "</p>";
            UserStore.User user = !ticket ? me : me != null && me.userId == p.fromId && q.containsKey("userid")
                    ? StubServer.users().user(Long.parseLong(q.get("userid"))) : null;
            if (q.containsKey(ticket ? "userid" : "ctoken"))
                html += user != null && checkIn(s, user.userId) ? "<p>签到成功: " + Guilds.esc(user.info.nickName) + "</p>" : "<p>签到失败</p>";
        }
        Guilds.send(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>活动</title></head><body>" + html + "</body></html>");
        return true;
    }
}
