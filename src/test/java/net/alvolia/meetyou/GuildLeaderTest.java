/*
 * Drives a guild leader's management flow against the stub server and the app's embedded web
 * pages. A second user applies over HTTP with a credential built from their own user id and
 * session. The leader then sees the pending count, accepts the application from the page's HTML,
 * and picks members through the page's JavaScript bridge. Next, a notice is sent through a form
 * URL, and finally the members are listed under their titles in the contacts tab. The helpers
 * `tapText()` and `find()` locate views by their visible text, and `waitText()` polls a `TextView`
 * by id. Because each step leaves the next screen on top, the steps must run in this order.
 */
package net.alvolia.meetyou;

import static net.alvolia.meetyou.MyGuildsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.CommunitiesDetailsActivity;
import net.alvolia.meetyou.ui.activities.CommunitiesManageActivity;
import net.alvolia.meetyou.ui.activities.CommunitiesManagerForChoseActivity;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.GuildMembersWithTitleActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.utils.Consts;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Guilds;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuildLeaderTest {
    private final AppHost host = new AppHost();

    /**
     * Polls until the view with this id exists and its text equals the given string; a missing
     * view counts as not yet shown rather than failing.
     */
    private void waitText(final int id, final String text) {
        host.waitUntil(text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = host.find(id);
                return v != null && text.equals(((TextView) v).getText().toString());
            }
        });
    }

    /**
     * Taps the shown text where a finger would: its nearest clickable frame.
     */
    private void tapText(String text) {
        // Starts from the first visible `TextView` with exactly this text and climbs through its
        // parents to the first one that has a click listener, like the row or cell that would
        // receive a real touch.
        View v = find(host.top().getWindow().getDecorView(), text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("nothing to tap at " + text);
        v.performClick();
        host.pump();
    }

    /**
     * Depth-first search: the first matching `TextView` in child order wins, so when a text
     * appears twice the earlier one in the tree is returned.
     */
    private static View find(View view, String text) {
        if (MainFrameTest.shows(view, text) && view instanceof TextView) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void leaderSeesPendingApplicationsAcceptsOneAndMembersShowUnderTheirTitles() throws Exception {
        UserStore.User me = Accounts.user(13900000031L, "张三");
        UserStore.User deputy = Accounts.user(13900000032L, "李四");
        UserStore.User member = Accounts.user(13900000033L, "王五");
        UserStore.User applicant = Accounts.user(13900000034L, "钱七");
        Guilds.Guild g = Guilds.create("深圳互联网商会", "广东省-深圳市", label(102, "互联网", 100));
        // All three memberships expire 30 days from now, so each stays current for the whole test.
        long expiry = System.currentTimeMillis() + 30 * DAY;
        Guilds.join(g, member, "会员", expiry, false);
        Guilds.join(g, me, "会长", expiry, true);
        Guilds.join(g, deputy, "副会长", expiry, true);
        Accounts.login(13900000031L);
        host.grantPermissions();
        host.launch();
        final MainFrameActivity main = host.waitFor(MainFrameActivity.class, 15000);
        waitLoggedOn(host);

        // another user applies on the guild's page with that user's own credential
        String credential = TiHelperHex.getHexString(ByteBuffer.allocate(16).putLong(applicant.userId).put(applicant.session).array());
        assertTrue(GuildSearchTest.get(Consts.HTTP_URL + "h5/apply?guildid=" + g.guildId + "&c=" + credential).contains("已提交申请"));
        host.click(R.id.main_frame_tab_my);
        // With one pending application, the count badge on the "my" tab reads "1".
        waitText(R.id.tv_details_deal_count, "1");
        host.click(R.id.rl_my_manage);
        host.waitFor(CommunitiesManageActivity.class, 5000);
        assertTrue(MainFrameTest.shows(host.top().getWindow().getDecorView(), "深圳互联网商会"));
        waitText(R.id.tv_manage_count, "1");
        System.out.println("screen: " + host.saveScreen(host.top()));

        tapRow(host, R.id.lv_communities, "深圳互联网商会");
        host.waitFor(CommunitiesDetailsActivity.class, 5000);
        waitText(R.id.tv_details_deal_count, "1");
        host.click(R.id.rl_details_deal);
        GuildIntroductionActivity page = host.waitFor(GuildIntroductionActivity.class, 5000);
        WebView webView = (WebView) page.findViewById(R.id._webview);
        ShadowWebView web = shadowOf(webView);
        // The shadow WebView does not fetch pages, so the test fetches the last loaded URL itself
        // and inspects the returned HTML.
        String html = GuildSearchTest.get(web.getLastLoadedUrl());
        assertTrue(html, html.contains("钱七") && html.contains("/h5/accept?"));
        // The accept link is cut from its path up to the next double quote, which ends the
        // attribute value.
        String accept = html.substring(html.indexOf("/h5/accept?"), html.indexOf('"', html.indexOf("/h5/accept?")));
        // The leading slash is dropped to match how `HTTP_URL` is joined elsewhere, and `&amp;` is
        // turned back into `&` because the link came from HTML.
        assertTrue(GuildSearchTest.get(Consts.HTTP_URL + accept.substring(1).replace("&amp;", "&")).contains("已同意 钱七"));
        // Accepting both adds the guild to the applicant's guild list and empties the guild's
        // pending list.
        assertEquals(g.guildId, applicant.info.guilds.get(0).guildId);
        assertTrue(Guilds.applicants(g).isEmpty());

        // the page asks for members to pick, and gets the picked ones back
        web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
        ((GuildIntroductionActivity.NativeJavaScriptInterface) web.getJavascriptInterface("jsObj")).selectMember("" + g.guildId);
        host.pump();
        host.waitFor(CommunitiesManagerForChoseActivity.class, 5000);
        waitShows(host, "王五");
        // all are picked at first: the leader leaves only 王五
        tapText("张三");
        tapText("李四");
        tapText("钱七");
        tapText("确定(1)");
        host.waitFor(GuildIntroductionActivity.class, 5000);
        host.pump();
        // The picked members return to the page as a `javascript:` URL that passes a JSON array of
        // user id and mobile number to `setSelectedMember`.
        assertEquals("javascript: setSelectedMember([{\"userid\":" + member.userId + ",\"mobileno\":13900000033}])", web.getLastLoadedUrl());
        page.finish();
        host.pump();

        // the notice page sends a notice the members read
        host.waitFor(CommunitiesDetailsActivity.class, 5000);
        host.click(R.id.rl_details_notice);
        page = host.waitFor(GuildIntroductionActivity.class, 5000);
        String send = shadowOf((WebView) page.findViewById(R.id._webview)).getLastLoadedUrl();
        // Without a content parameter the notice URL returns a form; with URL-encoded content
        // added it returns the published reply.
        assertTrue(GuildSearchTest.get(send).contains("<form"));
        assertTrue(GuildSearchTest.get(send + "&content=" + java.net.URLEncoder.encode("周五开会", "UTF-8")).contains("已发布"));
        // Three finishes close the notice page, the guild details and the manage list, returning
        // to the main frame.
        page.finish();
        host.pump();
        host.top().finish();
        host.pump();
        host.top().finish();
        host.pump();

        // the guild's entry in the contacts tab lists its members under their titles
        host.waitFor(MainFrameActivity.class, 5000);
        host.click(R.id.main_frame_tab_contacts);
        host.waitUntil("the guild in the contacts tab", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainFrameTest.shows(main.getWindow().getDecorView(), "深圳互联网商会");
            }
        });
        tapRow(host, R.id.sortlist, "深圳互联网商会");
        GuildMembersWithTitleActivity members = host.waitFor(GuildMembersWithTitleActivity.class, 5000);
        waitShows(host, "钱七");
        View list = members.findViewById(R.id.act_guildmemberswithtitle_list);
        // Each title and each name must be visible inside the list view itself, not just somewhere
        // on the screen.
        for (String s : new String[] {"会长", "张三", "副会长", "李四", "会员", "王五"}) {
            assertTrue(s, MainFrameTest.shows(list, s));
        }
        System.out.println("screen: " + host.saveScreen(members));
    }
}
