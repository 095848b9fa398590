/*
 * Checks a friend's view of posts: one user makes ten older posts, one with two picture names and
 * one anonymous post, and the friend logging in must see the pictures and a numbered anonymous
 * label in place of the author. The feed must hold its rows while offline and load the next page
 * once back online; a long-press report records the post and its author, and sqplus links, with or
 * without a further parameter, open the post. Forwarding offers no WeChat friend choice, lists
 * in-app friends, and posting the forward with its comment synced adds items to the original,
 * while the user's own topics list the forward but not the anonymous post.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.ticommon.timessage.TiMessage;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.MySocialContentActivity;
import net.alvolia.meetyou.ui.activities.SocialContentSchemeActivity;
import net.alvolia.meetyou.ui.activities.SocialMainContentActivity;
import net.alvolia.meetyou.ui.activities.SingleSelectUserActivity;
import net.alvolia.meetyou.ui.activities.SocialPostCommentActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Social;
import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SocialFriendTest {
    private final AppHost host = new AppHost();

    // A post's link sqplus://content?id=N, as another app hands it over
    static void openByLink(AppHost host, long id) {
        // The explicit class sends the view intent straight to the link screen, and NEW_TASK is
        // needed because the application context, not an activity, starts it.
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sqplus://content?id=" + id))
                .setClass(host.app, SocialContentSchemeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
    }

    @Test
    public void friendSeesThePostForwardsItByLinkAndAnonymousPostsHideTheirAuthor() throws Exception {
        final UserStore.User[] ab = SocialFeedTest.friends();
        // The ten older posts plus two more give the feed more than one page, so scrolling to the
        // end asks for another page.
        for (int i = 1; i <= 10; i++) {
            TiMessage older = new TiMessage((byte) 1);
            older.setBody("旧帖" + i);
            StubServer.social().post(ab[0], 1, older);
        }
        TiMessage body = new TiMessage((byte) 1);
        body.addHeader((byte) 7, "a.jpg");
        body.addHeader((byte) 7, "b.jpg");
        body.setBody("周末去爬山");
        final Social.Post p = StubServer.social().post(ab[0], 1, body);
        TiMessage secret = new TiMessage((byte) 1);
        secret.setBody("悄悄话");
        Social.Post anonymous = StubServer.social().post(ab[0], 2, secret);
        SocialFeedTest.start(host, ab[1].mobile);
        SocialFeedTest.waitShows(host, "周末去爬山");
        assertNotNull(host.find(R.id.ti_gridview_fourblock_ayout_pic2));
        SocialFeedTest.waitShows(host, "悄悄话");
        SocialFeedTest.waitShows(host, "匿名#" + anonymous.id);
        // the next page fails offline; once online the next scroll loads it
        final RecyclerView feed = (RecyclerView) host.find(R.id.community_list);
        // setNetwork returns the network it replaced, which is put back below to come online
        // again.
        NetworkInfo wifi = host.setNetwork(null);
        host.pump();
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        host.pump();
        // Offline, the failed page load adds nothing, so the row count stays at 11.
        assertEquals(11, feed.getAdapter().getItemCount());
        host.setNetwork(wifi);
        host.pump();
        // A small scroll back is what starts the load again; the next page brings the count to 13.
        feed.scrollBy(0, -10);
        host.waitUntil("the next page", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter().getItemCount() == 13;
            }
        });
        feed.scrollToPosition(0);
        host.pump();
        host.waitUntil("the logon", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HuiyouApplication.LOGON_STATUS;
            }
        });
        SocialFeedTest.shown(host, "周末去爬山").performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second menu entry sends a report, which the stub records with the post's id and the
        // author's user id.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        host.waitUntil("the report", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StubServer.social().reports.size() == 1;
            }
        });
        assertEquals(p.id, StubServer.social().reports.get(0).contentId);
        assertEquals(ab[0].userId, StubServer.social().reports.get(0).userId);

        openByLink(host, p.id);
        host.waitFor(SocialMainContentActivity.class, 20000);
        SocialFeedTest.waitShows(host, "周末去爬山");
        // A link with a further parameter after the id opens the same post
        host.top().finish();
        host.pump();
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sqplus://content?id=" + p.id + "&from=share"))
                .setClass(host.app, SocialContentSchemeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        host.waitFor(SocialMainContentActivity.class, 20000);
        SocialFeedTest.waitShows(host, "周末去爬山");
        host.click(R.id.socialcontent_forward_layout);
        // The share dialog must hide its WeChat friend option.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_wechatfriend).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_huiyoufriend).performClick();
        host.pump();
        host.waitFor(SingleSelectUserActivity.class, 5000);
        SocialFeedTest.waitShows(host, "周一");
        host.top().finish();
        host.pump();
        host.click(R.id.socialcontent_forward_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_huiyousocial).performClick();
        host.pump();
        host.waitFor(SocialPostCommentActivity.class, 5000);
        host.type(R.id.et_ct_comment, "转给大家");
        // Ticking the sync box also posts the forward's text as a comment on the original post.
        host.click(R.id.cb_ct_sync_bottomlayout);
        host.click(R.id.toolbar_right_text);
        host.waitFor(SocialMainContentActivity.class, 20000);
        final Social.Post forward = StubServer.social().posts.lastEntry().getValue();
        assertEquals(2, forward.type());
        // The forward adds an item from the friend first on the original, and the synced comment
        // follows at index 1.
        assertEquals(ab[1].userId, p.items.get(0).fromId);
        host.waitUntil("the comment sent with the forward", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return p.items.size() == 2 && p.items.get(1).kind == Social.COMMENT && "转给大家".equals(p.items.get(1).text);
            }
        });
        host.top().finish();
        host.click(R.id.main_frame_tab_community);
        feed.scrollToPosition(0);
        SocialFeedTest.waitShows(host, "转给大家");
        // The forward's feed row shows the original post's text under its own.
        assertEquals("周末去爬山", ((TextView) host.find(R.id.original_content_text)).getText().toString());

        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_topic);
        host.waitFor(MySocialContentActivity.class, 5000);
        SocialFeedTest.waitShows(host, "转给大家");
        // The user's own topics list the forward, while the other user's anonymous post must not
        // appear.
        assertNull(SocialFeedTest.shown(host, "悄悄话"));
    }
}
