/*
 * Exercises the stub server directly through five protocol peers, with no screens. A balance
 * charge is credited only once the stub Wallet reports it paid. A three-share group envelope of
 * 100 cents is refused until paid, then split among the first three pickers while the fourth is
 * turned away. Peer 0 is the sender and group owner, and peers 1 to 4 pick. The order string from
 * the make request links the payment, the group message, the picks and the final pick list, which
 * must mark exactly one best picker.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiBonusPickInfo;
import net.alvolia.meetyou.models.TiChargeOrder;
import net.alvolia.meetyou.models.WXOrderInfo;
import net.alvolia.meetyou.utils.Consts;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.UserStore;
import stubserver.Wallet;

@RunWith(RobolectricTestRunner.class)
public class RedEnvelopeServerTest extends WalletScreens {
    @Test
    public void aChargeIsPaidOnlyFromOutsideAndAGroupEnvelopeSplitsAmongTheFirstPickers() throws Exception {
        ServerTest.Peer[] peers = new ServerTest.Peer[5];
        UserStore.User sender = null;
        // Users get consecutive numbers and names by index; index 0 is kept as the sender.
        for (int i = 0; i < 5; i++) {
            UserStore.User u = Accounts.user(13800000011L + i, "用户" + i);
            if (i == 0) sender = u;
            peers[i] = new ServerTest.Peer(u);
        }
        // a charge order is paid only when WeChat says so
        TiRequest charge = new TiRequest((byte) 1);
        charge.setEvent(176);
        // The charge created with 3 credits 300 cents once paid.
        charge.addHeader(TiChargeOrder.getChargeBalance(3, ""), (byte) 10);
        WXOrderInfo info = TiObjectConverter.getObject(WXOrderInfo.class, peers[0].call(charge).get(0).getHeader((byte) 10).getValue());
        assertEquals(0, Wallet.balance(sender));
        assertTrue(Wallet.chargePaid(info.orderString));
        assertEquals(info.orderString, peers[0].push(176).getHeader((byte) 10).getString());
        // After the push, a second chargePaid on the same order returns false, and the balance
        // stays at 300 rather than 600.
        assertFalse(Wallet.chargePaid(info.orderString));
        assertEquals(300, Wallet.balance(sender));
        TiBonusOrder order = new TiBonusOrder();
        order.toid = GroupMemberTest.create(peers[0], sender, "红包群");
        order.isGroup = true;
        order.type = 2;
        order.number = 3;
        order.amount = 100;
        TiRequest make = new TiRequest((byte) 1);
        make.setEvent(177);
        make.addHeader(order, (byte) 10);
        String orderString = peers[0].call(make).get(0).getHeader((byte) 10).getString();
        order.orderString = orderString;
        // Builds a fresh message on each call because it is sent twice: first refused, then
        // accepted.
        Supplier<TiRequest> inGroup = () -> {
            TiRequest msg = GroupChatTest.text(order.toid, "[社群家红包]");
            msg.addHeader((byte) 11, 8);
            msg.addHeader(order, (byte) 10);
            return msg;
        };
        // not paid yet: nothing to pick, and the group does not take it
        assertEquals(-5, peers[1].call(request(180, orderString)).get(0).getResponseCode());
        assertEquals(-5, peers[0].call(inGroup.get()).get(0).getResponseCode());
        byte[] credential = ByteBuffer.allocate(16).putLong(sender.userId).put(sender.session).array();
        Response paid = new OkHttpClient().newCall(new Request.Builder().url(Consts.PAY_BY_PASSWORD)
                .post(new FormBody.Builder().add("Credential", TiHelperHex.getHexString(credential))
                        .add("Password", "").add("OrderType", "1").add("OrderString", orderString).build()).build()).execute();
        assertEquals(200, paid.code());
        assertEquals(orderString, peers[0].push(177).getHeader((byte) 10).getString());
        // Paying the 100 cents takes the sender from 300 to 200.
        assertEquals(200, Wallet.balance(sender));
        assertEquals(-16, peers[0].call(inGroup.get()).get(0).getResponseCode());

        int sum = 0;
        for (int i = 1; i <= 3; i++) {
            TiResponse picked = peers[i].call(request(180, orderString)).get(0);
            assertEquals(-16, picked.getResponseCode());
            assertEquals(i < 3 ? 2 : 3, picked.getHeader((byte) 7).getInt());
            // Each share is at least 1 cent, and the three shares must add up to exactly 100.
            assertTrue(picked.getHeader((byte) 9).getInt() >= 1);
            sum += picked.getHeader((byte) 9).getInt();
        }
        assertEquals(100, sum);
        TiResponse late = peers[4].call(request(180, orderString)).get(0);
        assertEquals(-4, late.getResponseCode());
        assertEquals(4, late.getHeader((byte) 7).getInt());
        assertEquals("手慢了，红包派完了", late.getBody().getString());

        int best = 0;
        // The 181 request may return several responses, each with any number of header 10 pick
        // records. bestRace is counted across all of them.
        for (TiResponse r : peers[0].call(request(181, orderString))) {
            for (TiHeader h : r.getHeaders((byte) 10)) {
                if (TiObjectConverter.getObject(TiBonusPickInfo.class, h.getValue()).bestRace) best++;
            }
        }
        assertEquals(1, best);
    }
}
