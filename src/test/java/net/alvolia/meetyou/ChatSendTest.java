/*
 * Sends text with an emoji from a chat opened through the contacts, then sends while offline and
 * resends after reconnecting. The send button is absent until text is typed, so an empty message
 * cannot be sent. The peer reads the first request and checks the sender in header 1, that header
 * 8 is present, and the body with the emoji's code appended. With the network removed, a second
 * message reaches sendMark 3. After the network is restored and the IM logon returns, tapping that
 * message and confirming resends it, and its mark becomes 2.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.adapter.ChatMessageAdapter;
import com.brilerix.im.ui.input.TiInput_Pannel_EmotionItem;
import com.brilerix.ticommon.timessage.TiRequest;

import java.util.concurrent.Callable;

import net.alvolia.meetyou.ui.activities.ContactDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatSendTest {
    private final AppHost host = new AppHost();

    /**
     * The shown cell of the emoji panel with the emoji's index.
     */
    static View emotion(View view, int id) {
        // Searches depth first for a shown emoji cell whose _id equals id and returns the first
        // match in child order, or null if there is none; hidden cells are skipped so the cell
        // returned is the one on screen.
        if (view instanceof TiInput_Pannel_EmotionItem && view.isShown() && ((TiInput_Pannel_EmotionItem) view)._id == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = emotion(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aChatOpenedFromTheContactsSendsTextButNotAnEmptyOne() throws Exception {
        UserStore.User a = Accounts.user(13800000011L, "吴九");
        UserStore.User b = Accounts.user(13800000012L, "郑十");
        ChatTest.start(host, a, b);
        ServerTest.Peer peer = new ServerTest.Peer(b);
        host.click(R.id.main_frame_tab_contacts);
        ChatTest.clickRow(host, R.id.sortlist, "郑十");
        host.waitFor(ContactDetailActivity.class, 10000);
        host.click(R.id.btn_friend_send_msg);
        final ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        // With an empty editor no send button is found at all.
        assertNull(host.find(R.id.inputbar_send_button));
        host.type(R.id.inputbar_message_editor, "早上好");
        ((EditText) host.find(R.id.inputbar_message_editor)).setSelection(3);
        host.click(R.id.inputbar_emotion_button);
        emotion(chat.getWindow().getDecorView(), 0).findViewById(R.id.input_pannel_emoticon).performClick();
        host.click(R.id.inputbar_send_button);

        TiRequest msg = peer.request(2);
        assertEquals(a.userId, msg.getHeader((byte) 1).getLong());
        assertNotNull(msg.getHeader((byte) 8));
        assertEquals("早上好[微笑]", msg.getBody().getString());
        host.waitUntil("the editor cleared", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) host.find(R.id.inputbar_message_editor)).getText().length() == 0;
            }
        });
        // Exactly one message is in the chat list after the first send.
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.chat_list)).getAdapter().getItemCount());

        // setNetwork returns the previous network info, which is kept to restore the connection
        // later.
        NetworkInfo wifi = host.setNetwork(null);
        host.pump();
        host.type(R.id.inputbar_message_editor, "断网了");
        host.click(R.id.inputbar_send_button);
        host.waitUntil("the failed mark", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_list);
                // The second item, at index 1, must reach sendMark 3, which the wait calls the
                // failed mark.
                return list.getAdapter().getItemCount() == 2 && ((ChatMessageAdapter) list.getAdapter()).getItem(1).sendMark == 3;
            }
        });
        System.out.println("screen: " + host.saveScreen(chat));

        host.setNetwork(wifi);
        host.waitUntil("the IM logon again", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TiMessenger.isLogin();
            }
        });
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_list);
        // Tapping the offline message's text layout opens a dialog, which is confirmed by clicking
        // its 确定 text.
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.self_text_layout).performClick();
        host.pump();
        ChatTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        host.pump();
        msg = peer.request(2);
        assertEquals("断网了", msg.getBody().getString());
        // The resent message's mark must turn to 2, which the wait calls marked sent.
        host.waitUntil("the resent message marked sent", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_list);
                return ((ChatMessageAdapter) list.getAdapter()).getItem(1).sendMark == 2;
            }
        });
    }
}
