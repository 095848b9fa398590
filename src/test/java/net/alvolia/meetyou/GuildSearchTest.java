/*
 * Tests guild search by region and industry, and checks that the guild page's JavaScript bridge
 * releases the user's credential only to pages on the server's own origin. A stub store holds two
 * guilds in different regions. The user's resident region and the chosen filters decide which
 * guild appears. The static helper `get()` performs a plain HTTP GET and is also used by other
 * tests to read stub pages. After the search, the test loads the guild page, applies with the
 * token from the bridge, checks that a token altered by one character is refused, and checks that
 * a foreign origin receives an empty token.
 */
package net.alvolia.meetyou;

import static net.alvolia.meetyou.MyGuildsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MyGuildDetailsSearchActivity;
import net.alvolia.meetyou.ui.activities.MyGuildDetailsSearchResoultActivity;
import net.alvolia.meetyou.ui.activities.MyGuildDetailsSearchingActivity;
import net.alvolia.meetyou.ui.activities.PersonSetDetailsIndustryActivity;
import net.alvolia.meetyou.ui.activities.PersonSetDetailsdownActivity;
import net.alvolia.meetyou.utils.Consts;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Guilds;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuildSearchTest {
    private final AppHost host = new AppHost();

    /**
     * Returns the status code, a space, then the UTF-8 body. For codes of 400 and up the body is
     * read from the error stream, so callers can assert on prefixes such as "404".
     */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void searchByRegionAndIndustryFindsTheGuildWhosePageTakesTheTokenOfItsOwnOriginOnly() throws Exception {
        UserStore.User me = Accounts.user(13900000021L, "王五");
        // The resident region matches only the Shenzhen guild, which the first search page relies
        // on.
        me.info.resident = "广东省-深圳市";
        UserStore.User leader = Accounts.user(13900000022L, "李四");
        Guilds.Guild shenzhen = Guilds.create("深圳互联网商会", "广东省-深圳市", label(102, "互联网", 100));
        Guilds.create("杭州金融商会", "浙江省-杭州市", label(201, "银行", 200));
        Guilds.join(shenzhen, leader, "会长", System.currentTimeMillis() + 30 * DAY, true);
        Accounts.login(13900000021L);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        waitLoggedOn(host);

        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_coc);
        host.click(R.id.tv_myguild_search);
        MyGuildDetailsSearchingActivity searching = host.waitFor(MyGuildDetailsSearchingActivity.class, 5000);
        waitShows(host, "深圳互联网商会");
        // Only guilds from the user's region are listed, so the other region's guild must be
        // absent.
        assertFalse(MainFrameTest.shows(searching.getWindow().getDecorView(), "杭州金融商会"));

        host.click(R.id.tv_myguild_search);
        host.waitFor(MyGuildDetailsSearchActivity.class, 5000);
        host.click(R.id.rl_myguild_details_search_region);
        host.waitFor(PersonSetDetailsdownActivity.class, 5000);
        tapRow(host, R.id.lv_personset_detailsdown, "广东省");
        host.waitFor(MyGuildDetailsSearchActivity.class, 5000);
        host.click(R.id.rl_myguild_details_search_industry);
        host.waitFor(PersonSetDetailsIndustryActivity.class, 5000);
        waitShows(host, "信息技术");
        // Tapping the category opens its entries; "不限" then keeps the whole category, which is why
        // the industry field shows the category name.
        tapRow(host, R.id.lv_personset_details_industry, "信息技术");
        tapRow(host, R.id.lv_personset_details_industry, "不限");
        host.waitFor(MyGuildDetailsSearchActivity.class, 5000);
        assertEquals("广东省", ((TextView) host.find(R.id.tv_myguild_details_search_region_content)).getText().toString());
        assertEquals("信息技术", ((TextView) host.find(R.id.tv_myguild_details_search_industry_content)).getText().toString());
        host.click(R.id.btn_myguild_details_search);
        MyGuildDetailsSearchResoultActivity result = host.waitFor(MyGuildDetailsSearchResoultActivity.class, 5000);
        waitShows(host, "深圳互联网商会");
        assertFalse(MainFrameTest.shows(result.getWindow().getDecorView(), "杭州金融商会"));
        System.out.println("screen: " + host.saveScreen(result));

        tapRow(host, R.id.lv_myguild_recommend, "深圳互联网商会");
        GuildIntroductionActivity page = host.waitFor(GuildIntroductionActivity.class, 5000);
        WebView webView = (WebView) page.findViewById(R.id._webview);
        ShadowWebView web = shadowOf(webView);
        String url = web.getLastLoadedUrl();
        // The page URL names the guild and ends with `isjoin=false`, since the user is not yet a
        // member.
        assertTrue(url, url.contains("guildid=" + shenzhen.guildId) && url.endsWith("isjoin=false"));
        String html = get(url);
        assertTrue(html, html.startsWith("200") && html.contains("申请加入") && html.contains("会长: 李四"));

        // the page, on the server's origin, asks for the token and applies with it
        web.getWebViewClient().onPageStarted(webView, url, null);
        GuildIntroductionActivity.NativeJavaScriptInterface js = (GuildIntroductionActivity.NativeJavaScriptInterface) web.getJavascriptInterface("jsObj");
        String token = js.getToken();
        assertEquals(HuiyouApplication.getUserCredential(), token);
        // Flips only the last character of the token, '0' to '1' and anything else to '0' (a token
        // ending "a7" becomes one ending "a0"). The server answers 404 for it and records no
        // applicant.
        assertTrue(get(Consts.HTTP_URL + "h5/apply?guildid=" + shenzhen.guildId + "&c=" + token.substring(0, token.length() - 1) + (token.endsWith("0") ? "1" : "0")).startsWith("404"));
        assertTrue(Guilds.applicants(shenzhen).isEmpty());
        assertTrue(get(Consts.HTTP_URL + "h5/apply?guildid=" + shenzhen.guildId + "&c=" + token).contains("已提交申请"));
        // The valid token records exactly this user as the guild's only applicant.
        assertEquals(Arrays.asList(me.userId), Guilds.applicants(shenzhen));

        // a page of another origin gets nothing
        web.getWebViewClient().onPageStarted(webView, "http://127.0.0.2:18080/h5/guild?guildid=1", null);
        assertEquals("", js.getToken());
    }
}
