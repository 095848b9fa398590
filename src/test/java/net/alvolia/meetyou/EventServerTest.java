/*
 * Exercises the stub server's event rules through the app's own SocialWorker calls, made while the
 * real app runs logged in, and through the check-in web pages. Each worker answer reaches the
 * shared callback, which parks it in a one-slot queue. take() waits for that answer and removes
 * it, so every worker call must be followed by exactly one take() before the next call. The single
 * test builds its users and events on the server, launches the app, then checks sign-up, check-in,
 * finish and rating in a fixed order, then the ticket pages, then the personal lists.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiActivityInfo;
import net.alvolia.meetyou.models.TiSceneSignupInfo;
import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.models.TiSocialContentEventUser;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.utils.TiDoubleCallback;
import net.alvolia.meetyou.utils.TiH5UrlUtil;
import net.alvolia.meetyou.utils.Consts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Events;
import stubserver.Social;
import stubserver.StubServer;
import stubserver.UserStore;

/**
 * The event rules of the local server, through the app's own workers and the check-in pages.
 */
@RunWith(RobolectricTestRunner.class)
public class EventServerTest {
    private final AppHost host = new AppHost();
    /**
     * Capacity 1: an answer that arrives while an earlier one is still unread makes add throw
     * IllegalStateException inside the callback.
     */
    private final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
    private final TiCallback<Object> callback = new TiCallback<Object>() {
        @Override
        public void process(Object o) {
            // ArrayBlockingQueue rejects null elements, so a null answer is stored as the string
            // "null"; take() maps it back, which also turns a genuine "null" string answer into
            // null.
            result.add(o == null ? "null" : o);
        }
    };

