/*
 * Checks that in a guild's chat settings the leader can list the members who are offline and send
 * them an SMS. Three users join one guild. Only the second connects as a peer and posts in the
 * guild chat, so the third is the only member offline. `cell()` finds a member's cell by the
 * `TiUserInfo` tag on the view. A long press on that cell opens a dialog. From the dialog, a
 * second member page lists the offline members to choose from, and the dialog then sends the SMS.
 * The stub server records the numbers it was asked to text in `Guilds.smsTo`.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.brilerix.im.ui.activity.ChatActivity;

import java.util.Arrays;

import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.ChatSettingActivity;
import net.alvolia.meetyou.ui.activities.GuildMembersWithTitleActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Guilds;
import stubserver.UserStore;

/**
 * From the guild chat's settings the app's user sees which members are offline and sends them an SMS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuildSmsTest {
    private final AppHost host = new AppHost();

    /**
     * The member cell tagged with the member of the name, or null.
     */
    static View cell(View view, String name) {
        // A match is judged by the nickname in the view's tag, not by visible text, so hidden
        // cells are found too.
        if (view.getTag() instanceof TiUserInfo && name.equals(((TiUserInfo) view.getTag()).getNickName())) return view;
        // Leaves end the loop at once because the `instanceof` check guards every iteration;
        // children are searched depth-first and the first match is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cell(((ViewGroup) view).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theOfflineMembersAreListedAndGetTheSms() throws Exception {
        UserStore.User a = Accounts.user(13900000071L, "甲会长");
        UserStore.User b = Accounts.user(13900000072L, "乙在线");
        UserStore.User c = Accounts.user(13900000073L, "丙离线");
        Guilds.Guild g = Guilds.create("深圳互联网商会", "广东省-深圳市", MyGuildsTest.label(102, "互联网", 100));
        Guilds.join(g, a, "会长", System.currentTimeMillis() + 30 * MyGuildsTest.DAY, true);
        Guilds.join(g, b, "会员", System.currentTimeMillis() + 30 * MyGuildsTest.DAY, false);
        Guilds.join(g, c, "会员", System.currentTimeMillis() + 30 * MyGuildsTest.DAY, false);
        ServerTest.Peer peerB = new ServerTest.Peer(b);
        Accounts.login(a.mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        MyGuildsTest.waitLoggedOn(host);
        // Connecting and posting makes the second member online; the test pins the response code
        // the stub returns as -16.
        assertEquals(-16, peerB.call(GroupChatTest.text(g.guildId, "大家好")).get(0).getResponseCode());

        host.click(R.id.main_frame_tab_message);
        ChatTest.clickRow(host, R.id.main_frame_chatlist, "深圳互联网商会");
        host.waitFor(ChatActivity.class, 20000);
        host.click(R.id.chat_toolbar_group);
        host.waitFor(ChatSettingActivity.class, 10000);
        host.click(R.id.tv_chat_set_all_member);
        final GuildMembersWithTitleActivity members = host.waitFor(GuildMembersWithTitleActivity.class, 10000);
        MyGuildsTest.waitShows(host, "丙离线");
        System.out.println("screen: " + host.saveScreen(members));
        // The long press on the offline member's cell opens the invitation dialog.
        cell(members.getWindow().getDecorView(), "丙离线").performLongClick();
        host.pump();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.dialog_invitationgroupmember_more_tv).performClick();
        host.pump();
        // The "more" entry opens a second instance of the same activity class, so `assertNotSame`
        // shows it is a new page.
        GuildMembersWithTitleActivity offline = host.waitFor(GuildMembersWithTitleActivity.class, 10000);
        assertNotSame(members, offline);
        MyGuildsTest.waitShows(host, "丙离线");
        View decor = offline.getWindow().getDecorView();
        // Neither the online member nor the leader appears, leaving the one offline member
        // preselected as "完成(1)".
        assertFalse(MainFrameTest.shows(decor, "乙在线"));
        assertFalse(MainFrameTest.shows(decor, "甲会长"));
        ChatTest.clickText(decor, "完成(1)");
        host.pump();
        // Finishing the picker returns to the first page, whose dialog then sends the SMS.
        assertSame(members, host.top());
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.dialog_invitationgroupmember_sendsms_tv).performClick();
        // The page counts as closed once it has left the host's activity list or is finishing.
        host.waitUntil("the SMS sent and the page closed", 20000, () -> !host.activities.contains(members) || members.isFinishing());
        // Exactly one SMS went out, to the offline member's mobile number.
        assertEquals(Arrays.asList(c.mobile), Guilds.smsTo);
    }
}
