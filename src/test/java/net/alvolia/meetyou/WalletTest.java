package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.brilerix.im.model.TiChatListModel;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiBonusPickInfo;
import net.alvolia.meetyou.ui.activities.AboutPaymentPasswordActivity;
import net.alvolia.meetyou.ui.activities.AboutPaymentSecurityQuestionActivity;
import net.alvolia.meetyou.ui.activities.MyWalletActivity;
import net.alvolia.meetyou.ui.activities.RechargeAndWithdrawalsRecordActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeOnlinePayActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeRecordActivity;
import net.alvolia.meetyou.ui.activities.SendRedEnvelopeActivity;
import net.alvolia.meetyou.utils.Consts;

import java.nio.ByteBuffer;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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

        host.pump();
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

    @Test
    public void aGroupEnvelopeSplitsItsWholeAmountAmongTheFirstPickers() throws Exception {
        ServerTest.Peer[] peers = new ServerTest.Peer[5];
        UserStore.User sender = null;
        for (int i = 0; i < 5; i++) {
            UserStore.User u = Accounts.user(13800000011L + i, "用户" + i);
            if (i == 0) sender = u;
            peers[i] = new ServerTest.Peer(u);
        }
        Wallet.deposit(sender, 300);
        TiBonusOrder order = new TiBonusOrder();
        order.toid = 9000000000001L;
        order.isGroup = true;
        order.type = 2;
        order.number = 3;
        order.amount = 100;
        TiRequest make = new TiRequest((byte) 1);
        make.setEvent(177);
        make.addHeader(order, (byte) 10);
        String orderString = peers[0].call(make).get(0).getHeader((byte) 10).getString();
        // not paid yet: nothing to pick
        assertEquals(-5, peers[1].call(request(180, orderString)).get(0).getResponseCode());
        byte[] credential = ByteBuffer.allocate(16).putLong(sender.userId).put(sender.session).array();
        Response paid = new OkHttpClient().newCall(new Request.Builder().url(Consts.PAY_BY_PASSWORD)
                .post(new FormBody.Builder().add("Credential", TiHelperHex.getHexString(credential))
                        .add("Password", "").add("OrderType", "1").add("OrderString", orderString).build()).build()).execute();
        assertEquals(200, paid.code());
        assertEquals(orderString, peers[0].push(177).getHeader((byte) 10).getString());
        assertEquals(200, Wallet.balance(sender));

        int sum = 0;
        for (int i = 1; i <= 3; i++) {
            TiResponse picked = peers[i].call(request(180, orderString)).get(0);
            assertEquals(-16, picked.getResponseCode());
            assertEquals(i < 3 ? 2 : 3, picked.getHeader((byte) 7).getInt());
            assertTrue(picked.getHeader((byte) 9).getInt() >= 1);
            sum += picked.getHeader((byte) 9).getInt();
        }
        assertEquals(100, sum);
        TiResponse late = peers[4].call(request(180, orderString)).get(0);
        assertEquals(-4, late.getResponseCode());
        assertEquals(4, late.getHeader((byte) 7).getInt());
        assertEquals("手慢了，红包派完了", late.getBody().getString());

        int best = 0;
        for (TiResponse r : peers[0].call(request(181, orderString))) {
            for (TiHeader h : r.getHeaders((byte) 10)) {
                if (TiObjectConverter.getObject(TiBonusPickInfo.class, h.getValue()).bestRace) best++;
            }
        }
        assertEquals(1, best);
    }
}
