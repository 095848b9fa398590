/*
 * Drives the app from a logged-in account whose phone number has been zeroed, through the settings
 * screens to the phone-binding screen, and checks the binding rules against the stub server.
 * Asking for a code for a number that another stub user already owns brings up a dialog and
 * records no SMS code. A free number does get a code. A wrong code is rejected with a toast and
 * leaves the server's user unchanged. The right code rebinds the number on the server, in the
 * saved login info and on the settings screen.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import com.brilerix.im.model.LoginInfo;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.BindingPhoneNumberActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.PersonDetailSetupActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest extends ProfileScreens {
    @Test
    public void phoneBindsWithTheSmsCodeOnlyToAFreeNumber() throws Exception {
        // The user record is kept because the final assertions read its mobile field; the second
        // account exists only so that its number counts as taken.
        final UserStore.User me = Accounts.user(13800000031L, "庚");
        Accounts.user(13800000033L, "辛");
        Accounts.login(13800000031L);
        // an account made through WeChat has no number
        LoginInfo.getInstance().mobileNo = 0;
        LoginInfo.getInstance().unionid = "union-1";
        LoginInfo.getInstance().userInfo.mobileNo = 0L;
        LoginInfo.saveInstance();
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        // The settings tabs are clicked only after the application's logon flag turns true.
        host.waitUntil("the logon", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HuiyouApplication.LOGON_STATUS;
            }
        });
        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_personalset);
        host.waitFor(PersonalSetActivity.class, 5000);
        clickShown(R.id.rl_personalset_phone);
        host.waitFor(PersonDetailSetupActivity.class, 5000);
        host.click(R.id.tv_personalset_bindphone_tv);
        host.waitFor(BindingPhoneNumberActivity.class, 5000);

        host.type(R.id.act_binding_phone_number_et, "13800000033");
        host.click(R.id.act_binding_phone_getcode_tv);
        // The taken number should produce a dialog with an OK button instead of a code, so the
        // wait requires the latest dialog to be showing and to hold that button before it is
        // clicked.
        host.waitUntil("the bind tip", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_tv) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_tv).performClick();
        // The stub server must not have recorded any SMS code for the taken number.
        assertNull(StubServer.lastSmsCode(13800000033L));

        host.type(R.id.act_binding_phone_number_et, "13800000032");
        host.click(R.id.act_binding_phone_getcode_tv);
        toast("短信验证码已发送");
        String code = StubServer.lastSmsCode(13800000032L);
        // Chooses a code that cannot match the real one: if the server issued 000000 it types
        // 111111, otherwise it types 000000.
        host.type(R.id.act_binding_phone_sms_verification_et, "000000".equals(code) ? "111111" : "000000");
        host.click(R.id.act_binding_phone_number_complete_btn);
        toast("验证失败...");
        // The failed attempt must leave the server's record at the original number.
        assertEquals(13800000031L, me.mobile);

        host.type(R.id.act_binding_phone_sms_verification_et, code);
        host.click(R.id.act_binding_phone_number_complete_btn);
        host.waitFor(PersonalSetActivity.class, 10000);
        // Success is checked in three places: the stub server's user, the app's saved login info
        // and the text of the settings row.
        assertEquals(13800000032L, me.mobile);
        assertEquals(13800000032L, LoginInfo.getInstance().mobileNo);
        assertEquals("13800000032", text(R.id.tv_personalset_phone_content));
    }
}
