package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.ui.activities.AboutPaymentPasswordActivity;
import net.alvolia.meetyou.ui.activities.AboutPaymentSecurityQuestionActivity;
import net.alvolia.meetyou.ui.activities.MyWalletActivity;
import net.alvolia.meetyou.ui.activities.RechargeAndWithdrawalsRecordActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeDetailsActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeOnlinePayActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeRecordActivity;
import net.alvolia.meetyou.ui.activities.SendRedEnvelopeActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.UserStore;
import stubserver.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class WalletTest extends WalletScreens {
    @Test
    public void passwordSetWithQuestionsPaysARedEnvelopeThatThePeerPicks() throws Exception {
        UserStore.User a = Accounts.user(13800000001L, "张三");
        UserStore.User b = Accounts.user(13800000002L, "李四");
        StubServer.users().setContact(a, b, UserStore.FRIEND);
        StubServer.users().setContact(b, a, UserStore.FRIEND);
        Wallet.deposit(a, 5000);
        launch(13800000001L);
        MyWalletActivity wallet = openWallet();
        waitText(R.id.act_wallet_balance_tv, "￥50.00");

        menu("设置支付密码");
        host.waitFor(AboutPaymentPasswordActivity.class, 5000);
        enterPassword("123456");
        enterPassword("123456");
        host.waitFor(AboutPaymentSecurityQuestionActivity.class, 5000);
        answerQuestions(true, "王芳", "19600101", "2008123456");
        wallet = host.waitFor(MyWalletActivity.class, 10000);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("123456", Wallet.password(a));

        // the chat's red-envelope button opens the composer as ChatActivity does
        TiChatListModel chat = new TiChatListModel();
        chat.sessionId = b.userId;
        wallet.startActivityForResult(new Intent(wallet, SendRedEnvelopeActivity.class).putExtra("MODEL", TiObjectConverter.getBytes(chat)), 600);
        host.pump();
        SendRedEnvelopeActivity send = host.waitFor(SendRedEnvelopeActivity.class, 5000);
        host.type(R.id.et_send_money, "8.88");
        host.click(R.id.btn_send_save);
        host.waitFor(RedEnvelopeOnlinePayActivity.class, 5000);
        waitText(R.id.tv_online_pay_balance_des, "可用 50.0 元");
        host.click(R.id.rl_online_pay_balance);
        host.click(R.id.btn_send_save);
        Dialog dialog = waitDialog(R.id.piv_password_input);
        ((TextView) dialog.findViewById(R.id.piv_password_input)).setText("111111");
        waitText(dialog, R.id.tv_password_input_tip, "支付密码输入错误，还可以重试4次");
        dialog.findViewById(R.id.tv_password_input_forget_right).performClick();
        ((TextView) dialog.findViewById(R.id.piv_password_input)).setText("123456");
        host.waitUntil("the envelope handed to the chat", 10000, () -> send.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        TiBonusOrder order = TiObjectConverter.getObject(TiBonusOrder.class, shadowOf(send).getResultIntent().getByteArrayExtra("BONUSORDER"));
        assertEquals(888, order.amount);
        assertEquals(b.userId, order.toid);
        assertEquals("恭喜发财，鸿运到来！", order.body);
        assertEquals(5000 - 888, Wallet.balance(a));

        // B opens it (the chat brings B the message); a second pick gets nothing more
        ServerTest.Peer peer = new ServerTest.Peer(b);
        TiResponse picked = peer.call(request(180, order.orderString)).get(0);
        assertEquals(-16, picked.getResponseCode());
        assertEquals(3, picked.getHeader((byte) 7).getInt());
        assertEquals(888, picked.getHeader((byte) 9).getInt());
        TiResponse again = peer.call(request(180, order.orderString)).get(0);
        assertEquals(3, again.getHeader((byte) 7).getInt());
        assertNull(again.getHeader((byte) 9));
        assertEquals(888, Wallet.balance(b));

        // on A's own packet the chat opens the details
        RedEnvelopeDetailsActivity.gotoRedEnvelopeDetailsActivity(host.top(), order, LoginInfo.getInstance().userInfo, true);
        host.waitFor(RedEnvelopeDetailsActivity.class, 5000);
        waitText(R.id.tv_details_show, "红包金额：8.88元，已被对方领取");
        waitShown("李四");
        host.top().onBackPressed();
        host.waitFor(MyWalletActivity.class, 5000);
        waitText(R.id.act_wallet_balance_tv, "￥41.12");
        menu("红包记录");
        host.waitFor(RedEnvelopeRecordActivity.class, 5000);
        waitShown("发出1个");
        host.click(R.id.rl_record_total_put);
        waitShown("已领完");
        host.top().onBackPressed();
        host.waitFor(MyWalletActivity.class, 5000);
        menu("账单记录");
        host.waitFor(RechargeAndWithdrawalsRecordActivity.class, 5000);
        waitShown("-8.88 元");
        waitShown("充值");
        System.out.println("screen: " + host.saveScreen(host.top()));
    }
}
