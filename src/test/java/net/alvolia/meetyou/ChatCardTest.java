/*
 * Sends a contact's name card from one user's chat to a peer and checks both the message on the
 * wire and the receiving side. The sender is made a mutual friend of a third user so that this
 * user appears in the contact picker. Picking that row sends a message, which the peer connection
 * reads; its type header and embedded user info must name the third user. The message is then
 * echoed back as if the peer had sent it, and tapping the received card must open that contact's
 * detail screen, which shows a send button.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.concurrent.Callable;

import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.SingleSelectUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatCardTest {
    private final AppHost host = new AppHost();

    @Test
    public void aNameCardPickedFromTheContactsReachesThePeerAndAReceivedOneOpensTheContact() throws Exception {
        UserStore.User a = Accounts.user(13800000061L, "秦九");
        UserStore.User b = Accounts.user(13800000062L, "尤十");
        final UserStore.User c = Accounts.user(13800000063L, "许十一");
        // Friendship is set in both directions so that the third user is listed in the sender's
        // contact picker.
        StubServer.users().setContact(a, c, UserStore.FRIEND);
        StubServer.users().setContact(c, a, UserStore.FRIEND);
        // The peer connects as the chat partner before the chat opens, so it can read what the app
        // sends.
        ServerTest.Peer peer = new ServerTest.Peer(b);
        final ChatActivity chat = ChatPictureTest.openChat(host, a, b, "尤十");
        host.click(R.id.inputbar_attachment_button);
        host.click(R.id.input_attachment_layout_idcard);
        final SingleSelectUserActivity picker = host.waitFor(SingleSelectUserActivity.class, 10000);
        final View[] row = new View[1];
        // The picker list is rescanned on each poll until a laid-out row shows the wanted name; if
        // several rows match, the last one is kept.
        host.waitUntil("许十一 in the picker", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) picker.findViewById(R.id.group_list_activity_list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (MainFrameTest.shows(list.getChildAt(i), "许十一")) row[0] = list.getChildAt(i);
                }
                return row[0] != null;
            }
        });
        row[0].performClick();
        ChatVoiceTest.waitSent(host, chat);

        // Header 11 of the sent request must carry 4, and header 10 must hold the serialized user
        // info of the picked contact.
        TiRequest msg = peer.request(2);
        assertEquals(4, msg.getHeader((byte) 11).getInt());
        TiUserInfo card = TiObjectConverter.getObject(TiUserInfo.class, msg.getHeader((byte) 10).getValue());
        assertEquals(c.userId, card.userId);
        assertEquals("许十一", card.getNickName());

        ChatPictureTest.echo(peer, a, msg);
        // The echoed card shows up as the last row's peer card view, which must show the contact's
        // name before it is tapped.
        View bubble = ChatPictureTest.lastRow(host, chat, R.id.peer_vcard);
        assertTrue(MainFrameTest.shows(bubble, "许十一"));
        System.out.println("screen: " + host.saveScreen(chat));
        bubble.performClick();
        ContactDetailActivity detail = host.waitFor(ContactDetailActivity.class, 10000);
        assertTrue(MainFrameTest.shows(detail.getWindow().getDecorView(), "许十一"));
        assertNotNull(host.find(R.id.btn_friend_send_msg));
    }
}
