/*
 * Exercises the chat list's long-press menu, its search and chat drafts, all on one conversation.
 * A peer sends a message, and the test then marks the row read and unread, pins it, finds it
 * through the search box, leaves an unsent draft in the chat and finally deletes the row. After
 * each step it waits for the row's unread badge and preview text, or checks the database, because
 * the updates arrive asynchronously.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_ChatList;

import java.util.concurrent.Callable;

import net.alvolia.meetyou.ui.activities.MainFrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatListTest {
    private final AppHost host = new AppHost();

    /**
     * Calls the list's long-click listener directly with the row's position and id instead of
     * simulating a touch, then runs pending work and returns the latest dialog as that row's menu.
     * The named row must currently be laid out in the chat list.
     */
    private Dialog longPress(String name) {
        ListView list = (ListView) host.find(R.id.main_frame_chatlist);
        Item_ChatList row = ChatTest.row(host, name);
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * With a null text, waits until the row is gone; otherwise waits until the badge equals unread
     * and the preview equals text. When text is null, unread is never read, so the delete check
     * passes null for both.
     */
    private void waitRow(final String name, final String unread, final String text) {
        host.waitUntil(name + "'s row with " + unread + " unread and " + text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Item_ChatList row = ChatTest.row(host, name);
                return text == null ? row == null : row != null && unread.equals(row.reminder.getText().toString()) && text.equals(row.message.getText().toString());
            }
        });
    }

    @Test
    public void longPressMarksPinsAndDeletesSearchFindsAndTheDraftStays() throws Exception {
        UserStore.User a = Accounts.user(13800000021L, "冯一");
        final UserStore.User b = Accounts.user(13800000022L, "陈二");
        final MainFrameActivity main = ChatTest.start(host, a, b);
        ServerTest.Peer peer = new ServerTest.Peer(b);
        assertEquals(-16, peer.call(ChatTest.text(a, "明天开会")).get(0).getResponseCode());
        host.click(R.id.main_frame_tab_message);
        // One incoming message gives a badge of 1.
        waitRow("陈二", "1", "明天开会");

        Dialog dialog = longPress("陈二");
        assertEquals("陈二", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        // The first read tap clears the badge to empty text and the total unread count to 0. The
        // next menu labels the same item 标为未读, and tapping it brings the badge back to 1.
        dialog.findViewById(R.id.tv_read).performClick();
        waitRow("陈二", "", "明天开会");
        assertEquals(0, TiChatListDb.getChatListUnreadCount(main));
        dialog = longPress("陈二");
        assertEquals("标为未读", ((TextView) dialog.findViewById(R.id.tv_read)).getText().toString());
        dialog.findViewById(R.id.tv_read).performClick();
        waitRow("陈二", "1", "明天开会");
        longPress("陈二").findViewById(R.id.tv_top).performClick();
        // Pinning is checked in the chat list database (isTop equal to 1) and then through the
        // menu label switching to 取消置顶. That last menu is dismissed because none of its items is
        // tapped.
        host.waitUntil("the pinned chat", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TiChatListDb.getChatListModel(main, b.userId, false).isTop == 1;
            }
        });
        assertEquals("取消置顶", ((TextView) longPress("陈二").findViewById(R.id.tv_top)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Typing a word from the message must give exactly one search hit, showing the peer's
        // name; the clear button then resets the search.
        host.type(R.id.chat_search_edit, "开会");
        host.waitUntil("the search hit", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView hits = (ListView) host.find(R.id.chat_search_lv);
                return hits != null && hits.getChildCount() == 1 && MainFrameTest.shows(hits.getChildAt(0), "陈二");
            }
        });
        host.click(R.id.chat_search_clear_btn);

        ChatTest.clickRow(host, R.id.main_frame_chatlist, "陈二");
        ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        // Text typed and left unsent becomes a draft: the row's preview gets the [草稿] prefix with
        // an empty badge, and reopening the chat puts the text back into the editor.
        host.type(R.id.inputbar_message_editor, "还没写完");
        chat.onBackPressed();
        host.waitFor(MainFrameActivity.class, 10000);
        waitRow("陈二", "", "[草稿]还没写完");
        ChatTest.clickRow(host, R.id.main_frame_chatlist, "陈二");
        host.waitFor(ChatActivity.class, 10000);
        assertEquals("还没写完", ((TextView) host.find(R.id.inputbar_message_editor)).getText().toString());
        host.top().onBackPressed();
        host.waitFor(MainFrameActivity.class, 10000);

        // Deleting through the menu must remove the row entirely.
        longPress("陈二").findViewById(R.id.tv_delete).performClick();
        waitRow("陈二", null, null);
    }
}
