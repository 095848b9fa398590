/*
 * Drives the app as user b against a hiking event that user a posts on the stub server. b first
 * tries to publish an event and is refused with a dialog asking to join a community first. b then
 * registers for a's event and checks that the ticket's QR code decodes to the ticket URL built
 * from the post id and both user ids, both before and after the screen is recreated. Last, b finds
 * the event under the My tab's tickets. Each step waits on the screen the previous step opened
 * through the same AppHost, so the steps must run in this order.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MyEventTicketActivity;
import net.alvolia.meetyou.ui.activities.ShowTicketActivity;
import net.alvolia.meetyou.utils.TiH5UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Events;
import stubserver.Social;
import stubserver.StubServer;
import stubserver.UserStore;

/**
 * The registrant's side of an event, the app being one user per JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EventTicketTest {
    /**
     * One AppHost per test instance; every step and every helper below works through it, so the
     * app's screens and waits are shared across the steps.
     */
    private final AppHost host = new AppHost();

    @Test
    public void registrantGetsATicketAndSeesItInTheTicketsAndAnUnvalidatedUserCannotPost() throws Exception {
        UserStore.User a = Accounts.user(13300000003L, "郑三");
        UserStore.User b = Accounts.user(13300000004L, "王四");
        TiSocialContentEvent e = new TiSocialContentEvent();
        e.subject = "徒步";
        e.startDate = EventTest.day(2, 9).getTimeInMillis();
        e.endDate = EventTest.day(2, 17).getTimeInMillis();
        e.city = "北京";
        e.location = "香山公园";
        // The event is created directly on the stub server as user a before the app starts, and
        // the returned post id feeds the expected ticket URL below.
        Social.Post p = ((Events) StubServer.social()).postEvent(a, e);
        // Logging b in before launch makes the app start as the registrant, not as the poster.
        Accounts.login(b.mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_append);
        // Picks the publish-event entry of the dialog the append tab opens; the app must stay on
        // MainFrameActivity and show the refusal dialog instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.publish_event_layout).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainFrameActivity);
        assertEquals("请先加入社群", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_global_nor_title)).getText().toString());
        SocialFeedTest.dialogButton(host, "取消");

        EventTest.openEvent(host, "香山公园");
        SocialFeedTest.waitShows(host, "报名参加");
        SocialFeedTest.shown(host, "报名参加").performClick();
        host.pump();
        // Tapping 报名参加 leads to a dialog, and its 领取门票 button leads to the ticket screen, which is
        // given up to 20 seconds.
        SocialFeedTest.dialogButton(host, "领取门票");
        MyEventTicketActivity ticket = host.waitFor(MyEventTicketActivity.class, 20000);
        // Reads the bitmap behind the ticket ImageView and decodes it as a QR code; the expected
        // text is TiH5UrlUtil's ticket URL for post p, poster a and registrant b.
        String code = QrCodeTest.decode(((BitmapDrawable) ((ImageView) ticket.findViewById(R.id.act_myeventticket_ticket)).getDrawable()).getBitmap());
        assertEquals(TiH5UrlUtil.getEventTicketUrl(p.id, a.userId, b.userId), code);
        // a rotation recreates the screen, which shows the same ticket
        ticket = (MyEventTicketActivity) host.recreateTop();
        assertEquals("徒步", ((TextView) ticket.findViewById(R.id.act_myeventticket_title)).getText().toString());
        code = QrCodeTest.decode(((BitmapDrawable) ((ImageView) ticket.findViewById(R.id.act_myeventticket_ticket)).getDrawable()).getBitmap());
        assertEquals(TiH5UrlUtil.getEventTicketUrl(p.id, a.userId, b.userId), code);
        // Back on the event page, 查看门票 must now show, which proves the registration was kept.
        EventTest.back(host);
        SocialFeedTest.waitShows(host, "查看门票");
        EventTest.back(host);

        // The My tab has to finish logging on before its event row is tapped; the ticket list then
        // shows the subject and the city and location joined by a space after 地点：.
        host.click(R.id.main_frame_tab_my);
        MyGuildsTest.waitLoggedOn(host);
        host.click(R.id.rl_my_event);
        host.waitFor(ShowTicketActivity.class, 5000);
        SocialFeedTest.waitShows(host, "徒步");
        SocialFeedTest.waitShows(host, "地点：北京 香山公园");
    }
}
