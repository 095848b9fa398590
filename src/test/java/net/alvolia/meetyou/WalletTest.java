/*
 * Walks a red-envelope flow between two friends on the stub server. User a sets a payment password
 * and security questions on the wallet screens, then sends 8.88 in a chat to b, who picks it
 * through a raw peer connection. Along the way it checks a wrong-password retry, the server's
 * refusal of a forged envelope message, and that a second pick pays nothing. It then checks what
 * a's chat, the envelope details, the envelope record and the bill list show. Amounts are cents on
 * the stub wallet: 5000 deposited, 888 sent, leaving 4112 shown as ￥41.12.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.ui.activities.AboutPaymentPasswordActivity;
import net.alvolia.meetyou.ui.activities.AboutPaymentSecurityQuestionActivity;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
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
        // 5000 cents, shown on the wallet screen as ￥50.00.
        Wallet.deposit(a, 5000);
        launch(13800000001L);
        MyWalletActivity wallet = openWallet();
        waitText(R.id.act_wallet_balance_tv, "￥50.00");

        menu("设置支付密码");
        host.waitFor(AboutPaymentPasswordActivity.class, 5000);
        // The same password is entered twice before the question screen opens.
        enterPassword("123456");
        enterPassword("123456");
        host.waitFor(AboutPaymentSecurityQuestionActivity.class, 5000);
        // true picks the questions from the popup before typing each answer.
        answerQuestions(true, "王芳", "19600101", "2008123456");
        wallet = host.waitFor(MyWalletActivity.class, 10000);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // The stub wallet holds the password that was set through the screens.
        assertEquals("123456", Wallet.password(a));

        // the chat's red-envelope button
        ServerTest.Peer peer = new ServerTest.Peer(b);
        // Presses back once per poll until the main frame is on top, since wallet screens may
        // still be stacked.
        host.waitUntil("back to the main frame", 10000, () -> {
            if (!(host.top() instanceof MainFrameActivity)) host.top().onBackPressed();
            return host.top() instanceof MainFrameActivity;
        });
        host.click(R.id.main_frame_tab_contacts);
        ChatTest.clickRow(host, R.id.sortlist, "李四");
        host.waitFor(ContactDetailActivity.class, 10000);
        host.click(R.id.btn_friend_send_msg);
        ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        host.click(R.id.inputbar_attachment_button);
        host.click(R.id.input_attachment_layout_red_envelope);
        SendRedEnvelopeActivity send = host.waitFor(SendRedEnvelopeActivity.class, 5000);
        // The send button stays disabled until an amount is typed.
        assertFalse("塞钱进红包 waits for an amount", host.find(R.id.btn_send_save).isEnabled());
        host.type(R.id.et_send_money, "8.88");
        host.click(R.id.btn_send_save);
        host.waitFor(RedEnvelopeOnlinePayActivity.class, 5000);
        // This pay screen shows the balance as 50.0, unlike the two-decimal format of the bonus
        // screen.
        waitText(R.id.tv_online_pay_balance_des, "可用 50.0 元");
        host.click(R.id.rl_online_pay_balance);
        host.click(R.id.btn_send_save);
        Dialog dialog = waitDialog(R.id.piv_password_input);
        ((TextView) dialog.findViewById(R.id.piv_password_input)).setText("111111");
        // A wrong password keeps the dialog open and shows a retry count in the tip.
        waitText(dialog, R.id.tv_password_input_tip, "支付密码输入错误，还可以重试4次");
        // After this view is clicked, the correct password is typed into the same dialog input,
        // and the send screen finishes once the payment goes through.
        dialog.findViewById(R.id.tv_password_input_forget_right).performClick();
        ((TextView) dialog.findViewById(R.id.piv_password_input)).setText("123456");
        host.waitUntil("the envelope handed to the chat", 10000, () -> send.isFinishing());
        // 888 cents are taken when the envelope is sent, before b picks it.
        assertEquals(5000 - 888, Wallet.balance(a));

        // the chat sends it as a type-8 message, which the server relays to B
        TiRequest msg = peer.request(2);
        // The relayed message is type 8 in header 11 and carries the order object in header 10,
        // with amount 888 and b as receiver.
        assertEquals(8, msg.getHeader((byte) 11).getInt());
        assertEquals("[社群家红包]恭喜发财，鸿运到来！", msg.getBody().getString());
        TiBonusOrder order = TiObjectConverter.getObject(TiBonusOrder.class, msg.getHeader((byte) 10).getValue());
        assertEquals(888, order.amount);
        assertEquals(b.userId, order.toid);
        // A forged type-8 message from b, with the order raised to 100000 and pointed at a, is
        // answered with code -5.
        TiRequest forged = ChatTest.text(b, "[社群家红包]");
        forged.addHeader((byte) 11, 8);
        order.amount = 100000;
        order.toid = a.userId;
        forged.addHeader((byte) 10, TiObjectConverter.getBytes(order));
        assertEquals(-5, peer.call(forged).get(0).getResponseCode());

        // B opens it; a second pick gets nothing more
        TiResponse picked = peer.call(request(180, order.orderString)).get(0);
        assertEquals(-16, picked.getResponseCode());
        assertEquals(3, picked.getHeader((byte) 7).getInt());
        assertEquals(888, picked.getHeader((byte) 9).getInt());
        TiResponse again = peer.call(request(180, order.orderString)).get(0);
        assertEquals(3, again.getHeader((byte) 7).getInt());
        assertNull(again.getHeader((byte) 9));
        assertEquals(888, Wallet.balance(b));

        // A's chat shows the pick; on A's own packet it opens the details
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_list);
        // Two rows are expected: a's packet and the notice of b's pick.
        host.waitUntil("the packet and B's pick in the chat", 10000, () -> list.getChildCount() == 2 && MainFrameTest.shows(list, "李四领取了你的红包"));
        // The first row is a's own packet, and clicking its packet view opens the details screen.
        list.getChildAt(0).findViewById(R.id.self_bonuspacket).performClick();
        host.waitFor(RedEnvelopeDetailsActivity.class, 5000);
        waitText(R.id.tv_details_show, "红包金额：8.88元，已被对方领取");
        waitShown("李四");
        host.top().onBackPressed();
        host.waitFor(ChatActivity.class, 5000).onBackPressed();
        host.waitFor(MainFrameActivity.class, 5000);
        openWallet();
        // 5000 - 888 = 4112 cents, shown as ￥41.12.
        waitText(R.id.act_wallet_balance_tv, "￥41.12");
        menu("红包记录");
        host.waitFor(RedEnvelopeRecordActivity.class, 5000);
        // The record counts one sent envelope, and opening the sent list shows it as fully picked.
        waitShown("发出1个");
        host.click(R.id.rl_record_total_put);
        waitShown("已领完");
        host.top().onBackPressed();
        host.waitFor(MyWalletActivity.class, 5000);
        menu("账单记录");
        host.waitFor(RechargeAndWithdrawalsRecordActivity.class, 5000);
        // The bill list shows the send as -8.88 元 alongside a 充值 entry.
        waitShown("-8.88 元");
        waitShown("充值");
        System.out.println("screen: " + host.saveScreen(host.top()));
    }
}
