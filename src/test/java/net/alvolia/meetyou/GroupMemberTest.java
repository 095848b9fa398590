/*
 * Plays user a as a group creator through the server while the app runs as member b. It covers how
 * the group appears, mentions in both directions, recalls, a rename and quitting. create is static
 * so other tests can build a group over the server. The steps share the open ChatActivity and the
 * server peers of a and c, so they must run in the order written.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.Arrays;
import java.util.concurrent.Callable;

import net.alvolia.meetyou.ui.activities.ChatSettingActivity;
import net.alvolia.meetyou.ui.activities.GroupListActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SingleSelectUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.UserStore;

/**
 * The app is a member the creator (played through the server) added.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupMemberTest {
    private final AppHost host = new AppHost();

    /**
     * The group made by the peer with the users; its id.
     */
    static long create(ServerTest.Peer peer, UserStore.User creator, String name, UserStore.User... members) throws Exception {
        // Sends a type 7 request with event 1, with the creator's id in header 2 and one header 9
        // per member, so a member passed twice is sent twice. The group name goes in a TiGroupInfo
        // at header 10, and the group id is read from header 7 of the first response.
        TiRequest r = new TiRequest((byte) 7);
        r.setEvent(1);
        r.addHeader((byte) 2, creator.userId);
        for (UserStore.User u : members)
            r.addHeader((byte) 9, u.userId);
        TiGroupInfo info = new TiGroupInfo();
        info.name = name;
        r.addHeader(info, (byte) 10);
        return peer.call(r).get(0).getHeader((byte) 7).getLong();
    }

    @Test
    public void anAddedMemberSeesTheGroupAndAMentionSendsWithAMentionRecallsFollowsARenameAndQuits() throws Exception {
        UserStore.User a = Accounts.user(13600000011L, "甲一");
        UserStore.User b = Accounts.user(13600000012L, "乙二");
        UserStore.User c = Accounts.user(13600000013L, "丙三");
        ChatTest.start(host, b, a);
        ServerTest.Peer peerA = new ServerTest.Peer(a);
        ServerTest.Peer peerC = new ServerTest.Peer(c);
        long groupId = create(peerA, a, "甲一创建的群", b, c);

        host.click(R.id.main_frame_tab_contacts);
        ChatTest.clickRow(host, R.id.sortlist, "群聊");
        host.waitFor(GroupListActivity.class, 10000);
        GroupChatTest.waitShows(host, "甲一创建的群");
        host.top().finish();
        host.pump();
        host.click(R.id.main_frame_tab_message);
        GroupChatTest.waitShows(host, "甲一创建的群");
        // A mention is a group text with the mentioned user's id in header 13. c's copy must keep
        // that header, and the app's chat list must prefix the preview with [有人提到我].
        TiRequest at = GroupChatTest.text(groupId, "@乙二 看这里");
        at.addHeader((byte) 13, b.userId);
        TiResponse atSent = peerA.call(at).get(0);
        assertEquals(b.userId, peerC.request(8).getHeader((byte) 13).getLong());
        GroupChatTest.waitShows(host, "[有人提到我]甲一: @乙二 看这里");
        ChatTest.clickRow(host, R.id.main_frame_chatlist, "甲一创建的群");
        final ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        GroupChatTest.waitShows(host, "你被甲一加入了群聊");
        // Typing @ in the input opens the member picker, and picking c returns to the chat. append
        // keeps whatever the pick left in the editor and adds 收到 after it, which is why the check
        // below only looks at the end of the body.
        host.type(R.id.inputbar_message_editor, "@");
        SingleSelectUserActivity picker = host.waitFor(SingleSelectUserActivity.class, 10000);
        GroupChatTest.waitShows(host, "丙三");
        View row = RecallTest.shown(picker.findViewById(R.id.group_list_activity_list), 0, "丙三");
        while (!(row instanceof Item_Contacts)) row = (View) row.getParent();
        row.performClick();
        host.pump();
        host.waitFor(ChatActivity.class, 10000);
        ((EditText) host.find(R.id.inputbar_message_editor)).append("收到");
        host.click(R.id.inputbar_send_button);
        TiRequest sent = null;
        // The same message must reach both a and c, with the group id in header 1, sender b in
        // header 3 and mentioned user c in header 13. sent keeps the last copy for the recall
        // below.
        for (ServerTest.Peer peer : new ServerTest.Peer[]{peerA, peerC}) {
            sent = peer.request(8);
            assertEquals(groupId, sent.getHeader((byte) 1).getLong());
            assertEquals(b.userId, sent.getHeader((byte) 3).getLong());
            assertEquals(c.userId, sent.getHeader((byte) 13).getLong());
            assertTrue(sent.getBody().getString().endsWith("收到"));
        }
        assertEquals(groupId, peerC.push(31).getHeader((byte) 1).getLong());

        // Recalling from the self message's menu must show the notice in the app, and both peers
        // must get a type 241 push whose headers 7 and 8 match those of the recalled message.
        RecallTest.menu(host, RecallTest.shown(chat.getWindow().getDecorView(), R.id.self_text, sent.getBody().getString()), "撤回");
        GroupChatTest.waitShows(host, "你撤回了一条消息");
        for (ServerTest.Peer peer : new ServerTest.Peer[]{peerA, peerC}) {
            TiRequest notice = peer.push(241);
            assertEquals(groupId, notice.getHeader((byte) 1).getLong());
            assertEquals(b.userId, notice.getHeader((byte) 3).getLong());
            assertTrue(Arrays.equals(sent.getHeader((byte) 7).getValue(), notice.getHeader((byte) 7).getValue()));
            assertEquals(sent.getHeader((byte) 8).getLong(), notice.getHeader((byte) 8).getLong());
        }
        // the message as if sent three minutes ago is refused, then recalled
        for (long ago : new long[]{3 * 60 * 1000, 0}) {
            TiRequest recall = new TiRequest((byte) 7);
            recall.setEvent(241);
            recall.addHeader((byte) 2, groupId);
            recall.addHeader((byte) 8, atSent.getHeader((byte) 8).getLong() - ago);
            recall.addHeader(at.getHeader((byte) 7));
            assertEquals(ago > 0 ? -3 : -16, peerA.call(recall).get(0).getResponseCode());
        }
        GroupChatTest.waitShows(host, "\"甲一\"撤回了一条消息");
        assertNull(RecallTest.shown(chat.getWindow().getDecorView(), 0, "@乙二 看这里"));

        // Renaming is a type 7 request with event 34 and the new name in a TiGroupInfo at header
        // 10; the open chat's title and a rename notice must both follow.
        TiRequest rename = new TiRequest((byte) 7);
        rename.setEvent(34);
        rename.addHeader((byte) 2, groupId);
        TiGroupInfo info = new TiGroupInfo();
        info.id = groupId;
        info.name = "周末聚会";
        rename.addHeader(info, (byte) 10);
        assertEquals(-16, peerA.call(rename).get(0).getResponseCode());
        host.waitUntil("the new name on the chat", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "周末聚会".equals(((TextView) chat.findViewById(R.id.chat_toolbar_name)).getText().toString());
            }
        });
        GroupChatTest.waitShows(host, "甲一 将群聊名称更改为 周末聚会");
        System.out.println("screen: " + host.saveScreen(chat));

        host.click(R.id.chat_toolbar_group);
        host.waitFor(ChatSettingActivity.class, 10000);
        // Leaving through the settings screen and confirming the dialog must land on
        // MainFrameActivity. a then gets two type 9 requests: event 1 first, then event 6 naming b
        // in header 3.
        host.click(R.id.tv_chat_set_exit);
        ChatTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        host.pump();
        final MainFrameActivity main = host.waitFor(MainFrameActivity.class, 20000);
        assertEquals(1, peerA.request(9).getEvent());
        TiRequest left = peerA.request(9);
        assertEquals(6, left.getEvent());
        assertEquals(b.userId, left.getHeader((byte) 3).getLong());
        host.waitUntil("the group gone from the chat list", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also requiring 消息 confirms that the chat list is actually shown, so the missing
                // group name is not just an empty screen.
                return !MainFrameTest.shows(main.getWindow().getDecorView(), "周末聚会") && MainFrameTest.shows(main.getWindow().getDecorView(), "消息");
            }
        });
    }
}
