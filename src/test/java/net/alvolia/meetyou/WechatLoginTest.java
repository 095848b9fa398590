/*
 * Drives the app to the login screen with FirstStartTest's helper, taps the WeChat login, and
 * expects a toast saying no WeChat app was detected while the login screen stays on top.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import net.alvolia.meetyou.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {
    private final AppHost host = new AppHost();

    @Test
    public void wechatLoginShowsItsFailure() {
        FirstStartTest.reachLogin(host);
        host.click(R.id.tv_wechat_login);
        assertEquals("未检测到微信应用", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof LoginActivity);
    }
}
