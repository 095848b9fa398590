/*
 * Checks that when the same account logs on from another connection, this app instance logs out
 * and returns to the login screen. The test waits until the messenger reports the app's IM logon
 * before connecting a second peer as the same user, so the kick hits a session that is already
 * live.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.TiMessenger;

import java.util.concurrent.Callable;

import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.WechatLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class KickTest {
    private final AppHost host = new AppHost();

    @Test
    public void loggingOnElsewhereSendsThisPhoneBackToTheLogin() throws Exception {
        UserStore.User me = Accounts.user(13900000011L, "王五");
        Accounts.login(13900000011L);
        host.grantPermissions();
        host.launch();
        MainFrameActivity main = host.waitFor(MainFrameActivity.class, 15000);
        // Without this wait the second logon could race the app's own and nothing would be kicked.
        host.waitUntil("the app's IM logon", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TiMessenger.isLogin();
            }
        });

        // Creating the peer logs the same user on over a new connection; the object itself is not
        // needed.
        new ServerTest.Peer(me);
        host.waitFor(WechatLoginActivity.class, 15000);
        assertTrue(main.isFinishing());
        // A successful kick both finishes the main frame and clears the stored login info.
        assertNull(LoginInfo.getInstance());
    }
}
