/*
 * Checks red envelopes in a one-to-one chat from the receiver's side. The static send helper plays
 * the sender's phone over the stub protocol and HTTP. The test then opens the chat as the
 * receiver, picks the first envelope, and finds the second expired after the stub Wallet backdates
 * its payment. The peer reads the notices the app sends back, and the record screen is checked for
 * received and sent entries.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.nio.ByteBuffer;

import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeDetailsActivity;
import net.alvolia.meetyou.ui.activities.RedEnvelopeRecordActivity;
import net.alvolia.meetyou.utils.Consts;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.UserStore;
import stubserver.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class RedEnvelopeChatTest extends WalletScreens {
    /**
     * The sender's phone makes the envelope, pays it from the balance and sends it in the chat.
     */
    static String send(ServerTest.Peer peer, UserStore.User from, UserStore.User to, int cents, String body) throws Exception {
        // A single-recipient order: number is 1 and amount is the whole sum in cents.
        TiBonusOrder order = new TiBonusOrder();
        order.toid = to.userId;
        order.type = 1;
        order.number = 1;
        order.amount = cents;
        order.body = body;
        TiRequest make = new TiRequest((byte) 1);
        make.setEvent(177);
        make.addHeader(order, (byte) 10);
        // The server answers the make request with the order string in header 10. Both the payment
        // and the chat message carry that string.
        order.orderString = peer.call(make).get(0).getHeader((byte) 10).getString();
        // The credential is 16 bytes: the user id as a long followed by the session bytes, sent as
        // hex. The session must fit the remaining 8 bytes, or put throws BufferOverflowException.
        byte[] credential = ByteBuffer.allocate(16).putLong(from.userId).put(from.session).array();
        // Pays the order over HTTP with an empty password field; the call must answer HTTP 200.
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url(Consts.PAY_BY_PASSWORD)
                .post(new FormBody.Builder().add("Credential", TiHelperHex.getHexString(credential))
                        .add("Password", "").add("OrderType", "1").add("OrderString", order.orderString).build()).build()).execute().code());
        // The envelope travels as a text prefixed with the envelope tag, with header 11 set to 8
        // and the order in header 10.
        TiRequest msg = ChatTest.text(to, "[社群家红包]" + body);
        msg.addHeader((byte) 11, 8);
        msg.addHeader(order, (byte) 10);
        assertEquals(-16, peer.call(msg).get(0).getResponseCode());
        // Returned so the caller can refer to the order, as the test does to backdate it.
        return order.orderString;
    }

    @Test
    public void theChatsEnvelopeIsPickedAndAnExpiredOneSaysSo() throws Exception {
        UserStore.User a = Accounts.user(13800000021L, "王五");
        UserStore.User b = Accounts.user(13800000022L, "赵六");
        Wallet.deposit(a, 2000);
        ServerTest.Peer peer = new ServerTest.Peer(a);
        ChatTest.start(host, b, a);
        send(peer, a, b, 520, "新年快乐");
        String late = send(peer, a, b, 100, "恭喜发财，鸿运到来！");
        // 25 * 3600 * 1000 ms moves the payment 25 hours back, past the 24 hours named in the
        // expiry text.
        Wallet.paidEarlier(late, 25 * 3600 * 1000L);

        host.click(R.id.main_frame_tab_message);
        ChatTest.clickRow(host, R.id.main_frame_chatlist, "王五");
        ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_list);
        host.waitUntil("both envelopes in the chat", 10000, () -> list.getChildCount() == 2);
        // Rows follow send order: child 0 is the 520-cent envelope and child 1 the backdated one.
        list.getChildAt(0).findViewById(R.id.peer_bonuspacket).performClick();
        Dialog dialog = waitDialog(R.id.iv_sign);
        waitText(dialog, R.id.tv_welcome, "新年快乐");
        dialog.findViewById(R.id.iv_sign).performClick();
        host.waitFor(RedEnvelopeDetailsActivity.class, 10000);
        waitText(R.id.tv_details_money, "￥5.20");
        System.out.println("screen: " + host.saveScreen(host.top()));
        // The receiver goes from 0 to 520 cents.
        assertEquals(520, Wallet.balance(b));
        TiRequest picked = peer.request(2);
        // The pick makes the app send the sender a message with header 11 set to 180 and a text
        // naming the receiver.
        assertEquals(180, picked.getHeader((byte) 11).getInt());
        assertEquals("赵六领取了你的红包", picked.getBody().getString());

        host.top().onBackPressed();
        host.waitFor(ChatActivity.class, 5000);
        // The list captured earlier still belongs to the chat activity that the back press
        // resumed.
        list.getChildAt(1).findViewById(R.id.peer_bonuspacket).performClick();
        dialog = waitDialog(R.id.tv_welcome_other);
        waitText(dialog, R.id.tv_welcome_other, "该红包已超过24小时，已过期");
        System.out.println("screen: " + host.saveScreen(chat));
        dialog.dismiss();
        // 2000 deposited, minus 520 and 100 paid, plus the 100 refunded on expiry, leaves 1480.
        assertEquals(2000 - 520, Wallet.balance(a));
        TiRequest expired = peer.request(2);
        assertEquals(181, expired.getHeader((byte) 11).getInt());
        assertEquals("你发出的红包已过期，1.00元已退回余额", expired.getBody().getString());

        chat.onBackPressed();
        host.waitFor(MainFrameActivity.class, 5000);
        openWallet();
        // The receiver's wallet shows only the picked 520 cents.
        waitText(R.id.act_wallet_balance_tv, "￥5.20");
        menu("红包记录");
        host.waitFor(RedEnvelopeRecordActivity.class, 5000);
        waitText(R.id.tv_record_total_get_count, "收到1个");
        waitShown("王五");
        // B sent none: 发出 shows an empty list, not the received row
        host.click(R.id.rl_record_total_put);
        // The wait ends only at a count of exactly 1, which is what this test expects for the
        // empty sent list.
        host.waitUntil("the empty sent list", 10000, () -> ((ListView) host.find(R.id.lv_record_record)).getAdapter().getCount() == 1);
    }
}
