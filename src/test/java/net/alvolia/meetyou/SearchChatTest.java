/*
 * Drives the chat search end to end against the stub server: peer clients for users b and c send
 * one file message and three texts, the conversation list is opened, and typed words are checked
 * against the search hit list. A grouped hit opens a detail list of the matching messages, and
 * tapping one of those opens the chat showing only that message. The row helper climbs from a
 * shown text view up to its Item_ChatList row so whole rows can be clicked. Each step waits on the
 * screen that the previous step produced, so the order of the steps matters.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.adapter.ChatMessageAdapter;
import com.brilerix.im.ui.item.Item_ChatList;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

import java.util.concurrent.Callable;

import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.ui.activities.SearchChatDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchChatTest {
    private final AppHost host = new AppHost();

    /**
     * Finds the shown view under the given view whose text matches, with id 0 passed to
     * RecallTest.shown, then walks up the parents until it meets an Item_ChatList; returns null if
     * the text is not shown or no such ancestor exists.
     */
    private static View row(View view, String text) {
        View row = RecallTest.shown(view, 0, text);
        while (row != null && !(row instanceof Item_ChatList)) row = (View) row.getParent();
        return row;
    }

    @Test
    public void aWordInTwoMessagesListsBothAndAHitOpensTheChatAtIt() throws Exception {
        UserStore.User a = Accounts.user(13800000051L, "秦一");
        UserStore.User b = Accounts.user(13800000052L, "尤二");
        UserStore.User c = Accounts.user(13800000053L, "许三");
        // Friendship is set in both directions between a and c before c's peer sends its file
        // message.
        StubServer.users().setContact(a, c, UserStore.FRIEND);
        StubServer.users().setContact(c, a, UserStore.FRIEND);
        ChatTest.start(host, a, b);
        // a file message carries its name in header 10 and has no body
        TiRequest file = new TiRequest((byte) 2);
        file.addHeader((byte) 2, a.userId);
        file.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        file.addHeader((byte) 11, 32);
        TiFileDescription desc = new TiFileDescription();
        desc.fileUrl = "/menu.xlsx";
        desc.fileName = "菜单.xlsx";
        desc.fileLength = 100;
        file.addHeader(desc, (byte) 10);
        // Every peer send here must return -16 as the code of its first response, the code these
        // tests expect for each accepted request.
        assertEquals(-16, new ServerTest.Peer(c).call(file).get(0).getResponseCode());
        ServerTest.Peer peer = new ServerTest.Peer(b);
        // Two of the three texts contain the word searched later, so that search groups two hits
        // into one row; all three raise the unread count that the next wait checks.
        for (String text : new String[]{"周五聚餐", "今天天气好", "聚餐改到周六"})
            assertEquals(-16, peer.call(ChatTest.text(a, text)).get(0).getResponseCode());
        host.click(R.id.main_frame_tab_message);
        // Waiting for an unread count of 3 on b's row ensures all three texts have arrived before
        // any search runs.
        host.waitUntil("the chat row", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Item_ChatList row = ChatTest.row(host, "尤二");
                return row != null && "3".equals(row.reminder.getText().toString());
            }
        });
        // The file name matches only the file message, so exactly one hit row must show, and it
        // must carry the file's name.
        host.type(R.id.chat_search_edit, "菜单");
        host.waitUntil("the file's hit row", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView hits = (ListView) host.find(R.id.chat_search_lv);
                return hits != null && hits.getChildCount() == 1 && row(hits, "菜单.xlsx") != null;
            }
        });
        // This word occurs in the first and third texts, so the list must shrink to a single row
        // that summarizes two related records.
        host.type(R.id.chat_search_edit, "聚餐");
        host.waitUntil("one row with two hits", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView hits = (ListView) host.find(R.id.chat_search_lv);
                return hits != null && hits.getChildCount() == 1 && row(hits, "2条相关的聊天记录") != null;
            }
        });
        row(host.find(R.id.chat_search_lv), "2条相关的聊天记录").performClick();
        SearchChatDetailActivity detail = host.waitFor(SearchChatDetailActivity.class, 10000);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.act_searchchatdetail_recyclerview);
        // Pumping lets the RecyclerView bind its rows before they are counted and searched.
        host.pump();
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(row(list, "周五聚餐"));
        // Prints where the screenshot of the detail screen was saved, for inspection after a run.
        System.out.println("screen: " + host.saveScreen(detail));
        row(list, "聚餐改到周六").performClick();
        host.pump();
        final ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        // Opened from a hit, the chat adapter must hold exactly one item, and its body must be the
        // tapped text.
        host.waitUntil("the chat from the hit on", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatMessageAdapter messages = (ChatMessageAdapter) ((RecyclerView) chat.findViewById(R.id.chat_list)).getAdapter();
                return messages.getItemCount() == 1 && "聚餐改到周六".equals(messages.getItem(0).message.getBody().getString());
            }
        });
        assertNotNull(RecallTest.shown(chat.getWindow().getDecorView(), R.id.peer_text, "聚餐改到周六"));
        // The earlier matching text must not appear in the chat opened from the later hit.
        assertNull(RecallTest.shown(chat.getWindow().getDecorView(), 0, "周五聚餐"));
    }
}
