/*
 * Runs one long scenario from a saved login through the main frame. It covers the tab-to-page
 * mapping, friend sync into the pickers, accepting a friend request, an anonymous post, news links
 * and the news tabs, and finally a broadcast that sends the app back to login. `shows()` is the
 * shared helper other tests use to find a visible `TextView` by exact text. `waitFriends()` polls
 * the app's in-memory friend list, and `back()` closes the top activity. Each section starts from
 * the main frame that the previous one returns to.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.timessage.TiRequest;

import net.alvolia.meetyou.ui.activities.LoginActivity;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.NewFriendActivity;
import net.alvolia.meetyou.ui.activities.SelectUserForResultActivity;
import net.alvolia.meetyou.ui.activities.MainActivity;
import net.alvolia.meetyou.ui.activities.SocialPostContentActivity;
import net.alvolia.meetyou.ui.activities.WebViewDetailsActivity;
import net.alvolia.meetyou.ui.activities.WechatLoginActivity;
import net.alvolia.meetyou.ui.dialogs.MainFrameDialog;
import net.alvolia.meetyou.utils.Consts;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFrameTest {
    private final AppHost host = new AppHost();

    static boolean shows(View view, String text) {
        // `isShown` also needs every ancestor to be visible, so text inside a hidden tab or gone
        // layout does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void waitFriends(final int n) {
        host.waitUntil(n + " friends loaded", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the size of the app's static friend list, which the service fills after
                // syncing.
                return TiUserInfoMap.List.size() == n;
            }
        });
    }

    private void back() {
        host.top().finish();
        host.pump();
    }

    @Test
    public void savedLoginOpensTheMainFrameWithItsTabsContactsAndMenu() throws Exception {
        UserStore.User me = Accounts.user(13900000001L, "张三");
        me.info.isValidated = true;
        UserStore.User friend = Accounts.user(13900000002L, "李四");
        StubServer.users().setContact(me, friend, UserStore.FRIEND);
        StubServer.users().setContact(friend, me, UserStore.FRIEND);
        Accounts.login(13900000001L);
        host.grantPermissions();

        host.launch();
        final MainFrameActivity main = host.waitFor(MainFrameActivity.class, 15000);
        for (Object a : host.activities) {
            assertFalse(a instanceof LoginActivity || a instanceof WechatLoginActivity);
        }
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_frame_viewpager);
        // Each tab id sits at the pager index it should select. Index 2 holds 0 and is skipped
        // because the middle button opens the append dialog instead of a page.
        int[] tabs = {R.id.main_frame_tab_community, R.id.main_frame_tab_message, 0, R.id.main_frame_tab_contacts, R.id.main_frame_tab_my};
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == 0) continue;
            host.click(tabs[i]);
            assertEquals(i, pager.getCurrentItem());
        }

        // the friends reach the pickers once the service has synced them, before the contacts tab
        waitFriends(1);
        host.click(R.id.main_frame_tab_message);
        GroupChatTest.startGroup(host);
        GroupChatTest.waitShows(host, "李四");
        back();
        // and one accepted later
        TiRequest ask = new TiRequest((byte) 1);
        ask.setEvent(97);
        ask.addHeader((byte) 7, me.userId);
        assertEquals(-16, new ServerTest.Peer(Accounts.user(13900000003L, "王五")).call(ask).get(0).getResponseCode());
        host.click(R.id.main_frame_tab_append);
        ShadowDialog.getLatestDialog().findViewById(R.id.search_friends_layout).performClick();
        host.pump();
        host.waitFor(NewFriendActivity.class, 5000);
        GroupChatTest.waitShows(host, "接受");
        // Accepting on the new-friend page raises the synced friend count from 1 to 2.
        host.click(R.id.contacts_item_button);
        waitFriends(2);
        back();
        host.click(R.id.main_frame_tab_append);
        ShadowDialog.getLatestDialog().findViewById(R.id.phone_meeting_layout).performClick();
        host.pump();
        host.waitFor(SelectUserForResultActivity.class, 5000);
        GroupChatTest.waitShows(host, "王五");
        GroupChatTest.waitShows(host, "李四");
        back();

        host.click(R.id.main_frame_tab_contacts);
        host.waitUntil("the friend in the contacts tab", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(main.getWindow().getDecorView(), "李四");
            }
        });
        System.out.println("screen: " + host.saveScreen(main));

        host.click(R.id.main_frame_tab_append);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainFrameDialog);
        // 匿名分享: the post screen opens with 匿名 on, and the post goes out anonymous
        ShadowDialog.getLatestDialog().findViewById(R.id.publish_anonymous_layout).performClick();
        host.waitFor(SocialPostContentActivity.class, 5000);
        assertTrue(host.find(R.id.iv_post_anonymous).isSelected());
        host.type(R.id.et_addtext_content, "匿名说说");
        host.click(R.id.toolbar_right_text);
        host.waitFor(MainFrameActivity.class, 30000);
        // The newest post in the stub's social store has `socialType` 2.
        assertEquals(2, StubServer.social().posts.lastEntry().getValue().socialType);

        // a link in a news page opens its article; the phone's networks carry their type names
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // `mTypeName` is set by reflection so each network reports "WIFI" or "MOBILE" as its
            // type name.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
        }
        main.startActivity(new Intent(main, MainActivity.class));
        MainActivity news = host.waitFor(MainActivity.class, 5000);
        WebView page = (WebView) host.find(R.id.webview);
        String article = Consts.HTTP_URL + "hy/htmloutput/a.html?id=1";
        // Calling the client's `shouldOverrideUrlLoading` directly stands in for tapping the link
        // inside the page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, article);
        WebViewDetailsActivity details = host.waitFor(WebViewDetailsActivity.class, 5000);
        assertEquals(article, shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadedUrl());
        details.finish();
        host.pump();
        // the third tab, 会长专区, loads its own page, not the second tab's
        ViewPager newsTabs = (ViewPager) news.findViewById(R.id.viewpager);
        // `false` skips the scroll animation, so one pump is enough before the third tab's page is
        // read.
        newsTabs.setCurrentItem(2, false);
        host.pump();
        WebView third = (WebView) ((FragmentPagerAdapter) newsTabs.getAdapter()).getItem(2).getView().findViewById(R.id.webview);
        assertEquals(Consts.HTTP_URL + "h5/gifthtml/index.html", shadowOf(third).getLastLoadedUrl());
        news.finish();
        host.pump();

        // The remote broadcast with code 255 must finish the main frame and open the login screen.
        TiBroadcast.sendRemoteBroadcast(255, null);
        host.waitFor(WechatLoginActivity.class, 10000);
        assertTrue(main.isFinishing());
    }
}
