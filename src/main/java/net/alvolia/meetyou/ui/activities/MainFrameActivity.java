/*
 * Hosts the app's main screen: a five-page ViewPager driven by a row of five text tabs, with an
 * unread badge on the messages tab and dots on the community and contacts tabs. Tab taps, page
 * swipes and intent extras all reach showSelectedTab, and taps and extras go through selectTab,
 * where index 2 opens a dialog instead of a page. Local TiBroadcast listeners refresh the badge
 * and dots, switch tabs, count guild notices, reload the user map and close the screen. After
 * setup, a background version check decides whether to show an update dialog, a guild-fee prompt
 * or the WeChat binding dialog.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.ui.item.Item_My_Reminder;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.CheckVersionProcessor;
import net.alvolia.meetyou.ui.adapters.MainFrameFragmentPagerAdapter;
import net.alvolia.meetyou.ui.controls.TiSocial_InputBar;
import net.alvolia.meetyou.ui.dialogs.BindingWechatDialog;
import net.alvolia.meetyou.ui.dialogs.MainFrameDialog;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.dialogs.UpdateDialog;
import net.alvolia.meetyou.ui.fragments.ChatListFragment;
import net.alvolia.meetyou.ui.fragments.HuiYouContactsFragment;
import net.alvolia.meetyou.ui.fragments.MyFragment;
import net.alvolia.meetyou.ui.fragments.SocialMainFragment;
import net.alvolia.meetyou.ui.fragments.ZhiHuiGuFragment;
import net.alvolia.meetyou.utils.ComparedDateUtil;
import net.alvolia.meetyou.utils.Consts;

/**
 * 主界面: 社区 0, 消息 1, 中间"+" 2, 联系人 3, 我的 4
 */
