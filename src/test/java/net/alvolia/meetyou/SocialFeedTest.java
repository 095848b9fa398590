package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.foamtrace.photopicker.PhotoPickerActivity;

import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SocialMainContentActivity;
import net.alvolia.meetyou.ui.activities.SocialNotifyActivity;
import net.alvolia.meetyou.ui.activities.SocialPostContentActivity;
import net.alvolia.meetyou.ui.controls.SocialContentView;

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

    static <T extends View> List<T> views(View view, Class<T> cls, List<T> found) {
        if (cls.isInstance(view) && view.isShown()) found.add(cls.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), cls, found);
        }
        return found;
    }

    private void dump() {
        for (TextView v : views(host.top().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) System.out.println("TV " + v.getResources().getResourceEntryName(v.getId() == -1 ? android.R.id.text1 : v.getId()) + " [" + v.getText() + "] " + v.getWidth() + "x" + v.getHeight());
    }

    private void dialogButton(String text) {
        for (TextView v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (v.getText().toString().equals(text)) {
                v.performClick();
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private void waitShows(final String text) {
        host.waitUntil(text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(text) != null;
            }
        });
    }

    /**
     * The shown text view whose text holds the text.
     */
    private TextView shown(String text) {
        for (TextView v : views(host.top().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (v.getText().toString().contains(text)) return v;
        }
        return null;
    }

    private UserStore.User[] friends() throws Exception {
        UserStore.User a = Accounts.user(13500000001L, "周一");
        UserStore.User b = Accounts.user(13500000002L, "吴二");
        StubServer.users().setContact(a, b, UserStore.FRIEND);
        StubServer.users().setContact(b, a, UserStore.FRIEND);
        return new UserStore.User[]{a, b};
    }

    private MainFrameActivity start(long mobile) throws Exception {
        Accounts.login(mobile);
        host.grantPermissions();
        host.launch();
        MainFrameActivity main = host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_community);
        return main;
    }

    private static List<String> urls(Social.Post p) {
        List<String> urls = new ArrayList<String>();
        for (com.brilerix.ticommon.timessage.TiHeader h : com.brilerix.ticommon.timessage.TiMessageParser.parse(p.blob).getHeaders((byte) 7)) urls.add(h.getString());
        return urls;
    }

    @Test
    public void postWithPicturesReachesTheFriendAndTheirCommentAndLikeComeBack() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (int i = 0; i < 2; i++) {
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xff3366cc + i);
            try (FileOutputStream out = new FileOutputStream(new File(pictures, "p" + i + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        final UserStore.User[] ab = friends();
        start(ab[0].mobile);
        host.click(R.id.socialmainfragment_post_socialcontent_iv);
        SocialPostContentActivity post = host.waitFor(SocialPostContentActivity.class, 5000);
        assertFalse(host.find(R.id.toolbar_right_text).isEnabled());
        host.type(R.id.et_addtext_content, "今天天气很好");
        android.widget.GridView grid = (android.widget.GridView) host.find(R.id.gv_addtext_pic);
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
        host.waitFor(MainFrameActivity.class, 30000);
        waitShows("今天天气很好");
        final Social.Post p = StubServer.social().posts.lastEntry().getValue();
        assertEquals(2, urls(p).size());
        for (String url : urls(p)) assertTrue(new File(StubServer.root(), "images/image/" + url).length() > 0);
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
        waitShows("评论: 真不错");
        waitShows("点赞");
        host.top().finish();
        host.pump();
        host.click(R.id.main_frame_tab_community);
        waitShows("真不错");
        host.click(R.id.content_text);
        SocialMainContentActivity detail = host.waitFor(SocialMainContentActivity.class, 5000);
        waitShows("真不错");
        assertEquals("赞 1", ((TextView) host.find(R.id.like)).getText().toString());

        host.click(R.id.comments_content);
        host.type(R.id.inputbar_message_editor, "谢谢");
        host.click(R.id.inputbar_send_button);
        host.waitUntil("the reply", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return p.items.size() == 3;
            }
        });
        Social.Item reply = p.items.get(2);
        assertEquals(ab[0].userId, reply.fromId);
        assertEquals(ab[1].userId, reply.replyId);
        assertEquals("谢谢", reply.text);

        host.click(R.id.social_content_delete);
        dialogButton("删除");
        host.waitUntil("the post deleted", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StubServer.social().shows(ab[1], p, 9);
            }
        });
    }
}
