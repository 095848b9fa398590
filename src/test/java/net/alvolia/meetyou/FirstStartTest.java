package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;

import net.alvolia.meetyou.ui.activities.DirectionalPagerActivity;
import net.alvolia.meetyou.ui.activities.LoginActivity;
import net.alvolia.meetyou.ui.activities.UserInfoInitActivity;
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

    static LoginActivity reachLogin(AppHost host) {
        host.grantPermissions();
        host.launch();
        DirectionalPagerActivity intro = host.waitFor(DirectionalPagerActivity.class, 10000);
        ((ViewPager) intro.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        host.pump();
        host.waitUntil("intro's last page", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(R.id.btn_directional_pager) != null;
            }
        });
        host.click(R.id.btn_directional_pager);
        host.waitFor(WechatLoginActivity.class, 5000);
        host.click(R.id.act_old_login);
        return host.waitFor(LoginActivity.class, 5000);
    }

    @Test
    public void phoneLoginRefusesAWrongCodeThenReachesProfileSetUp() {
        LoginActivity login = reachLogin(host);
        host.type(R.id.et_phone, "13800000001");
        host.click(R.id.tv_get_code);
        host.waitUntil("the SMS code", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.lastSmsCode(13800000001L) != null;
            }
        });
        String code = StubServer.lastSmsCode(13800000001L);

        host.type(R.id.et_code, code.equals("000000") ? "111111" : "000000");
        host.click(R.id.btn_login);
        host.waitUntil("the refusal", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null && !"短信验证码已发送".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertSame(login, host.top());

        host.type(R.id.et_code, code);
        host.click(R.id.btn_login);
        host.waitFor(UserInfoInitActivity.class, 15000);
        System.out.println("screen: " + host.saveScreen(host.top()));
    }
}
