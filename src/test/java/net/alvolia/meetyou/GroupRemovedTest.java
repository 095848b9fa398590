/*
 * Checks that a member who was offline when a group was made still gets the group at logon, and
 * that sending fails after the member is removed. The group and b's first message are created over
 * the server before the app logs on as c. Then a removes c, and the app's next message must end up
 * with sendMark 3.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.adapter.ChatMessageAdapter;
import com.brilerix.ticommon.timessage.TiRequest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.UserStore;

/**
 * The app is a member who was offline when the group was made, and is removed later.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupRemovedTest {
    private final AppHost host = new AppHost();

    @Test
    public void anOfflineMemberGetsTheGroupAtLogonAndCannotSendOnceRemoved() throws Exception {
        UserStore.User a = Accounts.user(13600000021L, "甲一");
        UserStore.User b = Accounts.user(13600000022L, "乙二");
        UserStore.User c = Accounts.user(13600000023L, "丙三");
        ServerTest.Peer peerA = new ServerTest.Peer(a);
        ServerTest.Peer peerB = new ServerTest.Peer(b);
        long groupId = GroupMemberTest.create(peerA, a, "甲一创建的群", b, c);
        assertEquals(-16, peerB.call(GroupChatTest.text(groupId, "大家好")).get(0).getResponseCode());
        ChatTest.start(host, c, a);

        host.click(R.id.main_frame_tab_message);
        ChatTest.clickRow(host, R.id.main_frame_chatlist, "甲一创建的群");
        final ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        GroupChatTest.waitShows(host, "大家好");
        GroupChatTest.waitShows(host, "乙二");

        // Removal is a type 7 request with event 33, the group in header 2 and the removed user in
        // header 9; the app must show the removal notice before sending is tried.
        TiRequest kick = new TiRequest((byte) 7);
        kick.setEvent(33);
        kick.addHeader((byte) 2, groupId);
        kick.addHeader((byte) 9, c.userId);
        assertEquals(-16, peerA.call(kick).get(0).getResponseCode());
        GroupChatTest.waitShows(host, "甲一 将 丙三 移出了群聊");
        host.type(R.id.inputbar_message_editor, "我还在");
        host.click(R.id.inputbar_send_button);
        host.waitUntil("the message marked failed", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the last item of the chat list's adapter at each poll, so the wait follows
                // the newest message, which is the one just sent.
                ChatMessageAdapter list = (ChatMessageAdapter) ((RecyclerView) chat.findViewById(R.id.chat_list)).getAdapter();
                return list.getItem(list.getItemCount() - 1).sendMark == 3;
            }
        });
        System.out.println("screen: " + host.saveScreen(chat));
    }
}
