/*
 * Runs the conference call flow under Robolectric on a tall 360x900 dp screen. Four validated
 * users are made mutual friends, the app logs in as the first, and a conference is started from
 * the append tab's dialog through SelectUserForResultActivity. The stub's Conferences.answer and
 * hangUp drive member states, which are read back by counting shown TextViews with a given text.
 * An offline member is re-invited and another added through the grid's last cell, and the call is
 * exited by confirmation. A second conference must survive recreation and close itself once all
 * members have hung up, even while its picker is open. count, find and clickRow walk the view
 * tree, and tap sends raw touch events.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.alvolia.meetyou.ui.activities.ConferenceCallActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SelectUserForResultActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Conferences;
import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class ConferenceCallTest {
    private final AppHost host = new AppHost();

    @Test
    public void conferenceWithTwoFriendsShowsJoinsLeavesAndAddsPeople() throws Exception {
        UserStore.User me = Accounts.user(13500000001L, "张三");
        me.info.isValidated = true;
        // Each mobile from ...02 to ...04 picks a name by its offset, so ...03 gives index 1.
        // Contacts are set both ways so each side has the other as a friend.
        for (long mobile = 13500000002L; mobile <= 13500000004L; mobile++) {
            UserStore.User friend = Accounts.user(mobile, new String[] {"李四", "王五", "赵六"}[(int) (mobile - 13500000002L)]);
            StubServer.users().setContact(me, friend, UserStore.FRIEND);
            StubServer.users().setContact(friend, me, UserStore.FRIEND);
        }
        Accounts.login(13500000001L);
        host.grantPermissions();
        host.launch();
        final MainFrameActivity main = host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_contacts);
        waitShown("the friends in the contacts tab", main.getWindow().getDecorView(), "赵六", 1);

        host.click(R.id.main_frame_tab_append);
        ShadowDialog.getLatestDialog().findViewById(R.id.phone_meeting_layout).performClick();
        host.pump();
        host.waitFor(SelectUserForResultActivity.class, 5000);
        // with no one picked the confirm button is off: a tap starts nothing
        View confirm = host.find(R.id.toolbar_right_text);
        assertEquals("请选择", ((TextView) confirm).getText().toString());
        assertFalse(confirm.isEnabled());
        // tap goes through touch dispatch, which respects the disabled state, whereas performClick
        // would call the listener anyway. The picker therefore has to stay on top.
        tap(confirm);
        assertTrue(host.top() instanceof SelectUserForResultActivity);

        clickRow("李四");
        clickRow("王五");
        assertEquals("确定(2)", ((TextView) confirm).getText().toString());
        host.click(R.id.toolbar_right_text);
        final ConferenceCallActivity first = host.waitFor(ConferenceCallActivity.class, 20000);
        View screen = first.getWindow().getDecorView();
        // Three members are expected, the caller plus the two picked, each showing the connecting
        // text until answered.
        waitShown("the conference screen", screen, "参与者: ( 3人 )", 1);
        assertEquals(3, count(screen, "连接中"));

        Conferences.answer("13500000002");
        waitShown("B joined", screen, "李四", 1);
        Conferences.answer("13500000003");
        waitShown("C joined", screen, "王五", 1);
        // After two answers one of the three members still shows the connecting text.
        assertEquals(1, count(screen, "连接中"));
        Conferences.hangUp("13500000003");
        waitShown("C left", screen, "离线", 1);

        // call C again and add D through the picker's "more" cell
        ViewGroup grid = (ViewGroup) host.find(R.id.gv_conference_call);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_img).performClick();
        host.pump();
        host.waitFor(SelectUserForResultActivity.class, 5000);
        clickRow("李四");
        // Picking only a member already in the call leaves the button at 请选择, so such a pick is
        // not counted.
        assertEquals("请选择", ((TextView) host.find(R.id.toolbar_right_text)).getText().toString());
        clickRow("赵六");
        clickRow("王五");
        host.click(R.id.toolbar_right_text);
        host.waitUntil("back on the conference", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five members are expected: the caller, B, C called again and D newly added. The
                // text must match only once the picker has returned to the first activity.
                return host.top() == first && ((TextView) host.find(R.id.tv_conference_call_participator)).getText().toString().equals("参与者: ( 5人 )");
            }
        });
        host.pump();
        screen = first.getWindow().getDecorView();
        assertEquals(0, count(screen, "离线"));
        assertEquals(4, count(screen, "连接中"));
        Conferences.answer("13500000004");
        waitShown("D joined", screen, "赵六", 1);
        System.out.println("screen: " + host.saveScreen(first));

        host.click(R.id.btn_conference_call_exit);
        // Exiting asks for confirmation; the dialog's right button confirms and leads back to the
        // main frame.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_global_button_right).performClick();
        host.waitFor(MainFrameActivity.class, 5000);

        // a new conference with B alone closes when both B and I have hung up
        host.click(R.id.main_frame_tab_append);
        ShadowDialog.getLatestDialog().findViewById(R.id.phone_meeting_layout).performClick();
        host.pump();
        host.waitFor(SelectUserForResultActivity.class, 5000);
        clickRow("李四");
        host.click(R.id.toolbar_right_text);
        ConferenceCallActivity second = host.waitFor(ConferenceCallActivity.class, 20000);
        waitShown("the second conference", second.getWindow().getDecorView(), "参与者: ( 2人 )", 1);
        // a rotation recreates the screen with the same members
        second = (ConferenceCallActivity) host.recreateTop();
        waitShown("the recreated conference", second.getWindow().getDecorView(), "参与者: ( 2人 )", 1);
        Conferences.hangUp("13500000002");
        waitShown("B left", second.getWindow().getDecorView(), "离线", 1);
        // the conference closes while its picker is open; a pick there then closes the picker
        grid = (ViewGroup) host.find(R.id.gv_conference_call);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_img).performClick();
        host.pump();
        host.waitFor(SelectUserForResultActivity.class, 5000);
        // 13500000001 is the app's own user. With B already offline, this leaves nobody connected,
        // so the conference must finish itself and toast that everyone is offline.
        Conferences.hangUp("13500000001");
        final ConferenceCallActivity closing = second;
        host.waitUntil("the conference closes", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return closing.isDestroyed();
            }
        });
        assertEquals("所有人都已离线,退出电话会议", ShadowToast.getTextOfLatestToast());
        clickRow("王五");
        host.click(R.id.toolbar_right_text);
        host.waitFor(MainFrameActivity.class, 20000);
    }

    private void waitShown(String what, final View root, final String text, final int times) {
        host.waitUntil(what, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(root, text) >= times;
            }
        });
    }

    private static int count(View view, String text) {
        // A TextView counts only if it is shown and its whole text equals the target, and each
        // ViewGroup adds its children's counts. A text shown in two rows therefore gives 2, while
        // a hidden copy or a longer text containing it gives 0.
        int n = view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return n;
    }

    /**
     * Clicks the picker's row that shows the name.
     */
    private void clickRow(String name) {
        View v = find(host.top().getWindow().getDecorView(), name);
        // The name's TextView usually has no click listener of its own. The walk climbs to the
        // nearest ancestor that has one, stopping at a view whose parent is not a View. If no
        // shown text matches, find returns null and this line throws a NullPointerException.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.pump();
    }

    private static View find(View view, String text) {
        // count prunes subtrees without the text, so the recursion returns the deepest match, the
        // first in child order, and falls back to the view itself only when no child holds the
        // text.
        if (count(view, text) == 0) return null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return view;
    }

    private void tap(View v) {
        // Down and up at the same time and place make a plain tap that passes through the view's
        // own touch handling, including its enabled check, unlike performClick.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        host.pump();
    }
}
