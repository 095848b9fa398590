/*
 * Drives an organiser's full event flow through the UI under Robolectric: posting via date, time
 * and city pickers with input checks, then likes and comments, scanning a registrant's ticket,
 * finishing, and rating. Server-side state is arranged and checked directly on the stub server
 * between UI steps. The date, time and toast helpers serve this test. openEvent, back and day are
 * static so that other tests, such as the event server test, reuse them.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiSocialContentEvent;
import net.alvolia.meetyou.ui.activities.AddEventCommentActivity;
import net.alvolia.meetyou.ui.activities.EventAllUserActivity;
import net.alvolia.meetyou.ui.activities.EventMainContentActivity;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MipcaActivityCapture;
import net.alvolia.meetyou.ui.activities.PersonSetDetailsdownActivity;
import net.alvolia.meetyou.ui.activities.ShowTicketActivity;
import net.alvolia.meetyou.ui.activities.SocialPostEventActivity;
import net.alvolia.meetyou.utils.TiH5UrlUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Events;
import stubserver.Social;
import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EventTest {
    private final AppHost host = new AppHost();

    /**
     * Confirms the date dialog and pumps so the chained time dialog appears. That time dialog is
     * returned unconfirmed, letting callers either set a time or cancel it.
     */
    private TimePickerDialog pickDate(int row, Calendar c) {
        host.click(row);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Completes pickDate by setting hour and minute and confirming, then pumps so the field update
     * is applied.
     */
    private void pick(int row, Calendar c) {
        TimePickerDialog time = pickDate(row, c);
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /**
     * Feed rows show an event's location after the "地点: " prefix, so the row is found and clicked
     * by that text.
     */
    static void openEvent(AppHost host, String location) {
        host.click(R.id.main_frame_tab_community);
        SocialFeedTest.waitShows(host, "地点: " + location);
        SocialFeedTest.shown(host, "地点: " + location).performClick();
        host.pump();
        host.waitFor(EventMainContentActivity.class, 5000);
    }

    /**
     * Only the latest toast is compared, so a matching toast that is replaced by a later one
     * before a check is missed.
     */
    private void toast(final String text) {
        host.waitUntil(text, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * After sending, counts text views in the top window whose text contains the comment and
     * requires exactly one. A comment shown twice fails, and each comment text must not be part of
     * other visible text.
     */
    private void comment(final String text) {
        host.click(R.id.comments_layout);
        host.type(R.id.inputbar_message_editor, text);
        host.click(R.id.inputbar_send_button);
        SocialFeedTest.waitShows(host, text);
        int listed = 0;
        for (TextView v : SocialFeedTest.views(host.top().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (v.getText().toString().contains(text)) listed++;
        }
        assertEquals(text, 1, listed);
    }

    /**
     * Finishes the top activity directly rather than sending a back key, then pumps so the one
     * below resumes.
     */
    static void back(AppHost host) {
        host.top().finish();
        host.pump();
    }

    /**
     * Only hour and minute are reset; seconds and milliseconds keep the current time's values. For
     * example, day(1, 10) taken at 14:23:45.678 gives tomorrow at 10:00:45.678, which is why
     * stored times are compared in whole minutes.
     */
    static Calendar day(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    @Test
    public void organiserPostsAFreeEventChecksTheRegistrantInFinishesAndRatesThem() throws Exception {
        UserStore.User a = Accounts.user(13300000001L, "周一");
        a.info.isValidated = true;
        UserStore.User b = Accounts.user(13300000002L, "吴二");
        Accounts.login(a.mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_community);
        host.click(R.id.main_frame_tab_append);
        ShadowDialog.getLatestDialog().findViewById(R.id.publish_event_layout).performClick();
        host.pump();
        host.waitFor(SocialPostEventActivity.class, 5000);
        host.type(R.id.et_addevent_subject, "读书会");
        // A start time in the past is refused with a toast and leaves the start field empty.
        pick(R.id.starttime_layout, day(-1, 10));
        assertEquals("请设置正确的活动开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((android.widget.TextView) host.find(R.id.et_addevent_starttime)).getText().toString());
        pick(R.id.starttime_layout, day(1, 10));
        pick(R.id.endtime_layout, day(1, 12));
        // a new date whose time dialog is cancelled changes nothing
        pickDate(R.id.starttime_layout, day(3, 10)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pickDate(R.id.endtime_layout, day(4, 12)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The city picker can open further list screens; the first entry is taken on each until
        // the top activity is no longer the picker.
        host.click(R.id.et_addevent_city);
        while (host.top() instanceof PersonSetDetailsdownActivity) {
            ListView list = (ListView) host.find(R.id.lv_personset_detailsdown);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            host.pump();
        }
        host.type(R.id.et_addevent_location, "国贸大厦");
        // An eleven-digit cap is refused. The padded " 30 " is accepted and stored as 30, so
        // surrounding spaces are tolerated.
        host.type(R.id.et_addevent_maxsignup, "99999999999");
        host.click(R.id.toolbar_right_text);
        assertEquals("请设置正确的人数上限", ShadowToast.getTextOfLatestToast());
        host.type(R.id.et_addevent_maxsignup, " 30 ");
        host.click(R.id.toolbar_right_text);
        host.waitFor(MainFrameActivity.class, 30000);
        // Takes the entry with the highest key in the stub's post map as the new event; the 16
        // type value is checked as it stands.
        Social.Post p = StubServer.social().posts.lastEntry().getValue();
        assertEquals(16, p.type());
        TiSocialContentEvent posted = TiObjectConverter.getObject(TiSocialContentEvent.class, p.blob);
        assertEquals(30, posted.maxSignUp);
        // Whole-minute comparison, since day() keeps the current seconds.
        assertEquals(day(1, 10).getTimeInMillis() / 60000, posted.startDate / 60000);
        assertEquals(day(1, 12).getTimeInMillis() / 60000, posted.endDate / 60000);
        Events events = (Events) StubServer.social();
        // The registrant is signed up on the server, not through the UI.
        assertTrue(events.signUp(b, p.id));

        host.click(R.id.main_frame_tab_community);
        SocialFeedTest.waitShows(host, "地点: 国贸大厦");
        // An event posted without pictures must leave its grid with zero height in the feed row.
        assertEquals("no empty picture block", 0, host.find(R.id.social_gridview).getHeight());
        openEvent(host, "国贸大厦");
        SocialFeedTest.waitShows(host, "已报名1人,已签到0人");
        SocialFeedTest.waitShows(host, "等待开始");
        // 赞 and 评论 show at once, on the page opened from its row and by its link
        host.click(R.id.like_layout);
        SocialFeedTest.waitShows(host, "赞 1");
        comment("几点到");
        comment("要带书吗");
        SocialFeedTest.waitShows(host, "评论 2");
        back(host);
        SocialFriendTest.openByLink(host, p.id);
        host.waitFor(EventMainContentActivity.class, 20000);
        SocialFeedTest.waitShows(host, "赞 1");
        host.click(R.id.like_layout);
        SocialFeedTest.waitShows(host, "赞 0");
        comment("十点见");
        SocialFeedTest.waitShows(host, "评论 3");
        host.click(R.id.event_act_checkalluser_tv);
        host.waitFor(EventAllUserActivity.class, 5000);
        SocialFeedTest.waitShows(host, "吴二");
        back(host);
        back(host);

        // Sets the stub event's start to now, the same step the server test takes before its
        // successful finish.
        events.state(p.id).start = System.currentTimeMillis();
        host.click(R.id.main_frame_tab_my);
        MyGuildsTest.waitLoggedOn(host);
        host.click(R.id.rl_my_event);
        host.waitFor(ShowTicketActivity.class, 5000);
        SocialFeedTest.waitShows(host, "读书会");
        host.click(R.id.toolbar_right_image);
        host.waitFor(MipcaActivityCapture.class, 5000);
        // The ticket URL names the event, the organiser and the registrant. Camera frames are fed
        // repeatedly until cameraFrame reports the scanner took it.
        final String ticket = TiH5UrlUtil.getEventTicketUrl(p.id, a.userId, b.userId);
        host.waitUntil("the scanner takes the ticket", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return host.cameraFrame(ticket);
            }
        });
        // The scanner opens the ticket in a web page; its last loaded URL is fetched again to read
        // the resulting HTML.
        GuildIntroductionActivity page = host.waitFor(GuildIntroductionActivity.class, 10000);
        String html = GuildSearchTest.get(shadowOf((WebView) page.findViewById(R.id._webview)).getLastLoadedUrl());
        assertTrue(html, html.contains("签到成功: 吴二"));
        back(host);
        back(host);

        openEvent(host, "国贸大厦");
        SocialFeedTest.waitShows(host, "已报名1人,已签到1人");
        SocialFeedTest.waitShows(host, "结束活动");
        SocialFeedTest.shown(host, "结束活动").performClick();
        SocialFeedTest.waitShows(host, "评价参与者");
        SocialFeedTest.shown(host, "评价参与者").performClick();
        host.pump();
        host.waitFor(AddEventCommentActivity.class, 5000);
        SocialFeedTest.waitShows(host, "待评价");
        SocialFeedTest.shown(host, "待评价").performClick();
        host.pump();
        // Confirming before any star is chosen gives the failure toast. Choosing the third star
        // then succeeds, and the stub server records 3 for the registrant.
        SocialFeedTest.dialogButton(host, "确定");
        toast("评价失败,请重试!");
        SocialFeedTest.shown(host, "待评价").performClick();
        host.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.commentstar3_img).performClick();
        SocialFeedTest.dialogButton(host, "确定");
        toast("评价成功!");
        assertEquals(Integer.valueOf(3), events.state(p.id).users.get(b.userId).evaluation);
    }
}
