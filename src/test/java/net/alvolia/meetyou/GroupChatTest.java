/*
 * Tests a group that the app, running as user a, creates with b and c, whose sides are played
 * through server peers. The static helpers are shared with other tests: text builds a group
 * message request, clickRow and row find and click a list child showing a text, startGroup opens
 * the member picker from the + menu, and waitShows polls the top screen for a text. The test
 * checks picking, sending and receiving, renaming, a member quitting and the member filter's
 * search. Last, it finds the renamed group both in the chat list and in the contacts' group list.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.im.model.TiGroupInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.alvolia.meetyou.ui.activities.ChatSettingActivity;
import net.alvolia.meetyou.ui.activities.CommonEditTextActivity;
import net.alvolia.meetyou.ui.activities.GroupListActivity;
import net.alvolia.meetyou.ui.activities.GroupMembersActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SelectUserForResultActivity;
import net.alvolia.meetyou.ui.controls.ClearEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.UserStore;

/**
 * The app is the group's creator; the other members are played through the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatTest {
    private final AppHost host = new AppHost();

    /**
     * Builds a type 8 request with the group id in header 2, a fresh random key from
     * TiHelperDigest in header 7 and the text as the body, so each call carries its own key.
     */
    static TiRequest text(long groupId, String text) {
        TiRequest r = new TiRequest((byte) 8);
        r.addHeader((byte) 2, groupId);
        r.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        r.setBody(text);
        return r;
    }

    /**
     * Clicks the shown row (a list child) that shows the text.
     */
    static void clickRow(final AppHost host, final String text) {
        // A one-element array lets the anonymous Callable hand back the row it found, because a
        // captured local must be effectively final.
        final View[] found = new View[1];
        host.waitUntil("a row showing " + text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches whatever screen is on top at each poll, so a screen that appears later
                // is still searched.
                found[0] = row(host.top().getWindow().getDecorView(), text);
                return found[0] != null;
            }
        });
        found[0].performClick();
        host.pump();
    }

    /**
     * Depth-first walk of the view tree. A child matches only when its parent is a ListView or
     * RecyclerView and the child shows the text, so labels outside lists are skipped. Returns the
     * first match in child order, or null when nothing matches.
     */
    private static View row(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if ((view instanceof ListView || view instanceof RecyclerView) && MainFrameTest.shows(child, text)) return child;
                View found = row(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * "发起群聊" from the "+" menu of the shown tab.
     */
    static void startGroup(AppHost host) {
        host.click(R.id.toolbar_right_image);
        // The + image opens a popup window; its initiate-group entry is clicked through
        // Robolectric's latest popup, and the test then waits for the picker screen.
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.initiatedgroup_tv).performClick();
        host.pump();
        host.waitFor(SelectUserForResultActivity.class, 10000);
    }

    static void waitShows(final AppHost host, final String text) {
        host.waitUntil("the screen showing " + text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainFrameTest.shows(host.top().getWindow().getDecorView(), text);
            }
        });
    }

    @Test
    public void aGroupMadeFromTheChatListTakesMessagesANewNameAndLosesAMemberWhoQuits() throws Exception {
        UserStore.User a = Accounts.user(13600000001L, "甲一");
        UserStore.User b = Accounts.user(13600000002L, "乙二");
        UserStore.User c = Accounts.user(13600000003L, "丙三");
        StubServer.users().setContact(a, c, UserStore.FRIEND);
        StubServer.users().setContact(c, a, UserStore.FRIEND);
        MainFrameActivity main = ChatTest.start(host, a, b);
        ServerTest.Peer peerB = new ServerTest.Peer(b);
        ServerTest.Peer peerC = new ServerTest.Peer(c);

        host.click(R.id.main_frame_tab_contacts);
        waitShows(host, "丙三");
        host.click(R.id.main_frame_tab_message);
        startGroup(host);
        View confirm = host.find(R.id.toolbar_right_text);
        // With nobody picked, the confirm text is disabled and reads 请选择; after b and c are picked
        // it reads 确定(2), the count of picked users.
        assertFalse("no one picked: nothing to confirm", confirm.isEnabled());
        assertEquals("请选择", ((android.widget.TextView) confirm).getText().toString());
        clickRow(host, "乙二");
        clickRow(host, "丙三");
        assertEquals("确定(2)", ((android.widget.TextView) confirm).getText().toString());
        assertTrue(MainFrameTest.shows(host.find(R.id.select_allgroup_layout), "选择一个群"));
        android.view.ViewGroup picked = (android.view.ViewGroup) host.find(R.id.create_group_selected_users);
        // The second picked chip must end in the left half of the strip: for a strip 400 pixels
        // wide, its right edge must be under 200.
        assertTrue("a chip as wide as its avatar", picked.getChildAt(1).getRight() < picked.getWidth() / 2);
        System.out.println("screen: " + host.saveScreen(host.top()));
        host.click(R.id.toolbar_right_text);
        ChatActivity chat = host.waitFor(ChatActivity.class, 20000);
        // The default name the test expects is built from the creator's name, and the new chat
        // must show it.
        final String name = "甲一创建的群";
        waitShows(host, name);

        // b's type 16 push carries the new group's info in header 10, and c's type 16 push must
        // name the same group id in header 1.
        TiRequest joined = peerB.push(16);
        TiGroupInfo info = TiObjectConverter.getObject(TiGroupInfo.class, joined.getHeader((byte) 10).getValue());
        assertEquals(name, info.name);
        assertEquals(info.id, peerC.push(16).getHeader((byte) 1).getLong());
        // b's message must show in the app together with b's name and must also reach c as a type
        // 8 request.
        assertEquals(-16, peerB.call(text(info.id, "大家好")).get(0).getResponseCode());
        waitShows(host, "大家好");
        waitShows(host, "乙二");
        assertEquals("大家好", peerC.request(8).getBody().getString());
        System.out.println("screen: " + host.saveScreen(chat));

        host.click(R.id.chat_toolbar_group);
        host.waitFor(ChatSettingActivity.class, 10000);
        host.click(R.id.tv_group_name);
        host.waitFor(CommonEditTextActivity.class, 10000);
        host.type(R.id.common_edit_text, "周末聚会");
        host.click(R.id.toolbar_right_text);
        waitShows(host, "群聊名称: 周末聚会");
        // Renaming from the settings screen must send b a type 9 request with event 1, whose group
        // info carries the new name.
        TiRequest renamed = peerB.request(9);
        assertEquals(1, renamed.getEvent());
        assertEquals("周末聚会", TiObjectConverter.getObject(TiGroupInfo.class, renamed.getHeader((byte) 10).getValue()).name);

        // b quits through a type 7 request with event 63. After that, b's next group message gets
        // -5 instead of -16, and the member list must drop b while keeping a and c.
        TiRequest quit = new TiRequest((byte) 7);
        quit.setEvent(63);
        quit.addHeader((byte) 2, info.id);
        assertEquals(-16, peerB.call(quit).get(0).getResponseCode());
        assertEquals(-5, peerB.call(text(info.id, "还在吗")).get(0).getResponseCode());
        host.click(R.id.tv_chat_set_all_member);
        final GroupMembersActivity members = host.waitFor(GroupMembersActivity.class, 10000);
        host.waitUntil("two members", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View root = members.getWindow().getDecorView();
                return MainFrameTest.shows(root, "甲一") && MainFrameTest.shows(root, "丙三") && !MainFrameTest.shows(root, "乙二");
            }
        });
        System.out.println("screen: " + host.saveScreen(members));
        // typing and clearing within the pause starts no search
        ClearEditText filter = (ClearEditText) host.find(R.id.filter_edit);
        host.type(R.id.filter_edit, "丙");
        host.type(R.id.filter_edit, "");
        // Idling the main looper for 400 ms lets any delayed search run; getList staying null
        // shows that none was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(filter.getList());
        // a second search looks through all members, not through the first one's results
        host.type(R.id.filter_edit, "丙");
        host.waitUntil("the members with 丙", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View root = members.getWindow().getDecorView();
                return MainFrameTest.shows(root, "丙三") && !MainFrameTest.shows(root, "甲一");
            }
        });
        // Switching the filter from 丙 to 甲 must show a and hide c, which could not happen if the
        // search ran only over the first search's results.
        host.type(R.id.filter_edit, "甲");
        host.waitUntil("the members with 甲", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View root = members.getWindow().getDecorView();
                return MainFrameTest.shows(root, "甲一") && !MainFrameTest.shows(root, "丙三");
            }
        });

        // Closes the member list and the settings screen by hand and backs out of the chat. The
        // chat list on MainFrameActivity is then checked for the new name, and the contacts' 群聊
        // row opens the group list, which must show it too.
        members.finish();
        host.pump();
        host.waitFor(ChatSettingActivity.class, 10000).finish();
        host.pump();
        host.waitFor(ChatActivity.class, 10000).onBackPressed();
        host.waitFor(MainFrameActivity.class, 10000);
        waitShows(host, "周末聚会");
        host.click(R.id.main_frame_tab_contacts);
        ChatTest.clickRow(host, R.id.sortlist, "群聊");
        host.waitFor(GroupListActivity.class, 10000);
        waitShows(host, "周末聚会");
    }
}