    /**
     * Polls through host.waitUntil with a 20000 limit until an answer is queued, then poll()
     * empties the slot for the next call.
     */
    private Object take() throws Exception {
        host.waitUntil("the answer", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        Object o = result.poll();
        return "null".equals(o) ? null : o;
    }

    /**
     * Builds an event for tomorrow from 9 to 11 via EventTest.day, with the subject reused as
     * location, and posts it straight into the stub server. The event posted with max 0 is later
     * joined successfully, so 0 does not block sign-up here.
     */
    private static Social.Post event(UserStore.User by, String subject, int max) {
        TiSocialContentEvent e = new TiSocialContentEvent();
        e.subject = subject;
        e.startDate = EventTest.day(1, 9).getTimeInMillis();
        e.endDate = EventTest.day(1, 11).getTimeInMillis();
        e.city = "上海";
        e.location = subject;
        e.maxSignUp = max;
        return ((Events) StubServer.social()).postEvent(by, e);
    }

    @SuppressWarnings("unchecked")
    private int status(long id, ArrayList<TiSocialContentEventUser> users) throws Exception {
        users.clear();
        SocialWorker.getEventStatus(id, users, (TiCallback) callback);
        return (Integer) take();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void signUpCheckInFinishAndRatingFollowTheRulesAndTheListsFollowTheSignUps() throws Exception {
        UserStore.User me = Accounts.user(13200000001L, "孙一");
        UserStore.User other = Accounts.user(13200000002L, "李二");
        UserStore.User third = Accounts.user(13200000003L, "赵三");
        Events events = (Events) StubServer.social();
        // full gets a cap of 1, which the third user fills directly on the server at the line
        // after the app starts.
        Social.Post full = event(other, "满员", 1);
        Social.Post started = event(other, "已开始", 0);
        Social.Post joined = event(other, "参加", 0);
        Accounts.login(me.mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        Social.Post mine = event(me, "我的", 0);
        assertTrue(events.signUp(third, full.id));
        events.state(started.id).start = System.currentTimeMillis();

        // Sign-up is refused for the full event, the already started one and the user's own one,
        // and accepted only for joined.
        SocialWorker.eventSignUp(full.id, (TiCallback) callback);
        assertEquals(false, take());
        SocialWorker.eventSignUp(started.id, (TiCallback) callback);
        assertEquals(false, take());
        SocialWorker.eventSignUp(mine.id, (TiCallback) callback);
        assertEquals(false, take());
        SocialWorker.eventSignUp(joined.id, (TiCallback) callback);
        assertEquals(true, take());

        ArrayList<TiSocialContentEventUser> users = new ArrayList<TiSocialContentEventUser>();
        // Check-in fails for a user not yet signed up, and fails when the caller is not the
        // event's poster; finishing before check-in and start fails, with status still 1.
        SocialWorker.eventCheckIn(mine.id, third.userId, (TiCallback) callback);
        assertEquals(false, take());
        assertTrue(events.signUp(third, mine.id));
        SocialWorker.eventCheckIn(joined.id, me.userId, (TiCallback) callback);
        assertEquals(false, take());
        SocialWorker.eventFinish(mine.id, (TiCallback) callback);
        assertEquals(false, take());
        assertEquals(1, status(mine.id, users));
        // Once the registrant is checked in and start is set, status moves 1 to 3, then 4 after
        // finish and 5 after rating. Check-in after finish is refused.
        SocialWorker.eventCheckIn(mine.id, third.userId, (TiCallback) callback);
        assertEquals(true, take());
        events.state(mine.id).start = System.currentTimeMillis();
        assertEquals(3, status(mine.id, users));
        assertTrue(users.get(0).checkInDateTime > 0);
        SocialWorker.eventFinish(mine.id, (TiCallback) callback);
        assertEquals(true, take());
        SocialWorker.eventCheckIn(mine.id, third.userId, (TiCallback) callback);
        assertEquals(false, take());
        assertEquals(4, status(mine.id, users));
        SocialWorker.eventEvaluation(mine.id, new ArrayList<Long>(Arrays.asList(third.userId)), 4, (TiCallback) callback);
        assertEquals(true, take());
        assertEquals(5, status(mine.id, users));
        // The rating given in the evaluation call (4) is stored on the first listed user.
        assertEquals(Integer.valueOf(4), users.get(0).evaluation);

        MyGuildsTest.waitLoggedOn(host);
        String credential = HuiyouApplication.getUserCredential();
        // The credential is appended as ctoken. The ticket page fails for an organiser/user pair
        // where the caller is not the organiser. It succeeds with the caller's name on the plain
        // ticket URL, and fails for an event the caller never joined.
        String page = GuildSearchTest.get(TiH5UrlUtil.getEventTicketUrl(joined.id, other.userId, me.userId) + "&ctoken=" + credential);
        assertTrue(page, page.contains("签到失败"));
        page = GuildSearchTest.get(TiH5UrlUtil.getTicketUrl(joined.id) + "&ctoken=" + credential);
        assertTrue(page, page.contains("签到成功: 孙一"));
        assertTrue(GuildSearchTest.get(TiH5UrlUtil.getTicketUrl(started.id) + "&ctoken=" + credential).contains("签到失败"));
        assertTrue(GuildSearchTest.get(Consts.ACTIVITYCODE + "activityid=1").startsWith("404"));

        // The 7 and 8 list arguments are passed as they stand: joined appears in both, while the
        // user's own event and the unjoined started one appear in neither.
        assertTrue(events.shows(me, joined, 7) && events.shows(me, joined, 8));
        assertFalse(events.shows(me, mine, 7) || events.shows(me, mine, 8) || events.shows(me, started, 8));
        // Activities come back with the own event first, then the joined one.
        SocialWorker.getMyActivities(0, (TiCallback) callback);
        ArrayList<Long> ids = new ArrayList<Long>();
        for (TiActivityInfo info : (ArrayList<TiActivityInfo>) take()) ids.add((long) info.activityid);
        assertEquals(Arrays.asList(mine.id, joined.id), ids);
        // Only the list is forwarded to the shared callback; the cursor is dropped.
        SocialWorker.getMySceneSignupInfos(null, new TiDoubleCallback<Long, ArrayList<TiSceneSignupInfo>>() {
            @Override
            public void process(Long cursor, ArrayList<TiSceneSignupInfo> infos) {
                callback.process(infos);
            }
        });
        TiSceneSignupInfo signUp = ((ArrayList<TiSceneSignupInfo>) take()).get(0);
        assertEquals("参加", signUp.title);
        assertEquals("李二", signUp.speakerName);
        // The check-in time comes from the ticket page opened above.
        assertTrue(signUp.checkinTime > 0);
    }
}
