/*
 * Shared feed helpers plus a test of posting: two PNGs are written to the pictures folder, two
 * mutual friends are made, and a third user is left unconnected so the feed can recommend him. The
 * first friend logs in, sees the recommendation card, and posts text with both pictures; the stub
 * server must store the post with two picture files and show it to the second friend. That
 * friend's comment and like are injected at the server and surface as notifications, then comments
 * and replies are sent from the feed row and the detail screen, and the post is deleted. views,
 * shown, waitShows, dialogButton, friends and start are reused by SocialFriendTest.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.foamtrace.photopicker.PhotoPickerActivity;

import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SocialMainContentActivity;
import net.alvolia.meetyou.ui.activities.SocialNotifyActivity;
import net.alvolia.meetyou.ui.activities.SocialPostContentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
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
public class SocialFeedTest {
    private final AppHost host = new AppHost();

    /**
     * Depth-first search that collects every shown view of the class; it still descends into
     * hidden groups, but isShown rules out their children.
     */
    static <T extends View> List<T> views(View view, Class<T> cls, List<T> found) {
        if (cls.isInstance(view) && view.isShown()) found.add(cls.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), cls, found);
        }
        return found;
    }

    static void dialogButton(AppHost host, String text) {
        // Clicks the first shown text view of the latest dialog whose text equals the given text
        // exactly, then pumps; fails if none matches.
        for (TextView v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (v.getText().toString().equals(text)) {
                v.performClick();
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    static void waitShows(final AppHost host, final String text) {
        // Waits up to 20 seconds for a shown text view containing the text on the top screen.
        host.waitUntil(text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(host, text) != null;
            }
        });
    }

    /**
     * The shown text view whose text holds the text.
     */
    static TextView shown(AppHost host, String text) {
        // Uses contains, so the first shown match in depth-first order wins even when the text is
        // part of a longer string.
        for (TextView v : views(host.top().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (v.getText().toString().contains(text)) return v;
        }
        return null;
    }

    /**
     * Makes two users who are contacts of each other with the FRIEND type in both directions.
     */
    static UserStore.User[] friends() {
        UserStore.User a = Accounts.user(13500000001L, "周一");
        UserStore.User b = Accounts.user(13500000002L, "吴二");
        StubServer.users().setContact(a, b, UserStore.FRIEND);
        StubServer.users().setContact(b, a, UserStore.FRIEND);
        return new UserStore.User[]{a, b};
    }

    /**
     * Logs the mobile in, grants permissions, launches the app, waits up to 15 seconds for the
     * main frame and opens the community tab.
     */
    static void start(AppHost host, long mobile) throws Exception {
        Accounts.login(mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_community);
    }

    /**
     * Parses the post's stored blob and returns the header-7 strings, its picture URLs, in header
     * order.
     */
    private static List<String> urls(Social.Post p) {
        List<String> urls = new ArrayList<String>();
        for (TiHeader h : TiMessageParser.parse(p.blob).getHeaders((byte) 7)) urls.add(h.getString());
        return urls;
    }

    @Test
    public void postWithPicturesReachesTheFriendAndTheirCommentAndLikeComeBack() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (int i = 0; i < 2; i++) {
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            // The two colours differ by one (0xff3366cc and 0xff3366cd), so the two files are not
            // identical.
            picture.eraseColor(0xff3366cc + i);
            try (FileOutputStream out = new FileOutputStream(new File(pictures, "p" + i + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        final UserStore.User[] ab = friends();
        // 郑三 is no contact of 周一's, so the feed recommends him
        Accounts.user(13500000003L, "郑三");
        ab[0].info.gender = TiUserInfo.MALE;
        start(host, ab[0].mobile);
        // the user card, and later the first post, add their rows (and the footer's) to the empty feed
        final RecyclerView feed = (RecyclerView) host.find(R.id.community_list);
        // Count of rows as implied by adapter notifications, kept in an array so the observer can
        // change it; a full change resets it, inserts and removals adjust it, for example an
        // insert of 2 rows raises it by 2.
        final int[] rows = {feed.getAdapter().getItemCount()};
        feed.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rows[0] = feed.getAdapter().getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        // once the IM logon is up, tapping the open community tab again refreshes the feed, and the
        // refresh asks the IM server for a user to recommend
        host.waitUntil("the IM logon", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TiMessenger.isLogin();
            }
        });
        host.click(R.id.main_frame_tab_community);
        host.waitUntil("the recommended user's card", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView name = (TextView) host.find(R.id.recommendcard_username);
                return name != null && name.getText().toString().equals("郑三");
            }
        });
        // Matching counts show that every change to the adapter was notified as it happened.
        assertEquals(feed.getAdapter().getItemCount(), rows[0]);
        host.click(R.id.socialmainfragment_post_socialcontent_iv);
        SocialPostContentActivity post = host.waitFor(SocialPostContentActivity.class, 5000);
        // The send action stays disabled while the post has no content.
        assertFalse(host.find(R.id.toolbar_right_text).isEnabled());
        host.type(R.id.et_addtext_content, "今天天气很好");
        android.widget.GridView grid = (android.widget.GridView) host.find(R.id.gv_addtext_pic);
        // Clicking the first cell of the picture grid opens the photo picker.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        host.pump();
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 5000);
        ListView list = views(picker.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        ((ViewGroup) ((ViewGroup) list.getParent().getParent()).getChildAt(0)).getChildAt(1).performClick();
        host.pump();
        assertSame(post, host.top());
        host.click(R.id.toolbar_right_text);
        // Sending uploads the pictures and the post, so the wait for the main frame allows 30
        // seconds.
        host.waitFor(MainFrameActivity.class, 30000);
        waitShows(host, "今天天气很好");
        assertEquals(feed.getAdapter().getItemCount(), rows[0]);
        // A second picture cell shows that both pictures appear in the feed row.
        assertNotNull(host.find(R.id.ti_gridview_fourblock_ayout_pic2));
        // The post with the highest key in the stub's map is taken as the one just made.
        final Social.Post p = StubServer.social().posts.lastEntry().getValue();
        assertEquals(2, urls(p).size());
        for (String url : urls(p)) assertTrue(new File(StubServer.root(), "images/image/" + url).length() > 0);
        // The friend's feed on the server must include the new post.
        assertTrue(StubServer.social().shows(ab[1], p, 9));

        StubServer.social().comment(ab[1], Social.COMMENT, p.id, 0, "真不错");
        StubServer.social().comment(ab[1], Social.LIKE, p.id, 0, null);
        host.waitUntil("the notify dot", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(R.id.socialmainfragment_toolbar_notice) != null;
            }
        });
        host.click(R.id.socialmainfragment_toolbar_notice_img);
        host.waitFor(SocialNotifyActivity.class, 5000);
        waitShows(host, "评论: 真不错");
        waitShows(host, "点赞");
        host.click(R.id.toolbar_right_text);
        // Clearing the notifications needs the dialog's confirm; afterwards the comment text must
        // be gone from the screen.
        dialogButton(host, "确定");
        assertNull(shown(host, "真不错"));
        host.top().finish();
        host.pump();
        host.click(R.id.main_frame_tab_community);
        waitShows(host, "真不错");
        // 评论 on the feed row: nothing to send while empty, then a comment and a reply to 吴二
        host.click(R.id.comments_tv);
        // The send button is not shown while the editor is still empty.
        assertNull(host.find(R.id.inputbar_send_button));
        host.type(R.id.inputbar_message_editor, "好的");
        host.click(R.id.inputbar_send_button);
        waitShows(host, "好的");
        // Tapping the friend's comment makes the next comment a reply to that friend.
        shown(host, "真不错").performClick();
        host.pump();
        host.type(R.id.inputbar_message_editor, "明天见");
        host.click(R.id.inputbar_send_button);
        waitShows(host, "明天见");
        // The friend's comment and like come first, then the plain comment at index 2 with reply
        // id 0 and the reply at index 3 with the friend's id.
        assertEquals(4, p.items.size());
        assertEquals("好的", p.items.get(2).text);
        assertEquals(0, p.items.get(2).replyId);
        assertEquals(ab[1].userId, p.items.get(3).replyId);
        host.click(R.id.content_text);
        host.waitFor(SocialMainContentActivity.class, 5000);
        waitShows(host, "真不错");
        assertEquals("赞 1", ((TextView) host.find(R.id.like)).getText().toString());

        // Tapping the comment on the detail screen also makes the next message a reply to the
        // friend, as the checks on the fifth item show.
        host.click(R.id.comments_content);
        host.type(R.id.inputbar_message_editor, "谢谢");
        host.click(R.id.inputbar_send_button);
        host.waitUntil("the reply", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return p.items.size() == 5;
            }
        });
        Social.Item reply = p.items.get(4);
        assertEquals(ab[0].userId, reply.fromId);
        assertEquals(ab[1].userId, reply.replyId);
        assertEquals("谢谢", reply.text);

        host.click(R.id.social_content_delete);
        dialogButton(host, "删除");
        // Deleting is confirmed in a dialog; the test waits until the server no longer shows the
        // post to the friend.
        host.waitUntil("the post deleted", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StubServer.social().shows(ab[1], p, 9);
            }
        });
    }
}
