/*
 * Shows the management entries for one guild, whose id comes from the "GUILDID" extra, along with
 * that guild's pending-item count. The count is read from a SharedPreferences file named after the
 * logged-in user id, keyed by the guild id. It is refreshed in onResume and whenever an
 * UNREAD_GUILD_MANAGE_STATE broadcast arrives. The listener is registered in initFindView and
 * removed in onDestroy. Each entry opens GuildIntroductionActivity with a URL built from a Consts
 * base, the guild id and the user credential, and the deal entry also resets the stored count to
 * zero.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.ui.item.Item_My_Reminder;
import com.brilerix.ticommon.timessage.TiMessage;

import java.util.Map;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.Consts;

public class CommunitiesDetailsActivity extends SwipeBackActivity implements View.OnClickListener {
    private RelativeLayout setLayout;
    private RelativeLayout noticeLayout;
    private RelativeLayout dealLayout;
    private Item_My_Reminder reminderItem;
    private long guildId;
    private TiToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communities_details);
        initFindView();
        initListener();
        loadData();
    }

    // Pending count stored per guild in the current user's preferences
    private Integer getReminderCount() {
        SharedPreferences preferences = getSharedPreferences("" + LoginInfo.getInstance().userId, MODE_PRIVATE);
        Map<String, ?> _maps = preferences.getAll();
        // Returns null when nothing is stored for this guild; callers treat that as zero.
        return (Integer) _maps.get("" + guildId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing entry shows 0 rather than leaving a stale count on the item.
        if (getReminderCount() != null) {
            reminderItem.setReminderCount(getReminderCount());
        } else {
            reminderItem.setReminderCount(0);
        }
        TiUserInfo userInfo = LoginInfo.getInstance().userInfo;
        // Takes the title from the first guild in the user's list whose id matches; if none
        // matches, the toolbar title is left as it was.
        if (userInfo.guilds != null && userInfo.guilds.size() > 0) {
            for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
                if (tiGuildInfo.getId() == guildId) {
                    toolbar.setMidTitle(tiGuildInfo.guildName);
                    break;
                }
            }
        }
    }

    private void initFindView() {
        // The listener field is already set here, because field initializers run when the activity
        // is constructed, before onCreate.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.UNREAD_GUILD_MANAGE_STATE, broadcastListener);
        // Defaults to 0 when the extra is missing, and every preference key and URL below then
        // uses 0.
        guildId = getIntent().getLongExtra("GUILDID", 0);
        reminderItem = (Item_My_Reminder) findViewById(R.id.tv_details_deal_count);
        setLayout = (RelativeLayout) findViewById(R.id.rl_details_set);
        noticeLayout = (RelativeLayout) findViewById(R.id.rl_details_notice);
        dealLayout = (RelativeLayout) findViewById(R.id.rl_details_deal);
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
    }

    private void initListener() {
        setLayout.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        dealLayout.setOnClickListener(this);
    }

    /**
     * Re-reads the stored count on each UNREAD_GUILD_MANAGE_STATE broadcast, so the badge follows
     * changes written elsewhere while this screen is open.
     */
    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {

        @Override
        public void receive(TiMessage msg) {
            if (getReminderCount() != null) {
                reminderItem.setReminderCount(getReminderCount());
            } else {
                reminderItem.setReminderCount(0);
            }
        }
    };

    private void loadData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here, paired with the registration in initFindView, stops the broadcast
        // source from keeping this destroyed activity reachable.
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.UNREAD_GUILD_MANAGE_STATE, broadcastListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_details_set:
                String url1 = Consts.GUILD_SET;
                String gid = String.valueOf(guildId);
                String cre = HuiyouApplication.getUserCredential();
                // With guildId 42, this appends "guildid=42&c=" and then the credential to the
                // base URL; the same pattern is repeated for the other two entries.
                url1 += "guildid=" + gid + "&c=" + cre;
                Intent intent1 = new Intent(this, GuildIntroductionActivity.class);
                intent1.putExtra("_URL", url1);
                startActivity(intent1);
                break;
            case R.id.rl_details_notice:
                String url2 = Consts.SEND_NOTICE;
                String gid2 = String.valueOf(guildId);
                String cre2 = HuiyouApplication.getUserCredential();
                url2 += "guildid=" + gid2 + "&c=" + cre2;
                Intent intent2 = new Intent(this, GuildIntroductionActivity.class);
                intent2.putExtra("_URL", url2);
                startActivity(intent2);
                break;
            case R.id.rl_details_deal:
                // Reset the pending count before opening the list
                SharedPreferences preferences = getSharedPreferences("" + LoginInfo.getInstance().userId, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("" + guildId, 0);
                // commit writes synchronously, so the zero is already stored when this screen
                // reads it again in onResume on return.
                editor.commit();
                String url3 = Consts.CHECK_DEAL;
                String gid3 = String.valueOf(guildId);
                String cre3 = HuiyouApplication.getUserCredential();
                url3 += "guildid=" + gid3 + "&c=" + cre3;
                Intent intent3 = new Intent(this, GuildIntroductionActivity.class);
                intent3.putExtra("_URL", url3);
                startActivity(intent3);
                break;

            default:
                break;
        }
    }

}
