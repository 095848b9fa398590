/*
 * Puts two guilds on the stub server: a current membership in the main guild and an expired one in
 * the other, plus twelve notices and a file in the main guild. The test then walks the My Guilds
 * screens: list order and expiry marks, each guild's detail page, notice paging, the introduction
 * web page and its share, the files page, and finally the list with no main guild set. The class
 * builds its own AppHost instead of extending ProfileScreens. Its static helpers find rows by text
 * and poll for logon or visible text.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.FileDetailActivity;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MyGuildActivity;
import net.alvolia.meetyou.ui.activities.MyGuildDetailsActivity;
import net.alvolia.meetyou.ui.activities.MyGuildFilesActivity;
import net.alvolia.meetyou.ui.activities.MyGuildNoticeActivity;
import net.alvolia.meetyou.ui.activities.MyInformationActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.Guilds;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyGuildsTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
     */
    static final long DAY = 24 * 3600 * 1000L;
    private final AppHost host = new AppHost();

    /**
     * Builds a TiLabelInfo with the given id, name and parent id, used as a guild's industry
     * label.
     */
    static TiLabelInfo label(int id, String name, int parent) {
        TiLabelInfo l = new TiLabelInfo();
        l.labelId = id;
        l.labelName = name;
        l.parentId = parent;
        return l;
    }

    /**
     * Scrolls the list to the row that shows the text and taps it, as a finger would.
     */
    static void tapRow(AppHost host, int listId, String text) {
        // Matches rows on a fresh adapter view for each position, so rows that are off screen are
        // found too. setSelection scrolls to the match, and the explicit layout creates the
        // on-screen children, so getChildAt at p minus the first visible position returns the real
        // row. Throws AssertionError when no row has the text.
        AbsListView list = (AbsListView) host.find(listId);
        for (int p = 0; p < list.getCount(); p++) {
            if (!hasText(list.getAdapter().getView(p, null, list), text)) continue;
            list.setSelection(p);
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View row = list.getChildAt(p - list.getFirstVisiblePosition());
            list.performItemClick(row, p, list.getItemIdAtPosition(p));
            host.pump();
            return;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; partial matches do
     * not count.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Until the app's IM session is up (the pages' credential comes with it).
     */
    static void waitLoggedOn(AppHost host) {
        host.waitUntil("logon", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HuiyouApplication.LOGON_STATUS;
            }
        });
    }

    static void waitShows(AppHost host, final String text) {
        host.waitUntil(text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Re-reads host.top() on each poll, so an activity that opens during the wait is
                // checked too.
                return MainFrameTest.shows(host.top().getWindow().getDecorView(), text);
            }
        });
    }

    @Test
    public void memberOfTwoGuildsSeesBothMainFirstWithExpiryNoticesAndFiles() throws Exception {
        UserStore.User me = Accounts.user(13900000011L, "张三");
        Guilds.Guild other = Guilds.create("杭州金融商会", "浙江省-杭州市", label(201, "银行", 200));
        Guilds.Guild main = Guilds.create("深圳互联网商会", "广东省-深圳市", label(102, "互联网", 100));
        // The main guild's dues run 30 days ahead and the other's ended a day ago, which drives
        // the expiry notices asserted below.
        Guilds.join(main, me, "会员", System.currentTimeMillis() + 30 * DAY, false);
        Guilds.join(other, me, "会员", System.currentTimeMillis() - DAY, false);
        for (int i = 1; i <= 12; i++) Guilds.notice(main, "公告" + i);
        Guilds.file(main, "章程.pdf", new byte[2048]);
        Accounts.login(13900000011L);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        waitLoggedOn(host);

        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_coc);
        MyGuildActivity guilds = host.waitFor(MyGuildActivity.class, 5000);
        AbsListView list = (AbsListView) host.find(R.id.lv_myguild);
        // Reading getChildAt(0) and getChildAt(1) needs both rows laid out. The main guild comes
        // first with its marker, and only the expired guild carries the dues notice.
        assertTrue(MainFrameTest.shows(list.getChildAt(0), "深圳互联网商会(主商会)"));
        assertFalse(MainFrameTest.shows(list.getChildAt(0), "会费已过期,请及时缴费"));
        assertTrue(MainFrameTest.shows(list.getChildAt(1), "杭州金融商会"));
        assertTrue(MainFrameTest.shows(list.getChildAt(1), "会费已过期,请及时缴费"));
        System.out.println("screen: " + host.saveScreen(guilds));

        tapRow(host, R.id.lv_myguild, "杭州金融商会");
        host.waitFor(MyGuildDetailsActivity.class, 5000);
        assertEquals("会费已过期,请及时缴费", ((TextView) host.find(R.id.tv_myguild_details_date_content)).getText().toString());
        assertEquals("缴纳会费", ((TextView) host.find(R.id.btn_myguild_details_giveup)).getText().toString());
        // Finishing the detail page returns to the guild list for the next tapRow.
        host.top().finish();
        host.pump();

        tapRow(host, R.id.lv_myguild, "深圳互联网商会(主商会)");
        host.waitFor(MyGuildDetailsActivity.class, 5000);
        host.click(R.id.tv_myguild_details_notice);
        MyGuildNoticeActivity notices = host.waitFor(MyGuildNoticeActivity.class, 5000);
        waitShows(host, "公告12");
        final ListView noticeList = (ListView) notices.findViewById(R.id.lv_myguild_notice);
        // The adapter counts one row more than the notices it holds, so 10 + 1 means a first page
        // of ten of the twelve notices.
        assertEquals(10 + 1, noticeList.getAdapter().getCount());
        // the list scrolled to its end asks for the next page
        notices.getContent(false);
        host.waitUntil("the second page", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noticeList.getAdapter().getCount() == 12 + 1;
            }
        });
        System.out.println("screen: " + host.saveScreen(notices));
        notices.finish();
        host.pump();

        // the introduction page and its share: WeChat is not installed here
        host.click(R.id.tv_myguild_details_introduction);
        GuildIntroductionActivity intro = host.waitFor(GuildIntroductionActivity.class, 5000);
        // Fetches the HTML at the URL the WebView last loaded. A member's introduction page must
        // show the guild's name and must not contain "申请加入".
        String html = GuildSearchTest.get(shadowOf((WebView) intro.findViewById(R.id._webview)).getLastLoadedUrl());
        assertTrue(html, html.contains("深圳互联网商会") && !html.contains("申请加入"));
        host.click(R.id.toolbar_right_shared);
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_shared_wechat_friend).performClick();
        assertEquals("未检测到微信应用", ShadowToast.getTextOfLatestToast());
        intro.finish();
        host.pump();

        host.click(R.id.tv_myguild_details_files);
        host.waitFor(MyGuildFilesActivity.class, 5000);
        waitShows(host, "章程.pdf");
        host.click(R.id.tv_myguild_file_look);
        Activity file = host.waitFor(FileDetailActivity.class, 5000);
        assertEquals("章程.pdf", ((TextView) file.findViewById(R.id.tv_file_detail_name)).getText().toString());

        // with no main guild set, both guilds are still listed
        while (!(host.top() instanceof MainFrameActivity)) {
            host.top().finish();
            host.pump();
        }
        // Changes only the server record. Opening My Information reloads the profile, and the wait
        // on LoginInfo ensures the guild list is then built without a main guild.
        me.info.mainGuildId = 0L;
        host.click(R.id.rl_my_msg);
        host.waitFor(MyInformationActivity.class, 5000);
        host.waitUntil("the reloaded profile", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoginInfo.getInstance().userInfo.mainGuildId == 0;
            }
        });
        host.top().finish();
        host.pump();
        host.click(R.id.rl_my_coc);
        host.waitFor(MyGuildActivity.class, 5000);
        assertEquals(2, ((AbsListView) host.find(R.id.lv_myguild)).getCount());
    }
}
