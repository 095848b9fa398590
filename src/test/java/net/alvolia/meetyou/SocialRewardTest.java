/*
 * Drives the community screens end to end against the stub server. User a posts a question with a
 * reward paid from the wallet, and b and c answer on the server side. Then a accepts b's answer
 * and sends c a separate thanks payment. row() finds a list row shown on the top window that holds
 * some text, and pay() fills and confirms the bonus payment screen, so each needs the flow to have
 * reached the right screen first. Balances are read straight from the stub wallet in cents after
 * each payment.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.ticommon.timessage.TiRequest;

import java.util.ArrayList;

import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.activities.BonusForSocialContentActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SocialMainContentActivity;
import net.alvolia.meetyou.ui.activities.SocialPostContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Social;
import stubserver.StubServer;
import stubserver.UserStore;
import stubserver.Wallet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2000dp")
public class SocialRewardTest extends WalletScreens {
    /**
     * The shown list row that shows the text.
     */
    View row(String text) {
        // Walks every ListView under the top decor view, but only its attached children, so a row
        // scrolled out of the list is not found. It returns the whole row, not the text view, so
        // callers can look up that row's buttons.
        for (ListView list : SocialFeedTest.views(host.top().getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()))
            for (int i = 0; i < list.getChildCount(); i++)
                for (TextView v : SocialFeedTest.views(list.getChildAt(i), TextView.class, new ArrayList<TextView>()))
                    if (v.getText().toString().contains(text)) return list.getChildAt(i);
        // Null when no shown row contains the text, so callers poll with waitUntil until the row
        // appears.
        return null;
    }

    /**
     * Pays the amount on the bonus screen from the balance with the password.
     */
    void pay(UserStore.User payer, String amount) {
        host.waitFor(BonusForSocialContentActivity.class, 5000);
        // Waits for the balance line before typing, formatted from the wallet's cents with two
        // decimals: 3000 cents shows as 可用 30.00 元. A match also confirms that the screen has
        // loaded the current balance.
        waitText(R.id.act_bonus_for_socialcontent_balance_tv, "可用 " + String.format("%.2f", Wallet.balance(payer) / 100.0) + " 元");
        host.type(R.id.act_bonus_for_socialcontent_bonus_edit, amount);
        host.click(R.id.act_bonus_for_socialcontent_bonus_btn);
        // No confirm button is pressed after the password text is set. The payment goes on from
        // the dialog's input alone, and pump lets the resulting work run.
        Dialog dialog = waitDialog(R.id.piv_password_input);
        ((TextView) dialog.findViewById(R.id.piv_password_input)).setText("246810");
        host.pump();
    }

    @Test
    public void aQuestionsRewardGoesToTheAcceptedAnswerAndAThanksToAnother() throws Exception {
        UserStore.User a = Accounts.user(13600000001L, "钱一");
        UserStore.User b = Accounts.user(13600000002L, "孙二");
        UserStore.User c = Accounts.user(13600000003L, "李三");
        // 3000 cents covers the 5 reward (500) and the 1.17 thanks (117), leaving 2383.
        Wallet.deposit(a, 3000);
        // b's peer is opened before the flow so it can receive the push checked after the
        // acceptance.
        ServerTest.Peer peer = new ServerTest.Peer(b);
        launch(a.mobile);
        setPassword("246810");
        host.click(R.id.main_frame_tab_community);
        host.click(R.id.socialmainfragment_post_socialcontent_iv);
        host.waitFor(SocialPostContentActivity.class, 5000);
        host.type(R.id.et_addtext_content, "附近哪家面馆好吃？");
        host.click(R.id.layout_post_bonus);
        host.click(R.id.toolbar_right_text);
        pay(a, "5");
        host.waitFor(MainFrameActivity.class, 30000);
        // 3000 - 500 = 2500: the reward is taken from a's balance when the question is posted,
        // before any answer is accepted.
        assertEquals(2500, Wallet.balance(a));
        // The newest post on the stub server is the question just made, and the answers are added
        // there directly for b and c.
        Social.Post p = StubServer.social().posts.lastEntry().getValue();
        StubServer.social().comment(b, Social.COMMENT, p.id, 0, "街口那家");
        StubServer.social().comment(c, Social.COMMENT, p.id, 0, "桥边那家");

        host.click(R.id.main_frame_tab_community);
        SocialFeedTest.waitShows(host, "桥边那家");
        host.click(R.id.content_text);
        host.waitFor(SocialMainContentActivity.class, 5000);
        // Both rows must be laid out before clicking, because row() only sees attached rows.
        host.waitUntil("both answers", 20000, () -> row("街口那家") != null && row("桥边那家") != null);
        row("街口那家").findViewById(R.id.pay_bonus_tv).performClick();
        SocialFeedTest.dialogButton(host, "确定");
        waitToast("采纳成功");
        // b receives the whole 500-cent reward on acceptance.
        assertEquals(500, Wallet.balance(b));
        // The push to b carries the payer a, the type Social.BONUS and the accepted answer's item
        // id in its headers.
        TiRequest notice = peer.push(32);
        assertEquals(a.userId, notice.getHeader((byte) 1).getLong());
        assertEquals(Social.BONUS, notice.getHeader((byte) 11).getInt());
        assertEquals(p.items.get(0).id, notice.getHeader((byte) 9).getLong());
        // A second accept for the other answer with the same order string answers false, and b's
        // balance stays 500, so the reward is paid only once.
        String order = p.items.get(0).orderString;
        Boolean[] again = new Boolean[1];
        BonusProcessor.socialCommentAccept(p.id, p.items.get(1).id, order, accepted -> again[0] = accepted);
        host.waitUntil("the second accept's answer", 10000, () -> again[0] != null);
        assertFalse(again[0]);
        assertEquals(500, Wallet.balance(b));
        // After acceptance, the accepted row reads 已采纳 and the other row's button reads 感谢, which
        // starts a separate thanks payment.
        host.waitUntil("accepted", 10000, () -> ((TextView) row("街口那家").findViewById(R.id.payed_bonus_tv)).getText().toString().equals("已采纳"));

        TextView thank = (TextView) row("桥边那家").findViewById(R.id.pay_bonus_tv);
        assertEquals("感谢", thank.getText().toString());
        thank.performClick();
        SocialFeedTest.dialogButton(host, "发感谢费");
        // The 1.17 thanks goes through the same bonus screen: c gets 117 cents and a drops from
        // 2500 to 2383.
        pay(a, "1.17");
        host.waitFor(SocialMainContentActivity.class, 10000);
        waitToast("感谢成功");
        assertEquals(117, Wallet.balance(c));
        assertEquals(2383, Wallet.balance(a));
        System.out.println("screen: " + host.saveScreen(host.top()));
    }
}
