/*
 * Shows the logged-in user's profile page: an avatar, certification badges, and rows that each
 * open another activity when tapped. A pending-count badge is fed from a per-user
 * SharedPreferences file whose values are summed. Before summing, setRefreshCount zeroes the
 * entries for guild ids the user does not lead. That zero-then-sum pair runs on every resume and
 * on every UNREAD_GUILD_MANAGE_STATE broadcast. Profile views are redrawn only when the resumed
 * and visible-to-user flags are both true, so onResume and setUserVisibleHint each set their own
 * flag and then try the redraw.
 */
package net.alvolia.meetyou.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.ui.item.Item_My_Reminder;
import com.brilerix.ticommon.timessage.TiMessage;

import java.util.Iterator;
import java.util.Map;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.CommunitiesManageActivity;
import net.alvolia.meetyou.ui.activities.MyFileActivity;
import net.alvolia.meetyou.ui.activities.MyGuildActivity;
import net.alvolia.meetyou.ui.activities.MyInformationActivity;
import net.alvolia.meetyou.ui.activities.MySettingActivity;
import net.alvolia.meetyou.ui.activities.MySocialContentActivity;
import net.alvolia.meetyou.ui.activities.MyWalletActivity;
import net.alvolia.meetyou.ui.activities.MyZhiHuiGuActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetActivity;
import net.alvolia.meetyou.ui.activities.ShowTicketActivity;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.Consts;

public class MyFragment extends Fragment implements View.OnClickListener {

    private ImageView avatarView;
    private RelativeLayout cocLayout, topicLayout, eventLayout, manageLayout, v12Layout, fileLayout, msgLayout, walletLayout, personalSetLayout, zhiHuiGuLayout;
    private ImageView certIcon, zhiHuiGuCertIcon;

    private boolean resumed;
    private boolean visibleToUser;
    private TiUserInfo userInfo;
    private RelativeLayout settingLayout;
    private Item_My_Reminder reminder;

