/*
 * Runs the contacts features as user A against the stub server, with ServerTest.Peer objects
 * acting as the other phones by sending TiRequests directly. The phone book is seeded with two app
 * users, a number with no account and fifteen filler entries. The phone contacts screen must mark
 * exactly two of them, and its letter index must reach the last one. Friend requests go both ways:
 * A's requests arrive at the peer as event 97 and are answered by answer, while a peer's requests
 * are sent by ask. Acceptance is checked through contacts, which lists a peer's friends with event
 * 102. The run continues through a friend's detail page, deletion and blacklisting from its popup
 * menu, and a blocked user's request being hidden. The helpers match exact shown text in the view
 * tree, or build every list row through the adapter so rows off screen are seen too.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.im.model.TiContactObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import com.brilerix.im.model.TiLabelInfo;

import net.alvolia.meetyou.models.TiCompanyDescription;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.ui.dialogs.ResourceDialog;
import net.alvolia.meetyou.ui.activities.CommonEditTextActivity;
import net.alvolia.meetyou.ui.activities.CompanySummaryActivity;
import net.alvolia.meetyou.ui.activities.ImagePagerActivity;
import net.alvolia.meetyou.ui.activities.MyInformationSquarecodeActivity;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MySettingActivity;
import net.alvolia.meetyou.ui.activities.NewFriendActivity;
import net.alvolia.meetyou.ui.activities.PhoneContactsActivity;
import net.alvolia.meetyou.ui.activities.PrivacySetBlackListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.UserStore;

/**
 * The app is user A (甲); B (乙), D (丁) and E (戊) are other phones, C (丙) is A's friend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {
    private final AppHost host = new AppHost();

    @Test
    public void contactsFromThePhoneBookRequestsDeleteAndBlock() throws Exception {
        final UserStore.User a = Accounts.user(13811110001L, "甲");
        final UserStore.User b = Accounts.user(13811110002L, "乙");
        UserStore.User c = Accounts.user(13811110003L, "丙");
        UserStore.User d = Accounts.user(13811110004L, "丁");
        UserStore.User e = Accounts.user(13811110005L, "戊");
        StubServer.users().setContact(a, c, UserStore.FRIEND);
        StubServer.users().setContact(c, a, UserStore.FRIEND);
        PhoneBook.add("乙", "13811110002");
        // D's number is stored with spaces, yet D must still be marked as an app user below.
        PhoneBook.add("丁", "138 1111 0004");
        PhoneBook.add("王五", "13811119999");
        // i from 10 to 24 gives fifteen entries, A10 to A24, with numbers 13900000010 to
        // 13900000024. They fill the list so B's entry, sorted under Y, starts off screen.
        for (int i = 10; i < 25; i++) PhoneBook.add("A" + i, "139000000" + i);
        Accounts.login(a.mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_contacts);
        waitListed("丙", true);

        // the phone book: the two numbers that use the app are marked
        clickRow("手机通讯录");
        final PhoneContactsActivity phone = host.waitFor(PhoneContactsActivity.class, 10000);
        final AbsListView phoneList = (AbsListView) host.find(R.id.im_main_contacts_list);
        host.waitUntil("two app users marked", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // marked builds every row through the adapter, so rows scrolled out of view are
                // counted as well.
                return marked(phoneList).size() == 2;
            }
        });
        assertTrue(marked(phoneList).containsAll(Arrays.asList("乙", "丁")));
        System.out.println("screen: " + host.saveScreen(phone));
        // the index: Y brings 乙 (yi), the last, into view
        assertNull(row(root(), "乙"));
        View index = host.find(R.id.im_letter_list);
        // The touch lands at 25.5/28 of the index height, the middle of the 26th of 28 equal
        // slots; on a 560 px index that is y = 510. The letter shown must be Y, and B's row must
        // then be on screen.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, index.getHeight() * 25.5f / 28, 0));
        host.pump();
        assertEquals("Y", ((TextView) host.find(R.id.im_char_view_for_letter_list)).getText().toString());
        assertNotNull(row(root(), "乙"));
        back();

        // a number nobody uses is not found; what is no mobile number is not searched
        clickRow("添加联系人");
        host.waitFor(NewFriendActivity.class, 10000);
        // 12912345678 has eleven digits but must be rejected as a mobile number. 13811119999
        // passes that check but belongs only to a phone book entry, so the search must come back
        // empty.
        search("12912345678");
        waitToast("请输入正确的手机号");
        search("13811119999");
        waitToast("搜索结果为空");

        // A asks D, D rejects: A's new friends list says so
        request("13811110004", "我是甲");
        ServerTest.Peer peerD = new ServerTest.Peer(d);
        // The request A sent reaches D as a push with event 97, and its body must be A's greeting.
        TiRequest asked = peerD.push(97);
        assertEquals("我是甲", asked.getBody().getString());
        // answer with 99 rejects, so A's new friends list must later show the rejection text.
        assertEquals(-16, answer(peerD, 99, a, asked));
        back();
        // The filter box is emptied after the searches, and only then is the rejection text waited
        // for.
        host.type(R.id.act_newfriend_filter_edit, "");
        waitShown("对方拒绝");

        // E asks A, A accepts in the new friends list
        ServerTest.Peer peerE = new ServerTest.Peer(e);
        // E's request is sent through ask, and A's new friends list must then offer the accept
        // button.
        assertEquals(-16, ask(peerE, a, "我是戊"));
        waitShown("接受");
        // offline the accept fails: the row keeps its button, and a tap online accepts
        NetworkInfo wifi = host.setNetwork(null);
        host.pump();
        row(root(), "戊").button.performClick();
        waitToast("添加请求已过期，接受请求失败");
        // The accept button must still be visible after the failed accept, so the same row can be
        // tapped again.
        assertEquals(View.VISIBLE, row(root(), "戊").button.getVisibility());
        host.setNetwork(wifi);
        // The accept is retried only once TiMessenger reports a login again, as the first try
        // failed while offline.
        host.waitUntil("the IM logon again", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TiMessenger.isLogin();
            }
        });
        row(root(), "戊").button.performClick();
        host.pump();
        // E must then receive a push with event 98, and E's contacts on the server must include A.
        peerE.push(98);
        assertTrue(contacts(peerE).contains(a.userId));

        // A finds B and asks, B accepts; each lists the other
        request("13811110002", "你好");
        ServerTest.Peer peerB = new ServerTest.Peer(b);
        // B takes the pushed request and accepts with 98, after which B's own contact list must
        // hold A.
        assertEquals(-16, answer(peerB, 98, a, peerB.push(97)));
        assertTrue(contacts(peerB).contains(a.userId));
        back();
        back();
        host.waitFor(MainFrameActivity.class, 10000);
        waitListed("乙", true);
        waitListed("戊", true);

        // B's page as a friend: company card, QR card, picture and the dialer
        TiCompanyDescription description = new TiCompanyDescription();
        description.description = "乙的公司做软件";
        TiRequest save = new TiRequest((byte) 1);
        save.setEvent(160);
        save.addHeader((byte) 10, TiObjectConverter.getBytes(description));
        b.info.mainCompanyDescId = peerB.call(save).get(0).getHeader((byte) 9).getLong();
        TiLabelInfo label = new TiLabelInfo();
        label.labelId = 3;
        label.labelName = "法律咨询";
        b.info.resources = new ArrayList<TiLabelInfo>(Arrays.asList(label));
        TiObjResource resource = new TiObjResource();
        resource.resId = 3;
        resource.resDesc = "合同审查";
        TiRequest resources = new TiRequest((byte) 1);
        resources.setEvent(83);
        resources.addHeader(resource, (byte) 10);
        assertEquals(-16, peerB.call(resources).get(0).getResponseCode());
        clickRow("乙");
        host.waitFor(ContactDetailActivity.class, 10000);
        waitShown("公司介绍");
        ViewGroup tags = (ViewGroup) host.find(R.id.flowTagLayout);
        // A tag is clicked when any shown TextView inside it reads the label.
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (count(tags.getChildAt(i), "法律咨询") > 0) tags.getChildAt(i).performClick();
        }
        host.waitUntil("the resource's details", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The detail must open as a ResourceDialog whose window shows the resource
                // description exactly once.
                return ShadowDialog.getLatestDialog() instanceof ResourceDialog && count(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "合同审查") == 1;
            }
        });
        ShadowDialog.getLatestDialog().dismiss();
        host.click(R.id.tv_mycard_company_introduce);
        host.waitFor(CompanySummaryActivity.class, 10000);
        waitShown("乙的公司做软件");
        back();
        host.click(R.id.rl_friend_code);
        host.waitFor(MyInformationSquarecodeActivity.class, 10000);
        back();
        host.click(R.id.iv_contact_detail_icon);
        host.waitFor(ImagePagerActivity.class, 10000);
        back();
        host.find(R.id.iv_friend_phone).performClick();
        // Robolectric records the started intent instead of opening a dialer. Its action must be
        // ACTION_DIAL and its data tel: plus B's mobile.
        Intent dial = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13811110002", dial.getDataString());

        // A deletes B from B's page: B leaves A's contacts and A leaves B's
        popup(R.id.tv_add_delete, "删除联系人");
        host.waitFor(MainFrameActivity.class, 20000);
        waitListed("乙", false);
        assertFalse(contacts(peerB).contains(a.userId));

        // A blocks C: C shows in the blacklist, and a tap opens C's page
        clickRow("丙");
        host.waitFor(ContactDetailActivity.class, 10000);
        popup(R.id.tv_shielding_ornot, "加入黑名单");
        host.waitFor(MainFrameActivity.class, 20000);
        waitListed("丙", false);
        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_setting);
        host.waitFor(MySettingActivity.class, 10000);
        host.click(R.id.tv_mysetting_blacklist);
        final PrivacySetBlackListActivity blacklist = host.waitFor(PrivacySetBlackListActivity.class, 10000);
        // The blocked friend must show exactly once in the blacklist, whose name entry then opens
        // that user's detail page.
        assertEquals(1, count(blacklist.getWindow().getDecorView(), "丙"));
        host.click(R.id.tv_privacyset_blacklist_name);
        host.waitFor(ContactDetailActivity.class, 10000);

        // C asks A again and A is not told; E's later request is
        assertEquals(-16, ask(new ServerTest.Peer(c), a, "我是丙"));
        assertEquals(-16, ask(peerE, a, "又是戊"));
        back();
        back();
        back();
        clickRow("添加联系人");
        host.waitFor(NewFriendActivity.class, 10000);
        waitShown("又是戊");
        assertEquals(0, count(root(), "丙"));
    }

    /**
     * Sends a friend request as the peer with event 97, the target's id in header 7 and the
     * greeting as body, and returns the first response's code.
     */
    private static int ask(ServerTest.Peer peer, UserStore.User to, String greeting) throws Exception {
        TiRequest add = new TiRequest((byte) 1);
        add.setEvent(97);
        add.addHeader((byte) 7, to.userId);
        add.setBody(greeting);
        return peer.call(add).get(0).getResponseCode();
    }

    /**
     * Finds the user by number in the new friends screen and sends a request with the greeting.
     */
    private void request(String number, String greeting) {
        search(number);
        host.waitUntil("found " + number, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(R.id.act_newfriend_search_result) != null;
            }
        });
        host.click(R.id.act_newfriend_search_result);
        System.out.println("screen: " + host.saveScreen(host.waitFor(ContactDetailActivity.class, 10000)));
        // the non-friend's phone row: the label the code sets, once, then the number
        assertEquals(1, count(root(), "手机:"));
        // Matching is on whole text, so a bare 手机 would be a second label separate from 手機: with
        // its colon.
        assertEquals(0, count(root(), "手机"));
        assertEquals(1, count(root(), number));
        host.click(R.id.btn_context_details_add);
        host.waitFor(CommonEditTextActivity.class, 10000);
        host.type(R.id.common_edit_text, greeting);
        host.click(R.id.toolbar_right_text);
        waitToast("申请已发出");
        // The toast shadow is reset so a later waitToast cannot match the toast left by this
        // request.
        ShadowToast.reset();
    }

    /**
     * The peer accepts (98) or rejects (99) the request pushed to it.
     */
    private static int answer(ServerTest.Peer peer, int event, UserStore.User from, TiRequest request) throws Exception {
        // Header 1 of the pushed request must be the requester's id. Header 9 is copied from it
        // into the answer, which ties the answer to that request.
        assertEquals(from.userId, request.getHeader((byte) 1).getLong());
        TiRequest r = new TiRequest((byte) 1);
        r.setEvent(event);
        r.addHeader((byte) 7, from.userId);
        r.addHeader((byte) 9, request.getHeader((byte) 9).getLong());
        return peer.call(r).get(0).getResponseCode();
    }

    private void back() {
        // Goes back by finishing the top activity, and pump lets the activity below resume.
        host.top().finish();
        host.pump();
    }

    private void waitToast(final String text) {
        host.waitUntil(text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private View root() {
        return host.top().getWindow().getDecorView();
    }

    private void search(String number) {
        host.type(R.id.act_newfriend_filter_edit, number);
        host.click(R.id.act_newfriend_search_tv);
    }

    /**
     * Confirms an entry of the contact page's popup menu.
     */
    private void popup(int entry, String label) {
        host.click(R.id.toolbar_right_image);
        // The menu is read from Robolectric's latest popup window, and the entry's label is
        // checked before the click so a wrong entry fails the assertion instead of being
        // confirmed.
        TextView item = org.robolectric.Shadows.shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(entry);
        assertEquals(label, item.getText().toString());
        item.performClick();
        host.pump();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        host.pump();
    }

    private static boolean clickText(View view, String text) {
        // Searches depth first for a shown TextView with exactly the text and returns
        // performClick's result. A match with no click listener returns false, so the search goes
        // on to its siblings.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void waitShown(final String text) {
        host.waitUntil(text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(root(), text) > 0;
            }
        });
    }

    /**
     * The contacts tab's row with the name, as its list makes it (shown or scrolled away).
     */
    private Item_Contacts listed(String name) {
        // Every row is built through the adapter with a null convertView, so names off screen are
        // found too. Rows that are not Item_Contacts are skipped, and the match's index is stored
        // in its position field for clickRow.
        AbsListView list = (AbsListView) host.find(R.id.sortlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof Item_Contacts && name.equals(((Item_Contacts) row).name.getText().toString())) {
                ((Item_Contacts) row).position = i;
                return (Item_Contacts) row;
            }
        }
        return null;
    }

    private void waitListed(final String name, final boolean listed) {
        host.waitUntil(name + (listed ? " listed" : " not listed"), 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait passes when presence equals the wanted state, so the same helper serves
                // both for a row appearing and for one disappearing.
                return (listed(name) != null) == listed;
            }
        });
    }

    /**
     * Taps the contacts tab's row with the name.
     */
    private void clickRow(String name) {
        Item_Contacts row = listed(name);
        // performItemClick is given the row built by listed and the position stored in it,
        // although that row is not attached to the list.
        if (row == null) throw new AssertionError("no row " + name);
        ((AbsListView) host.find(R.id.sortlist)).performItemClick(row, row.position, 0);
        host.pump();
    }

    private static Item_Contacts row(View view, String name) {
        // Only shown rows match, so unlike listed this finds rows that are actually on screen.
        if (view instanceof Item_Contacts && view.isShown() && name.equals(((Item_Contacts) view).name.getText().toString())) return (Item_Contacts) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Item_Contacts found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The names of the phone contacts the list marks as app users.
     */
    private static ArrayList<String> marked(AbsListView list) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Item_Contacts row = (Item_Contacts) list.getAdapter().getView(i, null, list);
            // Every row is cast to Item_Contacts, so the phone list may hold no other row type. A
            // name is marked when tv_huiyou_user is VISIBLE.
            if (row.tv_huiyou_user.getVisibility() == View.VISIBLE) names.add(row.name.getText().toString());
        }
        return names;
    }

    /**
     * Same exact-text count as ConferenceCallTest's, made package-visible so other tests can use
     * it.
     */
    static int count(View view, String text) {
        int n = view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }

    /**
     * Requests the peer's contacts with event 102 and collects userId from every header 10 of
     * every response, so a list split over several responses comes back joined.
     */
    static ArrayList<Long> contacts(ServerTest.Peer peer) throws Exception {
        TiRequest list = new TiRequest((byte) 1);
        list.setEvent(102);
        ArrayList<Long> ids = new ArrayList<Long>();
        for (TiResponse r : peer.call(list)) {
            for (TiHeader h : r.getHeaders((byte) 10)) ids.add(TiObjectConverter.getObject(TiContactObj.class, h.getValue()).userId);
        }
        return ids;
    }
}