public class MainFrameActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shown from the version check when the logged-in user has a null or empty unionid.
     */
    public BindingWechatDialog dialog;

    private ViewPager viewPager;
    private TextView[] tabs;
    private Item_My_Reminder messageReminder;
    private View communityDot, contactsDot;
    private Fragment[] fragments;
    private TiSocial_InputBar inputBar;

    /**
     * Registered for two broadcast types, chat list changes and video play; both re-read the
     * unread total from the chat list database.
     */
    private TiBroadcastListener unreadListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            showUnreadCount();
        }
    };

    private TiBroadcastListener reminderListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            showReminderDots();
        }
    };

    /**
     * Jumps to the messages page, index 1, the same way a tap on that tab does.
     */
    private TiBroadcastListener messageTabListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            selectTab(1);
        }
    };

    private TiBroadcastListener guildUnreadListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // The guild id comes from message header 1, read as a long and turned into a string
            // key; for example, header value 42 gives the key "42".
            String guildId = "" + msg.getHeader((byte) 1).getLong();
            // Counts are kept per user, in a preferences file named after the logged-in user id,
            // with one int per guild id that starts from 0 when absent.
            SharedPreferences preferences = getSharedPreferences("" + LoginInfo.getInstance().userId, Context.MODE_PRIVATE);
            // commit writes synchronously, so the new count is stored before the broadcast below
            // is sent.
            preferences.edit().putInt(guildId, preferences.getInt(guildId, 0) + 1).commit();
            TiBroadcast.sendLocalBroadcast(TiBroadcastType.UNREAD_GUILD_MANAGE_STATE, null);
        }
    };

    /**
     * Registered after TiUserInfoMap.initialize(), so the map's own listener on 1 has marked it
     * stale: the friends of the service's contact sync and those added later reach the pickers.
     */
    private TiBroadcastListener friendsListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            TiUserInfoMap.reload();
        }
    };

    // The feed rows' 评论 opens this bar, as on a post's own page
    private TiBroadcastListener inputListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            SocialMainContentActivity.showInputBar(inputBar, msg);
        }
    };

    private TiBroadcastListener exitListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            finish();
        }
    };

    private TiBroadcastListener logoffListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // Clears the task, with a login screen the settings may have started already
            startActivity(new Intent(MainFrameActivity.this, WechatLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps the fragment manager from restoring
        // saved fragments, so the pager uses the five fresh instances created below.
        super.onCreate(null);
        setContentView(R.layout.activity_main_frame);
        HuiyouApplication.FirstLoad = false;
        // Must stay before the CONTACTS_CHANGED registration below, because friendsListener
        // depends on that order.
        TiUserInfoMap.initialize();

        // The array order is the page index used by tabs, selectTab and onClick, and selectTab
        // never scrolls to index 2.
        fragments = new Fragment[]{new SocialMainFragment(), new ChatListFragment(), new ZhiHuiGuFragment(),
                new HuiYouContactsFragment(), new MyFragment()};
        viewPager = (ViewPager) findViewById(R.id.main_frame_viewpager);
        // Four pages on each side of the current one stay alive, which with five pages is all of
        // them, so no fragment is torn down when switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new MainFrameFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        // onPageSelected calls only showSelectedTab, never selectTab, so reaching a page by
        // swiping opens no dialog.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSelectedTab(position);
            }
        });

        // Uses the same order as fragments, so tabs[i] is recolored for page i in showSelectedTab.
        tabs = new TextView[]{(TextView) findViewById(R.id.main_frame_tab_community), (TextView) findViewById(R.id.main_frame_tab_message),
                (TextView) findViewById(R.id.main_frame_tab_append), (TextView) findViewById(R.id.main_frame_tab_contacts),
                (TextView) findViewById(R.id.main_frame_tab_my)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        messageReminder = (Item_My_Reminder) findViewById(R.id.main_frame_message_reminder);
        communityDot = findViewById(R.id.main_frame_community_dot);
        contactsDot = findViewById(R.id.main_frame_contacts_dot);
        inputBar = (TiSocial_InputBar) findViewById(R.id.main_frame_socialinputbar);
        inputBar.init();

        dialog = new BindingWechatDialog(this);

        // Each registration here has a matching unregistration in onDestroy that uses the same
        // listener object; adding a new one needs both.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CHAT_LIST_CHANGED, unreadListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CHAT_MESSAGE_VIDEO_PLAY, unreadListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE, reminderListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.GROUP_JUMP_MAIN, messageTabListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.UNREAD_GUILD_STATE, guildUnreadListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.EXITAPPLICATION, exitListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.NOTIFY_LOGOFF, logoffListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, friendsListener);

        // Without the extra, the screen opens on the messages tab, index 1.
        selectTab(getIntent().getIntExtra("fragment_selectedID", 1));
        // Runs last, after the views and the binding dialog it may show are set up.
        checkVersion();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, a missing extra leaves the current tab unchanged instead of falling
        // back to 1.
        if (intent.hasExtra("fragment_selectedID")) {
            selectTab(intent.getIntExtra("fragment_selectedID", 1));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the application's service on every resume, then redraws the badge and dots from
        // the stored state.
        HuiyouApplication.getInstance().startService();
        showUnreadCount();
        showReminderDots();
        // The input listener is registered only between onResume and onPause, so feed comment
        // broadcasts open the bar only while this screen is in front.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, inputListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An open input bar is hidden when the screen leaves the foreground.
        if (inputBar.getIsVisibility()) {
            inputBar.hideTiSocial_InputBar();
        }
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_SOCIAL_INPUTBAR, inputListener);
    }

    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CHAT_LIST_CHANGED, unreadListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CHAT_MESSAGE_VIDEO_PLAY, unreadListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE, reminderListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.GROUP_JUMP_MAIN, messageTabListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.UNREAD_GUILD_STATE, guildUnreadListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.EXITAPPLICATION, exitListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.NOTIFY_LOGOFF, logoffListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, friendsListener);
        // The bar is disposed after every listener is removed and before the activity itself is
        // torn down.
        inputBar.dispose();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_frame_tab_community:
                // 再次点击社区刷新当前页
                if (viewPager.getCurrentItem() == 0) {
                    ((SocialMainFragment) fragments[0]).sendDoubleClickTiBroadcast(-1);
                }
                // selectTab(0) still runs after the refresh broadcast, which reapplies page 0 and
                // its tab color.
                selectTab(0);
                break;
            case R.id.main_frame_tab_message:
                selectTab(1);
                break;
            case R.id.main_frame_tab_append:
                selectTab(2);
                break;
            case R.id.main_frame_tab_contacts:
                selectTab(3);
                break;
            case R.id.main_frame_tab_my:
                selectTab(4);
                break;
        }
    }

    private void selectTab(int position) {
        // Index 2 is the central "+" tab: it opens MainFrameDialog and leaves the current page and
        // the tab colors unchanged.
        if (position == 2) {
            new MainFrameDialog(this).show();
            return;
        }
        // false skips the scroll animation; showSelectedTab is called directly as well, because
        // ViewPager does not fire onPageSelected when the page stays the same.
        viewPager.setCurrentItem(position, false);
        showSelectedTab(position);
    }

    private void showSelectedTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            // Only the tab at position gets btn_green_nor, and every other tab gets text_color;
            // for example, position 3 turns the contacts tab green and the other four normal.
            tabs[i].setTextColor(ContextCompat.getColor(this, i == position ? R.color.btn_green_nor : R.color.text_color));
        }
    }

    private void showUnreadCount() {
        // The badge shows the unread total from TiChatListDb, which is read again on every call.
        messageReminder.setReminderCount(TiChatListDb.getChatListUnreadCount(this));
    }

    private void showReminderDots() {
        // LoginInfo mark 2 controls the community dot and mark 1 the contacts dot; each dot is
        // GONE whenever checkMark returns false.
        communityDot.setVisibility(LoginInfo.getInstance().checkMark(2L) ? View.VISIBLE : View.GONE);
        contactsDot.setVisibility(LoginInfo.getInstance().checkMark(1L) ? View.VISIBLE : View.GONE);
    }

    /**
     * 检查更新; 无更新时提示绑定微信或检查会费
     */
    private void checkVersion() {
        // The version request runs on a new thread, and the callback's result is moved to the UI
        // thread before any dialog is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CheckVersionProcessor.checkVersion(new TiCallback<TiMessage>() {
                    @Override
                    public void process(final TiMessage msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The request can finish after the screen has started closing, and
                                // isFinishing stops any dialog from being shown in that case.
                                if (isFinishing()) {
                                    return;
                                }
                                // Message events 1 and 2 both show the update dialog, while a null
                                // message or any other event falls through to the unionid check;
                                // for example, event 0 with a non-empty unionid goes to
                                // checkGuildTimeOut.
                                if (msg != null && (msg.getEvent() == 1 || msg.getEvent() == 2)) {
                                    new UpdateDialog(MainFrameActivity.this, msg, true).show();
                                } else if (LoginInfo.getInstance().unionid != null && !LoginInfo.getInstance().unionid.equals("")) {
                                    checkGuildTimeOut();
                                } else {
                                    // With a null or empty unionid, the WeChat binding dialog is
                                    // shown instead of the guild check.
                                    dialog.show();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * 会费过期提示, 去缴费页面
     */
    public void checkGuildTimeOut() {
        // Returns without a prompt when the user info or its guild list has not been loaded.
        if (LoginInfo.getInstance().userInfo == null || LoginInfo.getInstance().userInfo.guilds == null) {
            return;
        }
        for (final TiGuildInfo guild : LoginInfo.getInstance().userInfo.guilds) {
            // Stops at the first guild for which isExpiredDate returns false, so each call shows
            // at most one dialog, titled with that guild's name.
            if (!ComparedDateUtil.isExpiredDate(guild.expireDate)) {
                final TiDialogGlobal timeOutDialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
                timeOutDialog.setTiDialogTitle(guild.guildName);
                timeOutDialog.setContentMessage("会费已过期,请及时缴费");
                timeOutDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeOutDialog.dismiss();
                    }
                });
                timeOutDialog.setRightTextAndClickListener("缴费", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeOutDialog.dismiss();
                        Intent i = new Intent(MainFrameActivity.this, GuildIntroductionActivity.class);
                        // The page URL is PAYMENT_MONEY_URL followed by two parameters; for
                        // example, guild id 7 gives "guildid=7&mobileno=" plus the user's mobile
                        // number.
                        i.putExtra("_URL", Consts.PAYMENT_MONEY_URL + "guildid=" + guild.getId() + "&mobileno=" + LoginInfo.getInstance().mobileNo);
                        startActivity(i);
                    }
                });
                timeOutDialog.show();
                return;
            }
        }
    }
}
