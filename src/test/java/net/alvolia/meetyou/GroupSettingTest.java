/*
 * Drives the app as the owner of a group chat it creates from the contacts tab, checking each
 * settings action against the local database, the stub server and the UI. The single test first
 * sets up three users and starts the chat session. It then walks one ordered path: mute, pin,
 * clear history, a member search, removing and re-adding a member, and dissolving the group. The
 * helper `settings()` reopens the settings screen from the chat screen, `tile()` taps the invite
 * or remove cell of the members grid, and `waitToast()` polls the latest toast. Each step waits on
 * the screen or state the previous step produced, so the order of calls matters.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;

import java.util.concurrent.Callable;

import net.alvolia.meetyou.ui.activities.ChatSettingActivity;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.GroupMembersActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SelectUserForResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.UserStore;

/**
 * The app is the owner of a group it made from the contacts tab, and goes through its settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupSettingTest {
    /**
     * One host per test instance; every helper and step drives the same app through it.
     */
    private final AppHost host = new AppHost();

    private void waitToast(final String text) {
        host.waitUntil("the toast " + text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the most recent toast is compared, so a later toast replaces an earlier one
                // before it is seen, and the wait then times out after 20 seconds.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Expects the chat screen to be on top, or to come on top within 20 seconds; the group icon in
     * its toolbar then opens the settings screen.
     */
    private ChatSettingActivity settings() {
        host.waitFor(ChatActivity.class, 20000);
        host.click(R.id.chat_toolbar_group);
        return host.waitFor(ChatSettingActivity.class, 10000);
    }

    /**
     * Clicks a cell after the members in the members grid: the invite cell, or the remove cell.
     */
    private void tile(ChatSettingActivity settings, final int members, boolean remove) {
        // The grid holds one cell per member plus two trailing cells: invite, then remove.
        final GridView grid = (GridView) settings.findViewById(R.id.gv_chat_set_pic);
        host.waitUntil("the grid of " + members + " members", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for the exact count keeps the click from landing before the adapter has
                // laid out every cell, for example 5 children for 3 members.
                return grid.getChildCount() == members + 2;
            }
        });
        // Cells are zero-based, so with 3 members the invite cell sits at position 3 and the
        // remove cell at position 4.
        int pos = remove ? members + 1 : members;
        grid.performItemClick(grid.getChildAt(pos), pos, 0);
        host.pump();
    }

    @Test
    public void theOwnerMutesPinsClearsFindsAMemberAndDissolvesTheGroup() throws Exception {
        UserStore.User a = Accounts.user(13600000031L, "甲一");
        UserStore.User b = Accounts.user(13600000032L, "乙二");
        UserStore.User c = Accounts.user(13600000033L, "丙三");
        // The contact link is set in both directions so the creator's contacts list shows the
        // third user as a friend.
        StubServer.users().setContact(a, c, UserStore.FRIEND);
        StubServer.users().setContact(c, a, UserStore.FRIEND);
        // The second user is not made a friend here; `ServerTest.Peer` connects that user so the
        // group's pushes to them can be read.
        ChatTest.start(host, a, b);
        ServerTest.Peer peerB = new ServerTest.Peer(b);

        host.click(R.id.main_frame_tab_contacts);
        GroupChatTest.waitShows(host, "丙三");
        GroupChatTest.startGroup(host);
        GroupChatTest.clickRow(host, "乙二");
        GroupChatTest.clickRow(host, "丙三");
        host.click(R.id.toolbar_right_text);
        host.waitFor(ChatActivity.class, 20000);
        // The group id is only known to the server, so it is read as a long from header 1 of the
        // push that peer B receives with `push(16)`.
        final long groupId = peerB.push(16).getHeader((byte) 1).getLong();
        GroupChatTest.waitShows(host, "你 将 乙二, 丙三 加入了群聊");

        host.click(R.id.chat_toolbar_group);
        final ChatSettingActivity settings = host.waitFor(ChatSettingActivity.class, 10000);
        // The member count text confirms the settings screen has loaded all three members before
        // the switches are touched.
        GroupChatTest.waitShows(host, "全部群成员(3)");
        ((CompoundButton) settings.findViewById(R.id.tiswitchbutton)).setChecked(true);
        // Setting the switch is not enough; the wait passes only once the group's row in the local
        // group table records push rejection.
        host.waitUntil("the group muted", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TiGroupDb.getGroupInfo(settings, groupId).isRejectPUSH();
            }
        });
        ((CompoundButton) settings.findViewById(R.id.tiswitchbutton2)).setChecked(true);
        // Pinning is checked in the chat list table, where `isTop` becomes 1.
        host.waitUntil("the group pinned", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TiChatListDb.getChatListModel(settings, groupId, true).isTop == 1;
            }
        });
        host.click(R.id.tv_chat_set_clear_record);
        // Clearing asks for confirmation; the confirm button is found by its text in the latest
        // dialog.
        ChatTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitToast("清空聊天记录成功");
        System.out.println("screen: " + host.saveScreen(settings));
        View exit = host.find(R.id.tv_chat_set_exit);
        // Passing `true` asks for an immediate scroll, so after one pump the row's window position
        // can be checked against the decor height.
        exit.requestRectangleOnScreen(new Rect(0, 0, exit.getWidth(), exit.getHeight()), true);
        host.pump();
        int[] at = new int[2];
        exit.getLocationInWindow(at);
        assertTrue("the quit row scrolls onto the screen", at[1] + exit.getHeight() <= settings.getWindow().getDecorView().getHeight());

        host.click(R.id.tv_chat_set_all_member);
        host.waitFor(GroupMembersActivity.class, 10000);
        // Typing one character of a name must narrow the list to that member and hide the other.
        host.type(R.id.filter_edit, "丙");
        host.waitUntil("only the match", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainFrameTest.shows(host.top().getWindow().getDecorView(), "丙三") && !MainFrameTest.shows(host.top().getWindow().getDecorView(), "乙二");
            }
        });
        ChatTest.clickRow(host, R.id.listview, "丙三");
        host.waitFor(ContactDetailActivity.class, 10000);
        GroupChatTest.waitShows(host, "丙三");
        // Two finishes close the contact detail page and then the members list, leaving the
        // settings screen on top.
        host.top().finish();
        host.pump();
        host.top().finish();
        host.pump();

        // Removing starts from 3 members; picking the third user in the selector and confirming
        // sends the removal.
        tile(host.waitFor(ChatSettingActivity.class, 10000), 3, true);
        host.waitFor(SelectUserForResultActivity.class, 10000);
        GroupChatTest.clickRow(host, "丙三");
        host.click(R.id.toolbar_right_text);
        waitToast("移除成功");
        // The server relays the removal to peer B as a request, and the test pins its event as 6.
        TiRequest removed = peerB.request(9);
        assertEquals(6, removed.getEvent());
        GroupChatTest.waitShows(host, "你 将 丙三 移出了群聊");
        // After the removal the chat screen is on top again, so settings are reopened; with 2
        // members left, the invite cell is at position 2.
        tile(settings(), 2, false);
        host.waitFor(SelectUserForResultActivity.class, 10000);
        GroupChatTest.clickRow(host, "丙三");
        host.click(R.id.toolbar_right_text);
        waitToast("添加成功");
        // The matching request for adding back carries event 5.
        assertEquals(5, peerB.request(9).getEvent());
        GroupChatTest.waitShows(host, "你 将 丙三 加入了群聊");

        // The return value is not needed; this call only brings the settings screen back for the
        // exit row.
        settings();
        host.click(R.id.tv_chat_set_exit);
        ChatTest.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitToast("已解散群聊");
        host.waitFor(MainFrameActivity.class, 20000);
        // Dissolving is checked three ways: the toast, peer B's push carrying the same group id,
        // and the group's local row reading as null.
        TiRequest gone = peerB.push(18);
        assertEquals(groupId, gone.getHeader((byte) 1).getLong());
        assertTrue(TiGroupDb.getGroupInfo(host.app, groupId).isNull);
    }
}
