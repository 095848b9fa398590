/*
 * Puts one user on the local server with a room, a pending partner, a past course check-in and a
 * guild, then logs in and launches the app. The portal web page must load with the user's
 * credential, give it to the page's script, and open a guild page when a link is followed. The
 * card screen's record, partner, code and room entries are then opened in turn, and each is
 * checked against the data set up first.
 */
package net.alvolia.meetyou;

import static net.alvolia.meetyou.MyGuildsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.RoomInfo;
import net.alvolia.meetyou.models.TiSceneSignupInfo;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MyCourseCheckinRecordActivity;
import net.alvolia.meetyou.ui.activities.MyDevelopmentalPartnerActivity;
import net.alvolia.meetyou.ui.activities.MyZhiHuiGuActivity;
import net.alvolia.meetyou.ui.dialogs.MyEventDialog;
import net.alvolia.meetyou.ui.fragments.ZhiHuiGuFragment;
import net.alvolia.meetyou.utils.Consts;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Guilds;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZhiHuiGuTest {
    private final AppHost host = new AppHost();

    @Test
    public void partnerSeesCardCheckinsPartnersQrAndThePortal() throws Exception {
        // The room name is what the page opened last must show.
        UserStore.User me = Accounts.user(13900000041L, "张三");
        me.info.roomInfo = new RoomInfo();
        me.info.roomInfo.roomId = 7;
        me.info.roomInfo.roomName = "深圳智慧馆";
        me.info.roomInfo.memberType = 2;
        // The partner's name and the under-review label are what the partner list must show later.
        Guilds.partner(me, Accounts.user(13900000042L, "孙八"), 3, 0);
        TiSceneSignupInfo course = new TiSceneSignupInfo();
        course.title = "商业模式课";
        course.speakerName = "周老师";
        // DAY comes from MyGuildsTest; the course began and was checked in one day ago, and it
        // ended one hour (3600000 ms) later.
        course.beginTime = course.checkinTime = System.currentTimeMillis() - DAY;
        course.endTime = course.checkoutTime = course.beginTime + 3600000;
        Guilds.checkin(me, course);
        // Its name must appear in the portal's HTML, and its id builds the link followed below.
        Guilds.Guild guild = Guilds.create("深圳互联网商会", "广东省-深圳市", label(102, "互联网", 100));
        // Logging in before launch makes the app start with a saved login, so it goes on to the
        // main frame.
        Accounts.login(13900000041L);
        host.grantPermissions();
        host.launch();
        MainFrameActivity main = host.waitFor(MainFrameActivity.class, 15000);
        waitLoggedOn(host);

        // the "+" tab's portal page, with the credential, and its bridge
        final ShadowWebView portal = shadowOf((WebView) main.findViewById(R.id.webview));
        // The portal loads after the main frame shows, so the test pumps until any URL has been
        // loaded.
        host.waitUntil("the portal", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return portal.getLastLoadedUrl() != null;
            }
        });
        String credential = HuiyouApplication.getUserCredential();
        // The expected URL is exactly the portal address with "ctoken=" and the credential
        // appended.
        assertEquals(Consts.ZHIHUIGU + "ctoken=" + credential, portal.getLastLoadedUrl());
        String html = GuildSearchTest.get(portal.getLastLoadedUrl());
        assertTrue(html, html.contains("深圳互联网商会"));
        assertEquals(credential, ((ZhiHuiGuFragment.NativeJavaScriptInterface) portal.getJavascriptInterface("jsObj")).getToken());
        String link = Consts.HTTP_URL + "h5/guild?guildid=" + guild.guildId + "&isjoin=false";
        // Calls the page's client as a tap on a guild link would; the pump then starts the screen
        // the client asked for.
        portal.getWebViewClient().shouldOverrideUrlLoading((WebView) main.findViewById(R.id.webview), link);
        host.pump();
        GuildIntroductionActivity page = host.waitFor(GuildIntroductionActivity.class, 5000);
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id._webview)).getLastLoadedUrl());
        // The pump destroys the finished page and resumes the main frame under it.
        page.finish();
        host.pump();

        host.click(R.id.main_frame_tab_my);
        assertTrue(host.find(R.id.iv_my_gu_certification).isShown());
        host.click(R.id.rl_my_gu);
        MyZhiHuiGuActivity card = host.waitFor(MyZhiHuiGuActivity.class, 5000);
        assertTrue(card.findViewById(R.id.act_mygu_rl).isShown());
        // The member layout is shown and the non-member layout is gone.
        assertEquals(View.GONE, card.findViewById(R.id.act_mygu_not_rl).getVisibility());
        waitShows(host, "张三");
        System.out.println("screen: " + host.saveScreen(card));

        host.click(R.id.act_mygu_record_rl);
        host.waitFor(MyCourseCheckinRecordActivity.class, 5000);
        waitShows(host, "商业模式课");
        waitShows(host, "周老师");
        // Finishing and pumping returns to the card screen, so the next click finds its views.
        host.top().finish();
        host.pump();

        host.click(R.id.act_mygu_member_rl);
        host.waitFor(MyDevelopmentalPartnerActivity.class, 5000);
        waitShows(host, "孙八");
        waitShows(host, "审核中");
        host.top().finish();
        host.pump();

        host.click(R.id.act_mygu_code_tv);
        // The code entry opens a dialog, not a screen, and its image must hold a bitmap.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyEventDialog);
        ImageView qr = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_gu_code_iv);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        ShadowDialog.getLatestDialog().dismiss();

        host.click(R.id.act_mygu_mygu_rl);
        page = host.waitFor(GuildIntroductionActivity.class, 5000);
        // The page opened from the card is fetched by its loaded URL and must name the room set at
        // the start.
        html = GuildSearchTest.get(shadowOf((WebView) page.findViewById(R.id._webview)).getLastLoadedUrl());
        assertTrue(html, html.contains("深圳智慧馆"));
    }
}
