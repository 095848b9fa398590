/*
 * Covers how text messages reach the chat list and the chat, and holds helpers that the other chat
 * tests share. start makes two users mutual friends, logs in and launches, then waits for both the
 * IM logon and the friend's record in the local friends table. text builds a bare request, while
 * row, clickRow and clickText find views by the text they show. The test sends one message before
 * the app logs in and one after. It checks that the row badge and the tab badge both read 2, opens
 * the chat from the notification, and checks that both messages appear and that the unread count
 * clears. Finally it sends a type-5 link and checks that its placeholder is shown in the chat.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_ChatList;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

import java.util.concurrent.Callable;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    private final AppHost host = new AppHost();

    /**
     * Sets the contact relation on the stub server both ways before logging in. It returns only
     * once TiMessenger reports a logon and the friend's local record exists with a type above 0,
     * so callers can find the friend in the contacts list.
     */
    static MainFrameActivity start(AppHost host, UserStore.User me, final UserStore.User friend) throws Exception {
        StubServer.users().setContact(me, friend, UserStore.FRIEND);
        StubServer.users().setContact(friend, me, UserStore.FRIEND);
        Accounts.login(me.mobile);
        host.grantPermissions();
        host.launch();
        MainFrameActivity main = host.waitFor(MainFrameActivity.class, 15000);
        host.waitUntil("the friend in my contacts after the IM logon", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TiUserInfo info = TiFriendsDb.readFriend(HuiyouApplication.getInstance(), friend.userId);
                return TiMessenger.isLogin() && info != null && info.type > 0;
            }
        });
        return main;
    }

    /**
     * Sets only header 2 (the recipient), a random key in header 7 and the body; callers add
     * header 11 for other message kinds, as the link below does.
     */
    static TiRequest text(UserStore.User to, String text) {
        TiRequest r = new TiRequest((byte) 2);
        r.addHeader((byte) 2, to.userId);
        r.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        r.setBody(text);
        return r;
    }

    /**
     * The chat list's row of the name, or null.
     */
    static Item_ChatList row(AppHost host, String name) {
        ListView list = (ListView) host.find(R.id.main_frame_chatlist);
        // Only children currently laid out are checked, so a row out of view yields null, as does
        // a screen that has no chat list.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof Item_ChatList && name.equals(((Item_ChatList) v).name.getText().toString())) return (Item_ChatList) v;
        }
        return null;
    }

    /**
     * Clicks the row of the shown list that shows the text.
     */
    static void clickRow(final AppHost host, final int listId, final String text) {
        // The last matching row is kept. Its position is taken from the list, so performItemClick
        // goes through the list's item listener with the matching id, and pending work is pumped
        // afterwards.
        final View[] found = new View[1];
        host.waitUntil("a row showing " + text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) host.find(listId);
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    if (MainFrameTest.shows(list.getChildAt(i), text)) found[0] = list.getChildAt(i);
                }
                return found[0] != null;
            }
        });
        ListView list = (ListView) host.find(listId);
        int pos = list.getPositionForView(found[0]);
        list.performItemClick(found[0], pos, list.getItemIdAtPosition(pos));
        host.pump();
    }

    static void clickText(View view, String text) {
        // The return leaves only this call, so the parent's loop keeps going and every shown view
        // in the tree with exactly this text is clicked.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void twoMessagesOneSentBeforeTheLogonShowUnreadInTheChatListAndBothInTheChat() throws Exception {
        final UserStore.User a = Accounts.user(13800000001L, "孙七");
        UserStore.User b = Accounts.user(13800000002L, "周八");
        // The peer connects as the sender before the app launches, so the first message is already
        // waiting when the logon happens.
        ServerTest.Peer peer = new ServerTest.Peer(a);
        assertEquals(-16, peer.call(text(b, "你好")).get(0).getResponseCode());
        final MainFrameActivity main = start(host, b, a);
        assertEquals(-16, peer.call(text(b, "在吗")).get(0).getResponseCode());

        host.click(R.id.main_frame_tab_message);
        host.waitUntil("2 unread and the last text, and the tab's badge", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Item_ChatList row = row(host, "孙七");
                return row != null && "2".equals(row.reminder.getText().toString()) && row.message.getText().toString().contains("在吗")
                        && "2".equals(((TextView) main.findViewById(R.id.main_frame_message_reminder)).getText().toString());
            }
        });
        System.out.println("screen: " + host.saveScreen(main));

        // The notification is looked up by an id equal to the sender's userId cast to int; sending
        // its content intent opens the chat.
        final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitUntil("the notification", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getNotification((int) a.userId) != null;
            }
        });
        shadowOf(nm).getNotification((int) a.userId).contentIntent.send();
        host.pump();
        final ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        host.waitUntil("both messages in the chat", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainFrameTest.shows(chat.getWindow().getDecorView(), "你好") && MainFrameTest.shows(chat.getWindow().getDecorView(), "在吗");
            }
        });
        System.out.println("screen: " + host.saveScreen(chat));
        // Opening the chat must bring the database's total unread count to 0, and after going back
        // both the row badge and the tab badge must be empty.
        assertEquals(0, TiChatListDb.getChatListUnreadCount(main));
        chat.onBackPressed();
        host.waitFor(MainFrameActivity.class, 10000);
        host.waitUntil("the row without unread", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Item_ChatList row = row(host, "孙七");
                return row != null && row.reminder.getText().length() == 0
                        && ((TextView) main.findViewById(R.id.main_frame_message_reminder)).getText().length() == 0;
            }
        });

        // a link (type 5) is stored with the placeholder body, which its row shows
        TiRequest link = text(b, "http://example.com/a");
        link.addHeader((byte) 11, 5);
        assertEquals(-16, peer.call(link).get(0).getResponseCode());
        // Opening the chat from its row must show the placeholder [链接] instead of the link's URL
        // body.
        clickRow(host, R.id.main_frame_chatlist, "孙七");
        final ChatActivity again = host.waitFor(ChatActivity.class, 10000);
        host.waitUntil("the link in the chat", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainFrameTest.shows(again.getWindow().getDecorView(), "[链接]");
            }
        });
    }
}
