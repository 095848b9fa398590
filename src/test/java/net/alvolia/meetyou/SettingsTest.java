/*
 * Runs two settings flows on ProfileScreens helpers: a new avatar is chosen through the photo
 * picker and must land in the stub server's avatar folder, and logging off from the settings must
 * leave a single live login screen and no login info. Another user then logs in on the same device
 * by SMS code, and the session credential must start with that user's id in hex and match the copy
 * saved in that user's own preferences file. The avatar part must finish first, because the
 * log-off starts from the screen it returns to.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.foamtrace.photopicker.PhotoPickerActivity;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.LoginActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.WechatLoginActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ProfileScreens {

    @Test
    public void newAvatarFromThePicturesThenLogOffFromTheSettings() throws Exception {
        picture();
        start(13700000021L, "钱七");
        host.click(R.id.rl_my_personalset);
        clickShown(R.id.rl_personalset_icon);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upload).performClick();
        host.pump();
        ListView list = findList(host.waitFor(PhotoPickerActivity.class, 5000).getWindow().getDecorView());
        // Clicking the picker's first item chooses that picture; the upload follows without
        // further taps.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.waitUntil("the uploaded avatar", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoginInfo.getInstance().userInfo.pictureUrl != null;
            }
        });
        // The uploaded avatar must exist, non-empty, under the stub root at avatar/image/ plus the
        // picture URL now in the user's info.
        assertTrue(new File(StubServer.root(), "avatar/image/" + LoginInfo.getInstance().userInfo.pictureUrl).length() > 0);

        // Finishing the personal settings screen returns to the main frame, where the settings
        // entry is clicked.
        host.top().finish();
        host.pump();
        host.click(R.id.rl_my_setting);
        clickShown(R.id.tv_mysetting_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
        host.waitFor(WechatLoginActivity.class, 10000);
        int logins = 0;
        // Activities that are already finishing are ignored, so only live login screens are
        // counted, and no live main frame may remain.
        for (Object a : host.activities) {
            if (a instanceof WechatLoginActivity && !((WechatLoginActivity) a).isFinishing()) logins++;
            assertFalse(a instanceof MainFrameActivity && !((MainFrameActivity) a).isFinishing());
        }
        assertEquals(host.activities.toString(), 1, logins);
        assertNull(LoginInfo.getInstance());

        // another user logs in on the same phone; the next start reads the credential from that user's file
        final UserStore.User other = Accounts.user(13700000022L, "孙八");
        host.click(R.id.act_old_login);
        host.waitFor(LoginActivity.class, 5000);
        host.type(R.id.et_code, FirstStartTest.smsCode(host, 13700000022L));
        host.click(R.id.btn_login);
        host.waitFor(MainFrameActivity.class, 15000);
        // The user id as 8 big-endian bytes in hex; an id of 1, for example, gives
        // 0000000000000001.
        final String mine = TiHelperHex.getHexString(ByteBuffer.allocate(8).putLong(other.userId).array());
        host.waitUntil("the new user's credential", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HuiyouApplication.getUserCredential().startsWith(mine);
            }
        });
        // The credential is stored in a preferences file named by the user id followed by
        // UserCredential, under the key UserCredential.
        assertEquals(HuiyouApplication.getUserCredential(), host.app.getSharedPreferences(other.userId + "UserCredential", 0).getString("UserCredential", ""));
    }
}
