/*
 * Checks the stub social server's feed filters, paging, deletion rules, forwards and a missing
 * link by calling the app's SocialWorker methods directly, with no screens. Each worker answers
 * through a callback that puts its result into a one-slot queue, and take() blocks for that
 * result. So calls must be made one at a time, each followed by take(). list() turns a fetched
 * page into ids and negates the id of content whose from id is negative, so assertions can tell
 * such items apart.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Dialog;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.db.SocialDbProcesser;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.network.SocialGetContentListWorker;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.activities.SocialContentSchemeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Social;
import stubserver.StubServer;
import stubserver.UserStore;

/**
 * The social server's filters, paging and refusals, read through the app's own workers.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialServerTest {
    private final AppHost host = new AppHost();
    /**
     * Holds one item: a second answer before take() would make add throw, so every call is taken
     * before the next is made.
     */
    private final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
    private final TiCallback<Object> callback = new TiCallback<Object>() {
        @Override
        public void process(Object o) {
            // A null answer is stored as the string "null" because the queue refuses null, and
            // take() turns it back into null.
            result.add(o == null ? "null" : o);
        }
    };

    private Object take() throws Exception {
        // Waits up to 20 seconds, so a missing answer fails the test instead of hanging.
        Object o = result.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", o);
        return "null".equals(o) ? null : o;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Long> list(int type, long lastId) throws Exception {
        SocialWorker.getContentList(type, lastId, new SocialGetContentListWorker.Callback() {
            @Override
            public void callback(ArrayList<TiSocialContent> contents) {
                callback.process(contents);
            }
        });
        ArrayList<Long> ids = new ArrayList<Long>();
        // Content with a negative from id is recorded with a negated id. For example, a post with
        // id 42 becomes -42; this is how the stranger's type-2 post appears below.
        for (TiSocialContent c : (ArrayList<TiSocialContent>) take()) ids.add(c.getFromId() < 0 ? -c.contentId : c.contentId);
        return ids;
    }

    private static Social.Post post(UserStore.User user, int type, String text) {
        // Builds a TiMessage holding the text and stores the post straight in the stub server,
        // without going through the app.
        TiMessage body = new TiMessage((byte) 1);
        body.setBody(text);
        return StubServer.social().post(user, type, body);
    }

    @Test
    public void feedsFilterByTypeAndPageOnlyTheAuthorDeletesAndAMissingLinkEnds() throws Exception {
        UserStore.User me = Accounts.user(13400000001L, "郑一");
        UserStore.User friend = Accounts.user(13400000002L, "王二");
        UserStore.User stranger = Accounts.user(13400000003L, "冯三");
        // Contacts are set in both directions so each user counts the other as a friend.
        StubServer.users().setContact(me, friend, UserStore.FRIEND);
        StubServer.users().setContact(friend, me, UserStore.FRIEND);
        ArrayList<Long> friends = new ArrayList<Long>();
        // Inserting each new id at the front keeps friends newest first, the order the feed
        // returns.
        for (int i = 0; i < 11; i++) friends.add(0, post(friend, 1, "朋友" + i).id);
        Social.Post strangers = post(stranger, 1, "路人");
        Social.Post secret = post(stranger, 2, "匿名的话");
        Social.Post myQuestion = post(me, 2, "我的问题");
        Social.Post mine = post(me, 1, "我的");
        Accounts.login(me.mobile);
        SocialDbProcesser.openDb(host.app);

        // Long.MAX_VALUE as the last id asks for the first page. Type 4 returns a page of 10: mine
        // first, then the nine newest friend posts, and none of the stranger's.
        ArrayList<Long> circle = list(4, Long.MAX_VALUE);
        assertEquals(10, circle.size());
        assertEquals((Long) mine.id, circle.get(0));
        assertEquals(friends.subList(0, 9), circle.subList(1, 10));
        // The next page starts after the last id of the first page and returns the two oldest
        // friend posts.
        assertEquals(friends.subList(9, 11), list(4, circle.get(9)));
        // Type 2 returns both type-2 posts with the stranger's negated, type 5 only my type-2
        // post, type 10 all my own posts, and type 1 includes the stranger's post.
        assertEquals(Arrays.asList(myQuestion.id, -secret.id), list(2, Long.MAX_VALUE));
        assertEquals(Arrays.asList(myQuestion.id), list(5, Long.MAX_VALUE));
        assertEquals(Arrays.asList(mine.id, myQuestion.id), list(10, Long.MAX_VALUE));
        assertTrue(list(1, Long.MAX_VALUE).contains(strangers.id));

        // Deleting another user's post answers null. Deleting one's own post answers its id and
        // drops it from type 10, but getContent still returns it marked deleted, and commenting on
        // it answers null.
        SocialWorker.deleteContent(1, strangers.id, (TiCallback) callback);
        assertNull(take());
        SocialWorker.deleteContent(1, mine.id, (TiCallback) callback);
        assertEquals(mine.id, take());
        assertFalse(list(10, Long.MAX_VALUE).contains(mine.id));
        SocialWorker.getContent(mine.id, (TiCallback) callback);
        assertTrue(((TiSocialContent) take()).message.isDeleted);
        SocialWorker.comment(1, mine.id, "晚了", (TiCallback) callback);
        assertNull(take());

        // Deleting a comment on another user's post answers null. A comment on one's own question
        // can be deleted even though another user wrote it, which leaves the post with no items.
        Social.Item comment = StubServer.social().comment(stranger, Social.COMMENT, myQuestion.id, 0, "回答");
        Social.Item other = StubServer.social().comment(friend, Social.COMMENT, strangers.id, 0, "看看");
        SocialWorker.deleteComment(1, other.id, strangers.id, (TiCallback) callback);
        assertNull(take());
        SocialWorker.deleteComment(1, comment.id, myQuestion.id, (TiCallback) callback);
        assertNotNull(take());
        assertTrue(myQuestion.items.isEmpty());

        // A forward of a type-3 post is fetched by the forward's item id, and its forwarded
        // message is not deleted. Because the friend made it, it also heads the friend feed.
        Social.Post event = post(stranger, 3, "活动");
        Social.Item shared = StubServer.social().comment(friend, Social.FORWARD, event.id, 0, "转发活动");
        SocialWorker.getContent(shared.id, (TiCallback) callback);
        assertFalse(((TiSocialContent) take()).forward.message.isDeleted);
        // This callback passes on only the first content, so take() returns a single
        // TiSocialContent.
        SocialWorker.getContentList(4, Long.MAX_VALUE, new SocialGetContentListWorker.Callback() {
            @Override
            public void callback(ArrayList<TiSocialContent> contents) {
                callback.process(contents.get(0));
            }
        });
        TiSocialContent first = (TiSocialContent) take();
        assertEquals(shared.id, first.contentId);
        assertFalse(first.forward.message.isDeleted);

        // A link to a content id the server lacks shows a progress dialog. The test waits for it
        // to close and checks that the link screen is still on top.
        SocialFriendTest.openByLink(host, 999999);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        host.waitUntil("the progress to end", 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        assertTrue(host.top() instanceof SocialContentSchemeActivity);
    }
}