    /**
     * Runs the same zero-then-sum sequence as onResume; it writes to reminder, which is only
     * assigned once onCreateView has run.
     */
    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            setRefreshCount();
            reminder.setReminderCount(getReminderCount());
        }
    };

    /**
     * Adds up every value in the per-user preferences file. Each value is cast to int, so the file
     * must hold only Integer values or a ClassCastException is thrown. An empty file gives 0, and
     * {"12":3, "40":0} gives 3.
     */
    private int getReminderCount() {
        int reminderCount = 0;
        // Converting the user id to a string gives the file name; setRefreshCount edits this same
        // file.
        SharedPreferences mSharedPreferences = getContext().getSharedPreferences(LoginInfo.getInstance().userId + "", Context.MODE_PRIVATE);
        Map<String, ?> map = mSharedPreferences.getAll();
        for (Object tempCount : map.values()) {
            reminderCount += (int) tempCount;
        }
        return reminderCount;
    }

    // Resets the stored counts of guilds the user is not (or no longer) the leader of
    public void setRefreshCount() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(LoginInfo.getInstance().userId + "", Context.MODE_PRIVATE);
        Map<String, ?> map = sharedPreferences.getAll();
        TiUserInfo userInfo = LoginInfo.getInstance().userInfo;
        // Keys are treated as guild ids and parsed with Long.parseLong below, so a non-numeric key
        // throws NumberFormatException.
        Iterator it = map.keySet().iterator();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        while (it.hasNext()) {

            String guildId = (String) it.next();
            // If the user belongs to no guilds, every key is zeroed. If guilds is null, neither
            // branch runs and nothing is changed.
            if (userInfo.guilds != null && userInfo.guilds.size() == 0) {
                editor.putInt(guildId, 0);
                editor.commit();
            } else if (userInfo.guilds != null) {
                // A key keeps its count only when a guild with that id is found and the user leads
                // it. For example, with guilds [5 as leader, 7 not leader]: key "5" breaks at i=0
                // and is kept, key "7" matches at i=1 and is zeroed, and key "9" never matches, so
                // it is zeroed when i reaches size-1.
                for (int i = 0; i < userInfo.guilds.size(); i++) {
                    if (userInfo.guilds.get(i).guildId == (Long.parseLong(guildId))) {
                        if (!userInfo.guilds.get(i).isLeader) {
                            editor.putInt(guildId, 0);
                            editor.commit();
                        }
                        break;
                    }

                    // This check comes after the match test, so a match at the last index breaks
                    // out before it can zero that key.
                    if (i == userInfo.guilds.size() - 1) {
                        editor.putInt(guildId, 0);
                        editor.commit();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the listener stays registered for the
        // fragment's whole lifetime, including while it is paused.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.UNREAD_GUILD_MANAGE_STATE, broadcastListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_my, container, false);

        TiToolbar toolbar = (TiToolbar) myView.findViewById(R.id.tiToolbar);
        toolbar.setToolbarLeftBackGONE();

        msgLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_msg);
        msgLayout.setOnClickListener(this);
        personalSetLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_personalset);
        personalSetLayout.setOnClickListener(this);
        cocLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_coc);
        cocLayout.setOnClickListener(this);
        topicLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_topic);
        topicLayout.setOnClickListener(this);
        eventLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_event);
        eventLayout.setOnClickListener(this);
        fileLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_file);
        fileLayout.setOnClickListener(this);
        walletLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_wallet);
        walletLayout.setOnClickListener(this);
        settingLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_setting);
        settingLayout.setOnClickListener(this);

        avatarView = (ImageView) myView.findViewById(R.id.iv_my_icon);
        // Placeholder shown until refreshUserViews runs with both flags set.
        avatarView.setImageResource(R.drawable.img_my_nor);
        certIcon = (ImageView) myView.findViewById(R.id.iv_my_certification);
        manageLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_manage);
        manageLayout.setOnClickListener(this);
        // This row gets no click listener; refreshUserViews only shows or hides it together with
        // manageLayout.
        v12Layout = (RelativeLayout) myView.findViewById(R.id.rl_my_v12);
        reminder = (Item_My_Reminder) myView.findViewById(R.id.tv_details_deal_count);


        zhiHuiGuLayout = (RelativeLayout) myView.findViewById(R.id.rl_my_gu);
        zhiHuiGuLayout.setOnClickListener(this);
        zhiHuiGuCertIcon = (ImageView) myView.findViewById(R.id.iv_my_gu_certification);

        return myView;
    }

    /**
     * userInfo is re-read from LoginInfo on every call, even when the flags stop the redraw.
     */
    private void refreshUserViews() {
        userInfo = LoginInfo.getInstance().userInfo;
        if (visibleToUser && resumed) {
            // Resets to the default head before the asynchronous load, so a null avatar URL leaves
            // the default image in place.
            avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_bigdefaulthead_nor));
            String url = userInfo.getAvatar(true);
            if (url != null) {
                ImageLoader.getInstance().displayImage(url, avatarView, Consts.USEROPTION);
            }

            if (userInfo.roomInfo != null) {
                zhiHuiGuCertIcon.setVisibility(View.VISIBLE);
                // memberType 1 and 2 each get their own icon; any other value falls to the default
                // icon.
                switch (userInfo.roomInfo.memberType) {
                    case 1:
                        zhiHuiGuCertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_faqiren));
                        break;
                    case 2:
                        zhiHuiGuCertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_hehuoren));
                        break;
                    default:
                        zhiHuiGuCertIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_huoban));
                }
            } else {
                zhiHuiGuCertIcon.setVisibility(View.GONE);
            }

            // Validated users get one badge; unvalidated users without roomInfo get another;
            // unvalidated users with roomInfo get no badge at all.
            if (userInfo.isValidated) {
                certIcon.setVisibility(View.VISIBLE);
                certIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_shequn));

            } else if (userInfo.roomInfo == null) {
                certIcon.setVisibility(View.VISIBLE);
                certIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_weirenzheng));
            } else {
                certIcon.setVisibility(View.GONE);
            }

            // The leader flag shows or hides the manage row and the v12 row together.
            if (userInfo.isLeader) {
                manageLayout.setVisibility(View.VISIBLE);
                v12Layout.setVisibility(View.VISIBLE);
            } else {
                manageLayout.setVisibility(View.GONE);
                v12Layout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag must be set before the refresh, or the check in refreshUserViews would skip the
        // redraw.
        resumed = true;
        refreshUserViews();

        // Stale guild counts are zeroed first, so the sum only includes guilds the user still
        // leads.
        setRefreshCount();
        reminder.setReminderCount(getReminderCount());
    }

    @Override
    public void onPause() {
        // Clearing the flag stops a visibility change that arrives while paused from redrawing the
        // views.
        resumed = false;
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            refreshUserViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.UNREAD_GUILD_MANAGE_STATE, broadcastListener);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches on the clicked row's id; v12Layout has no case here because it has no
        // listener.
        switch (v.getId()) {
            case R.id.rl_my_msg:
                openActivity(MyInformationActivity.class);
                break;
            case R.id.rl_my_personalset:
                openActivity(PersonalSetActivity.class);
                break;
            case R.id.rl_my_gu:
                openActivity(MyZhiHuiGuActivity.class);
                break;
            case R.id.rl_my_coc:
                openActivity(MyGuildActivity.class);
                break;
            case R.id.rl_my_topic:
                // This row needs extras, so it builds its own intent and starts it from the view's
                // context instead of calling openActivity.
                intent = new Intent(v.getContext(), MySocialContentActivity.class);
                intent.putExtra("socialType", 10);
                intent.putExtra("title", "我的圈子");
                v.getContext().startActivity(intent);
                break;
            case R.id.rl_my_event:
                openActivity(ShowTicketActivity.class);
                break;
            case R.id.rl_my_file:
                openActivity(MyFileActivity.class);
                break;
            case R.id.rl_my_wallet:
                openActivity(MyWalletActivity.class);
                break;
            case R.id.rl_my_manage:
                openActivity(CommunitiesManageActivity.class);
                break;
            case R.id.rl_my_setting:
                openActivity(MySettingActivity.class);
                break;

        }
    }

    /**
     * Starts the given activity through the fragment with a plain intent that carries no extras.
     */
    private void openActivity(Class activityClass) {
        Intent intent = new Intent(getActivity(), activityClass);
        startActivity(intent);
    }
}
