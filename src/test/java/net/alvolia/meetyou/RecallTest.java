/*
 * Drives the chat screen under Robolectric through message recall. The stub peer and the app
 * exchange texts; the user recalls a fresh message of their own from the long-press menu, and the
 * peer recalls one of its own with a hand-built request. A third message, backdated three minutes,
 * is refused. The static helpers search the view tree and pick menu items, and the private helpers
 * poll until a text shows or a message is marked sent, because delivery happens asynchronously
 * through host.pump and waitUntil.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.adapter.ChatMessageAdapter;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecallTest {
    /**
     * A single host instance serves every helper and step in this test, so all clicks, pumps and
     * waits go through the same app.
     */
    private final AppHost host = new AppHost();

    /**
     * The shown view (of the id, or any text view) showing the text, or null.
     */
    static View shown(View view, int id, String text) {
        // The view itself is checked before its children. With id 0, any TextView qualifies;
        // otherwise the id must match. A null text skips the text comparison, but a non-null text
        // requires the matched view to be a TextView or the cast throws.
        if (view.isShown() && (id == 0 ? view instanceof TextView : view.getId() == id)
                && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        // Only ViewGroups are descended, in child order, and the first pre-order match wins. With
        // duplicate texts, the earliest view in layout order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Long-presses the view and picks the item of the message menu.
     */
    static void menu(AppHost host, View view, String item) {
        view.performLongClick();
        host.pump();
        // This reads the most recently created dialog, so the long press must have opened the
        // list-style AlertDialog before this line.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their toString label. The click is pumped so the menu action
            // runs before the method returns.
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private void waitShown(final ChatActivity chat, final String text) {
        // Polls for up to 10 seconds until any shown TextView in the chat window holds exactly
        // this text.
        host.waitUntil(text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(chat.getWindow().getDecorView(), 0, text) != null;
            }
        });
    }

    private TiChatMessage sent(final ChatActivity chat, final int position) {
        final ChatMessageAdapter adapter = (ChatMessageAdapter) ((RecyclerView) chat.findViewById(R.id.chat_list)).getAdapter();
        host.waitUntil("message " + position + " sent", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The size check runs first so that getItem never reads past the list. The wait
                // then ends once that item's sendMark is 2.
                return adapter.getItemCount() > position && adapter.getItem(position).sendMark == 2;
            }
        });
        return adapter.getItem(position);
    }

    @Test
    public void aRecentOwnMessageIsRecalledOnBothSidesAnOldOneIsRefused() throws Exception {
        UserStore.User a = Accounts.user(13800000031L, "卫一");
        UserStore.User b = Accounts.user(13800000032L, "蒋二");
        ChatTest.start(host, a, b);
        ServerTest.Peer peer = new ServerTest.Peer(b);
        // The peer first sends user a a text, so the chat list has a row to open.
        assertEquals(-16, peer.call(ChatTest.text(a, "你好")).get(0).getResponseCode());
        host.click(R.id.main_frame_tab_message);
        ChatTest.clickRow(host, R.id.main_frame_chatlist, "蒋二");
        final ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        host.type(R.id.inputbar_message_editor, "说错了");
        host.click(R.id.inputbar_send_button);
        // The peer receives a's outgoing text. Its headers 7 and 8 are compared below with the
        // recall push.
        TiRequest msg = peer.request(2);
        // Position 1, because the peer's greeting sits at position 0.
        sent(chat, 1);
        menu(host, shown(chat.getWindow().getDecorView(), R.id.self_text, "说错了"), "撤回");
        waitShown(chat, "你撤回了一条消息");
        assertEquals("撤回成功", ShadowToast.getTextOfLatestToast());
        assertNull(shown(chat.getWindow().getDecorView(), 0, "说错了"));
        // The recall arrives at the peer as a push with event 241. It carries a's id in header 1
        // and the same header 7 bytes and header 8 value as the original message, which ties the
        // notice to that message.
        TiRequest notice = peer.push(241);
        assertEquals(a.userId, notice.getHeader((byte) 1).getLong());
        assertTrue(Arrays.equals(msg.getHeader((byte) 7).getValue(), notice.getHeader((byte) 7).getValue()));
        assertEquals(msg.getHeader((byte) 8).getLong(), notice.getHeader((byte) 8).getLong());

        TiRequest own = ChatTest.text(a, "我也说错了");
        TiResponse rsp = peer.call(own).get(0);
        waitShown(chat, "我也说错了");
        // Header 8 comes from the server's response to the send, and header 7 from the request
        // that was sent. This is the same pair the app's notice carried.
        TiRequest recall = new TiRequest((byte) 1);
        recall.setEvent(241);
        recall.addHeader((byte) 2, a.userId);
        recall.addHeader(rsp.getHeader((byte) 8));
        recall.addHeader(own.getHeader((byte) 7));
        assertEquals(-16, peer.call(recall).get(0).getResponseCode());
        waitShown(chat, "\"蒋二\"撤回了一条消息");
        assertNull(shown(chat.getWindow().getDecorView(), 0, "我也说错了"));

        host.type(R.id.inputbar_message_editor, "三分钟前");
        host.click(R.id.inputbar_send_button);
        peer.request(2);
        // After the greeting and the two recalled texts, the new message sits at position 3. Its
        // local dateTime is shifted back 3 * 60 * 1000 ms (three minutes), past the two-minute
        // limit named in the refusal toast.
        sent(chat, 3).dateTime -= 3 * 60 * 1000;
        menu(host, shown(chat.getWindow().getDecorView(), R.id.self_text, "三分钟前"), "撤回");
        host.waitUntil("the refusal", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "发送时间超过2分钟的消息，不能被撤回".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the refusal, the message is still on screen.
        waitShown(chat, "三分钟前");
        System.out.println("screen: " + host.saveScreen(chat));
    }
}
