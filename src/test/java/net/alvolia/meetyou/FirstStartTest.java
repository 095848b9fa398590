/*
 * Walks a first launch from the intro pages, through the old-style phone login, to the profile
 * setup screens and into the main frame. reachLogin and smsCode are static so that other tests can
 * reuse the path to the login screen and the code request. The test opens the terms link, sends a
 * wrong code and checks that the app stays on the login screen, sends the right code, then fills
 * in name, company, title, address and industry. fillIn and pick each start and end on the same
 * UserInfoInitNextActivity, which is what lets them be chained.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.alvolia.meetyou.ui.activities.DirectionalPagerActivity;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.LoginActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.PersonDetailSetupActivity;
import net.alvolia.meetyou.ui.activities.UserInfoInitActivity;
import net.alvolia.meetyou.ui.activities.UserInfoInitNextActivity;
import net.alvolia.meetyou.ui.activities.WechatLoginActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstStartTest {
    private final AppHost host = new AppHost();

    /**
     * Jumps the intro ViewPager straight to its third page without animation and waits until that
     * page's button exists. It then goes through the WeChat screen's old-login link to
     * LoginActivity, saving each screen and printing its path.
     */
    static LoginActivity reachLogin(AppHost host) {
        host.grantPermissions();
        host.launch();
        DirectionalPagerActivity intro = host.waitFor(DirectionalPagerActivity.class, 10000);
        ((ViewPager) intro.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        host.pump();
        // The button only appears once the last page is laid out, so a click right after
        // setCurrentItem could miss it.
        host.waitUntil("intro's last page", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(R.id.btn_directional_pager) != null;
            }
        });
        System.out.println("screen: " + host.saveScreen(intro));
        host.click(R.id.btn_directional_pager);
        host.waitFor(WechatLoginActivity.class, 5000);
        System.out.println("screen: " + host.saveScreen(host.top()));
        host.click(R.id.act_old_login);
        LoginActivity login = host.waitFor(LoginActivity.class, 5000);
        System.out.println("screen: " + host.saveScreen(login));
        return login;
    }

    /**
     * Types the number on the login screen and asks for its code.
     */
    static String smsCode(AppHost host, final long mobile) {
        host.type(R.id.et_phone, String.valueOf(mobile));
        host.click(R.id.tv_get_code);
        // Polls the stub server until it has recorded a code for this number, then returns that
        // same recorded code.
        host.waitUntil("the SMS code", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.lastSmsCode(mobile) != null;
            }
        });
        return StubServer.lastSmsCode(mobile);
    }

    @Test
    public void phoneLoginRefusesAWrongCodeThenSetsUpTheProfileAndReachesTheMainFrame() throws Exception {
        LoginActivity login = reachLogin(host);
        TextView terms = (TextView) host.find(R.id.tv_userpermissions);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        String page = GuildSearchTest.get(shadowOf((WebView) host.waitFor(GuildIntroductionActivity.class, 5000).findViewById(R.id._webview)).getLastLoadedUrl());
        assertTrue(page, page.startsWith("200 ") && page.contains("社群家用户协议"));
        // Closes the terms page so the login screen is on top again before typing.
        host.top().finish();
        host.pump();
        String code = smsCode(host, 13800000001L);

        // Always differs from the real code: if the real code is 000000 it types 111111, and for
        // any other code it types 000000.
        host.type(R.id.et_code, code.equals("000000") ? "111111" : "000000");
        host.click(R.id.btn_login);
        host.waitUntil("the refusal", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The toast saying the SMS was sent does not count, so any other toast is taken as
                // the refusal; the same LoginActivity must still be on top afterwards.
                return ShadowToast.getTextOfLatestToast() != null && !"短信验证码已发送".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertSame(login, host.top());

        host.type(R.id.et_code, code);
        host.click(R.id.btn_login);
        host.waitFor(UserInfoInitActivity.class, 15000);
        System.out.println("screen: " + host.saveScreen(host.top()));

        host.type(R.id.et_leading_name, "测试用户");
        host.click(R.id.btn_leading_next);
        host.waitFor(UserInfoInitNextActivity.class, 5000);
        fillIn(R.id.rl_initnext_company, "本地公司");
        fillIn(R.id.rl_initnext_title, "经理");
        pick(R.id.rl_initnext_address, R.id.lv_personset_detailsdown);
        pick(R.id.rl_initnext_industry, R.id.lv_personset_details_industry);
        // Polls isEnabled instead of clicking at once, which gives the profile screen up to 20
        // seconds to enable its next button after the last pick.
        host.waitUntil("the next button", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(R.id.btn_leading_next).isEnabled();
            }
        });
        System.out.println("screen: " + host.saveScreen(host.top()));
        host.click(R.id.btn_leading_next);
        host.waitFor(MainFrameActivity.class, 15000);
        // The company typed in fillIn must have reached the stub server's record for this mobile
        // number.
        assertEquals("本地公司", StubServer.userByMobile(13800000001L).info.mainCompanyName);
    }

    /**
     * Opens a row's edit screen, types the text and confirms with the toolbar's right text;
     * assertSame proves the app returns to the very same profile activity and does not open a new
     * one.
     */
    private void fillIn(int row, String text) {
        UserInfoInitNextActivity profile = (UserInfoInitNextActivity) host.top();
        host.click(row);
        host.waitFor(PersonDetailSetupActivity.class, 5000);
        host.type(R.id.et_personset_detailsup_input, text);
        host.click(R.id.toolbar_right_text);
        assertSame(profile, host.waitFor(UserInfoInitNextActivity.class, 5000));
    }

    /**
     * Taps the first entry of each level of a picker until it closes.
     */
    private void pick(int row, final int list) {
        final UserInfoInitNextActivity profile = (UserInfoInitNextActivity) host.top();
        host.click(row);
        // A picker can have several levels, each opening or refilling a list; the loop ends once
        // the profile screen is on top again.
        while (host.top() != profile) {
            host.waitUntil("a list to pick from", 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    ListView view = (ListView) host.find(list);
                    // Needs more than one item because the tap below uses position 1; it also
                    // stops waiting if the picker has already closed.
                    return host.top() == profile || (view != null && view.getAdapter().getCount() > 1);
                }
            });
            if (host.top() == profile) break;
            ListView view = (ListView) host.find(list);
            // Keeps item 1 before the tap to tell a refilled list from an unchanged one; if the
            // picker is still open and item 1 is the same object, the loop would spin forever, so
            // it fails instead.
            Object before = view.getAdapter().getItem(1);
            view.performItemClick(view.getAdapter().getView(1, null, view), 1, 1);
            host.pump();
            if (host.top() != profile && view.getAdapter().getItem(1) == before) throw new AssertionError("the picker did not move on");
        }
    }
}
