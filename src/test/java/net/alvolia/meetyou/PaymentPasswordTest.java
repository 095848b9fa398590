/*
 * Using the wallet helpers from WalletScreens, sets a payment password and enters a wrong old
 * password five times to lock it. It checks the lock message on the change screen and on the
 * withdrawal screen, and checks that the server refuses even the right password while locked. It
 * then resets the password through the security questions and checks that losing the server still
 * ends the wait. The qualifiers give the test a 360 by 900 dp screen.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.activities.AboutPaymentPasswordActivity;
import net.alvolia.meetyou.ui.activities.AboutPaymentSecurityQuestionActivity;
import net.alvolia.meetyou.ui.activities.MyWalletActivity;
import net.alvolia.meetyou.ui.activities.WithdrawalsActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.UserStore;
import stubserver.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class PaymentPasswordTest extends WalletScreens {
    @Test
    public void wrongOldPasswordsLockAndTheQuestionsResetIt() throws Exception {
        UserStore.User d = Accounts.user(13800000003L, "王五");
        launch(13800000003L);
        setPassword("246810");

        openWallet();
        menu("修改支付密码");
        host.waitFor(AboutPaymentPasswordActivity.class, 5000);
        // i runs from 1 to 4, giving four wrong entries, each answered by the retry toast; the
        // fifth entry follows below.
        for (int i = 1; i < 5; i++) {
            enterPassword("000000");
            waitToast("密码输入错误,请重试");
        }
        // four wrong tries: the count comes back and nothing is locked yet
        host.waitUntil("the count", 10000, () -> visibleDialog() == null);
        enterPassword("000000");
        Dialog locked = waitDialog(R.id.tv_password_input_forget_left);
        assertEquals("您已经连续输入错误5次，请在10分钟以后重试或点击忘记密码找回", ((TextView) locked.findViewById(R.id.tv_password_input_tip)).getText().toString());
        // the right password does not open it while it is locked
        assertNull(WalletScreens.<String>call(cb -> BonusProcessor.getPasswordCredentialByOldPassword("246810", cb)));
        // the withdrawal screen shows the lock as it opens, before any amount is typed
        locked.dismiss();
        host.top().startActivity(new Intent(host.top(), WithdrawalsActivity.class));
        host.waitFor(WithdrawalsActivity.class, 5000);
        Dialog lockedWithdrawal = waitDialog(R.id.tv_password_input_forget_left);
        assertEquals("您已经连续输入错误5次，请在10分钟以后重试或点击忘记密码找回", ((TextView) lockedWithdrawal.findViewById(R.id.tv_password_input_tip)).getText().toString());
        lockedWithdrawal.dismiss();
        host.top().finish();
        host.waitFor(AboutPaymentPasswordActivity.class, 5000);
        // Once the withdrawal screen is closed, the change screen shows the lock dialog again.
        locked = waitDialog(R.id.tv_password_input_forget_left);

        locked.findViewById(R.id.tv_password_input_forget_left).performClick();
        host.pump();
        host.waitFor(AboutPaymentSecurityQuestionActivity.class, 5000);
        host.waitUntil("the questions", 5000, () -> ((RecyclerView) host.find(R.id.act_setpaysecquestion_rv)).getChildCount() == 4);
        // The two attempts differ only in the second answer; the first must fail with the toast,
        // and the second must return to the password screen.
        answerQuestions(false, "王芳", "19600102", "2008123456");
        waitToast("验证密保失败");
        answerQuestions(false, "王芳", "19600101", "2008123456");
        host.waitFor(AboutPaymentPasswordActivity.class, 5000);
        // The new password is entered twice, as entry and confirmation, before the wallet screen
        // returns.
        enterPassword("135790");
        enterPassword("135790");
        host.waitFor(MyWalletActivity.class, 10000);
        // The stub server's stored password must now be the new one.
        assertEquals("135790", Wallet.password(d));
        // with the server out of reach the wait for the count ends too
        menu("修改支付密码");
        host.waitFor(AboutPaymentPasswordActivity.class, 5000);
        host.waitUntil("the count", 10000, () -> visibleDialog() == null);
        // The server is stopped only after the count wait, so the entry below is the one that
        // cannot reach it.
        StubServer.stop();
        enterPassword("135790");
        waitToast("密码输入错误,请重试");
        host.waitUntil("the wait ended", 10000, () -> visibleDialog() == null);
    }
}
