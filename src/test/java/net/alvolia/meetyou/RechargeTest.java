/*
 * Runs one account through recharge, personal withdrawal and corporate-account withdrawal against
 * the stub server, checking the stub Wallet balance in cents after each. Recharge and personal
 * withdrawal stop where the app reports the WeChat app as not found, so the balance stays at
 * 10000. Only the corporate path debits it. Each back press is followed by waitFor on the expected
 * activity, so later finds hit the right screen.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.MyWalletActivity;
import net.alvolia.meetyou.ui.activities.MyWalletWithPublicActivity;
import net.alvolia.meetyou.ui.activities.RechargeActivity;
import net.alvolia.meetyou.ui.activities.RechargeAndWithdrawalsRecordActivity;
import net.alvolia.meetyou.ui.activities.WithdrawalsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.UserStore;
import stubserver.Wallet;

/**
 * The qualifier fixes the screen at 360 by 900 dp for layout and screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class RechargeTest extends WalletScreens {
    @Test
    public void rechargeFindsNoWechatWithdrawFailsAndTheCorporateAccountTakesIt() throws Exception {
        UserStore.User c = Accounts.user(13800000004L, "赵六");
        // Balances are in cents: 10000 shows as ￥100.00 on the wallet screen.
        Wallet.deposit(c, 10000);
        launch(13800000004L);
        openWallet();
        waitText(R.id.act_wallet_balance_tv, "￥100.00");

        host.click(R.id.act_wallet_balance_recharge_tv);
        host.waitFor(RechargeActivity.class, 5000);
        host.type(R.id.act_recharge_edit, "50");
        host.click(R.id.act_recharge_next_bt);
        Dialog confirm = waitDialog(R.id.dialog_recharge_confirm_content);
        // The typed 50 is shown with two decimals and a space after the sign.
        assertEquals("¥ 50.00", ((TextView) confirm.findViewById(R.id.dialog_recharge_confirm_content)).getText().toString());
        confirm.findViewById(R.id.dialog_recharge_confirm_button_left).performClick();
        host.pump();
        assertEquals("未检测到微信应用", ShadowToast.getTextOfLatestToast());
        // No money moves when the hand-off fails.
        assertEquals(10000, Wallet.balance(c));
        // a second 充值 confirms the amount typed this time
        host.type(R.id.act_recharge_edit, "66.59");
        host.click(R.id.act_recharge_next_bt);
        confirm = waitDialog(R.id.dialog_recharge_confirm_content);
        assertEquals("¥ 66.59", ((TextView) confirm.findViewById(R.id.dialog_recharge_confirm_content)).getText().toString());
        confirm.dismiss();
        host.top().onBackPressed();
        host.waitFor(MyWalletActivity.class, 5000);

        // without a payment password the withdrawal asks for one
        host.click(R.id.act_wallet_balance_withdrawals_tv);
        host.waitFor(WithdrawalsActivity.class, 5000);
        host.click(R.id.act_withdrawals_useragreement_tv);
        // Takes the URL the agreement WebView last loaded and fetches it through
        // GuildSearchTest.get. The result must start with status 200 and name the withdrawal
        // agreement.
        String license = GuildSearchTest.get(shadowOf((WebView) host.waitFor(GuildIntroductionActivity.class, 5000).findViewById(R.id._webview)).getLastLoadedUrl());
        assertTrue(license, license.startsWith("200 ") && license.contains("提现协议"));
        host.top().onBackPressed();
        host.waitFor(WithdrawalsActivity.class, 5000);
        host.type(R.id.act_withdrawals_edit, "1.17");
        host.click(R.id.act_withdrawals_next_bt);
        // With no payment password set, the next button opens the plain titled dialog instead of
        // password entry.
        Dialog ask = waitDialog(R.id.dialog_global_nor_title);
        assertEquals("请设置支付密码", ((TextView) ask.findViewById(R.id.dialog_global_nor_title)).getText().toString());
        ask.dismiss();
        // with one, the password is taken and the WeChat authorisation finds no WeChat
        setPassword("246810");
        host.click(R.id.act_withdrawals_next_bt);
        Dialog password = waitDialog(R.id.piv_password_input);
        assertEquals("￥1.17", ((TextView) password.findViewById(R.id.tv_password_input_money)).getText().toString());
        ((TextView) password.findViewById(R.id.piv_password_input)).setText("246810");
        waitToast("未检测到微信应用");
        assertFalse("the keyboard closes with the password dialog", shadowOf((InputMethodManager) host.app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertEquals(10000, Wallet.balance(c));
        host.top().onBackPressed();
        host.waitFor(MyWalletActivity.class, 5000);

        host.click(R.id.act_wallet_balance_withdrawalspublic_tv);
        host.waitFor(MyWalletWithPublicActivity.class, 5000);
        // The corporate amount field takes only digits, so the amount is whole yuan: typing 20
        // debits 2000 cents, taking 10000 down to 8000.
        assertEquals("whole yuan, as the code reads it", android.text.InputType.TYPE_CLASS_NUMBER, ((TextView) host.find(R.id.act_public_money_content_tv)).getInputType());
        host.type(R.id.act_public_money_content_tv, "20");
        host.type(R.id.act_public_account_content_tv, "6222000011112222");
        host.type(R.id.act_public_bankname_content_tv, "工商银行");
        host.type(R.id.act_public_accountname_content_tv, "赵六公司");
        host.type(R.id.act_public_phone_content_tv, "01012345678");
        host.click(R.id.act_public_submit_bt);
        host.waitFor(RechargeAndWithdrawalsRecordActivity.class, 5000);
        waitShown("-20.00 元");
        assertEquals(8000, Wallet.balance(c));
        // a balance past float precision still shows to the cent
        Wallet.deposit(c, 1234567891 - 8000);
        host.top().onBackPressed();
        host.waitFor(MyWalletWithPublicActivity.class, 5000);
        // The second back press returns to the wallet screen, where the balance is read again.
        host.top().onBackPressed();
        host.waitFor(MyWalletActivity.class, 5000);
        waitText(R.id.act_wallet_balance_tv, "￥12345678.91");
    }
}
