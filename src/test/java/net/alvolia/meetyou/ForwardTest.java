/*
 * Checks message forwarding with the app logged in as user a. b sends a text and an image to a
 * through the stub server, and the app forwards each to friend c, then forwards the text into a
 * group that b makes with a and c. forward drives the chat list, the message's menu and the
 * SingleSelectUserActivity picker, and returns the chat that opens. Each check then reads what c's
 * server peer received.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SingleSelectUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForwardTest {
    private final AppHost host = new AppHost();

    /**
     * In the chat with the sender, forwards the message shown in the view of the id to the friend,
     * or to the group picked from the picker's groups.
     */
    private ChatActivity forward(String from, int id, String text, String to, boolean group) {
        host.click(R.id.main_frame_tab_message);
        ChatTest.clickRow(host, R.id.main_frame_chatlist, from);
        ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        // RecallTest.shown finds the message view with that id showing the text, where the text is
        // null for the image, and the view's 转发 menu entry opens the picker.
        RecallTest.menu(host, RecallTest.shown(chat.getWindow().getDecorView(), id, text), "转发");
        SingleSelectUserActivity picker = host.waitFor(SingleSelectUserActivity.class, 10000);
        // For a group, the picker's group entry opens another SingleSelectUserActivity, whose list
        // holds groups.
        if (group) {
            picker.findViewById(R.id.act_singleselect_group_layout).performClick();
            host.pump();
            picker = host.waitFor(SingleSelectUserActivity.class, 10000);
        }
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.group_list_activity_list);
        View row = RecallTest.shown(list, 0, to);
        while (!(row instanceof Item_Contacts)) row = (View) row.getParent();
        row.performClick();
        host.pump();
        return host.waitFor(ChatActivity.class, 10000);
    }

    @Test
    public void aFriendsTextAndImageGoToAnotherFriend() throws Exception {
        UserStore.User a = Accounts.user(13800000041L, "韩一");
        UserStore.User b = Accounts.user(13800000042L, "杨二");
        UserStore.User c = Accounts.user(13800000043L, "朱三");
        // Friendship is set in both directions so that a and c are friends from either side.
        StubServer.users().setContact(a, c, UserStore.FRIEND);
        StubServer.users().setContact(c, a, UserStore.FRIEND);
        ChatTest.start(host, a, b);
        ServerTest.Peer pb = new ServerTest.Peer(b);
        ServerTest.Peer pc = new ServerTest.Peer(c);
        assertEquals(-16, pb.call(ChatTest.text(a, "这条转给朱三")).get(0).getResponseCode());
        // The image message is a text request with two extra headers: byte 11 set to 2, and a
        // TiFileDescription at byte 10. The forwarded copy must keep both headers.
        TiRequest image = ChatTest.text(a, "[图片]");
        image.addHeader((byte) 11, 2);
        TiFileDescription desc = new TiFileDescription();
        desc.fileUrl = "photo.jpg";
        desc.fileName = "photo.jpg";
        desc.fileLength = 100;
        image.addHeader(desc, (byte) 10);

        ChatActivity chat = forward("杨二", R.id.peer_text, "这条转给朱三", "朱三", false);
        // The forwarded text must reach c with a's id in header 1 and must also show in a's chat
        // as a self message.
        TiRequest msg = pc.request(2);
        assertEquals(a.userId, msg.getHeader((byte) 1).getLong());
        assertEquals("这条转给朱三", msg.getBody().getString());
        assertNotNull(RecallTest.shown(chat.getWindow().getDecorView(), R.id.self_text, "这条转给朱三"));
        chat.onBackPressed();
        host.waitFor(MainFrameActivity.class, 10000);

        assertEquals(-16, pb.call(image).get(0).getResponseCode());
        chat = forward("杨二", R.id.peer_image, null, "朱三", false);
        msg = pc.request(2);
        assertEquals(2, msg.getHeader((byte) 11).getInt());
        assertEquals("photo.jpg", TiObjectConverter.getObject(TiFileDescription.class, msg.getHeader((byte) 10).getValue()).fileUrl);
        chat.onBackPressed();
        host.waitFor(MainFrameActivity.class, 10000);

        // b makes the group over the server, and the app's chat list must show it before the group
        // can be picked.
        long groupId = GroupMemberTest.create(pb, b, "三人群", a, c);
        GroupChatTest.waitShows(host, "三人群");
        chat = forward("杨二", R.id.peer_text, "这条转给朱三", "三人群", true);
        // In the group copy, header 1 carries the group id and header 3 carries the forwarder a.
        msg = pc.request(8);
        assertEquals(groupId, msg.getHeader((byte) 1).getLong());
        assertEquals(a.userId, msg.getHeader((byte) 3).getLong());
        assertEquals("这条转给朱三", msg.getBody().getString());
        GroupChatTest.waitShows(host, "这条转给朱三");
        System.out.println("screen: " + host.saveScreen(chat));
    }
}
