/*
 * Lists a guild's members with a letter sidebar and a search filter. Members are fetched on every
 * resume and then ordered: those holding a guild title other than the plain member title come
 * first under the '*' index, followed by everyone else, each group sorted by name. The full list
 * lives in members and the list on screen in shownMembers. letterPositions maps each index letter
 * to the first row of that letter in shownMembers and is rebuilt whenever the displayed list
 * changes. Search results and clearing the search swap the displayed list through the handler.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.util.TiLetterListView;
import com.brilerix.im.util.TiSortByName;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.GuildMembersAdapter;
import net.alvolia.meetyou.ui.controls.ClearEditText;

/**
 * 公会成员界面
 */
public class GuildMembersActivity extends SwipeBackActivity {

    private Handler handler;
    private TiGuildInfo guildInfo;
    /**
     * Always the same list object: the adapter is built around it, and onMembersLoaded clears and
     * refills it in place rather than replacing it.
     */
    private ArrayList<TiUserInfo> members = new ArrayList<>();
    /**
     * Starts out as the same list as members. Search replaces it with the filtered list, and
     * clearing the search sets it back to members.
     */
    private ArrayList<TiUserInfo> shownMembers = members;
    /**
     * Rebuilt from shownMembers by buildLetterPositions. The sidebar reads it to jump to rows.
     */
    private HashMap<Character, Integer> letterPositions = new HashMap<>();

    private ClearEditText searchEdit;
    private ListView membersListView;
    private GuildMembersAdapter membersAdapter;

    private TiLetterListView letterListView;
    private TextView letterDialogText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guild_members);
        if (handler == null)
            handler = new Handler();

        // The "TiGuildInfo" extra must be present, because the guild is used right away for the
        // adapter and later for fetching and ranking members.
        guildInfo = TiObjectConverter.getObject(TiGuildInfo.class, getIntent().getByteArrayExtra("TiGuildInfo"));
        membersAdapter = new GuildMembersAdapter(this, members, guildInfo.getId());
        membersListView = (ListView) findViewById(R.id.lv_all_guildmembers);
        membersListView.setAdapter(membersAdapter);

        searchEdit = (ClearEditText) findViewById(R.id.filter_edit);
        if (handler == null)
            handler = new Handler();
        searchEdit.setOnStartSearch(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                // Gives the search box the full list each time a search starts, so filtering
                // always runs over all members rather than a previous result.
                searchEdit.setList(members);
            }
        });
        searchEdit.setSearchCallback(new TiCallback() {
            @Override
            public void process(Object o) {
                onSearchResult((ArrayList<TiUserInfo>) o);
            }

            public void onSearchResult(final ArrayList<TiUserInfo> tiUserInfos) {
                // Posts to the handler created on the main thread, so the adapter and the letter
                // map change only there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        membersAdapter.setDataToAdapter(tiUserInfos);
                        shownMembers = tiUserInfos;
                        buildLetterPositions();
                        membersAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        searchEdit.setOnClearCallback(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                // Skips the reset when the counts already match, taking an equal size to mean the
                // full list is on screen.
                if (members.size() != membersAdapter.getCount())
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 恢复显示全部成员
                            membersAdapter.setDataToAdapter(members);
                            shownMembers = members;
                            buildLetterPositions();
                            membersAdapter.notifyDataSetChanged();
                        }
                    });

            }
        });
        bindLetterListView();
    }

    private void bindLetterListView() {
        letterListView = (TiLetterListView) findViewById(R.id.act_guildmember_letter_listview);
        letterDialogText = (TextView) findViewById(R.id.act_guildmember_dialog);
        letterListView
                .setOnTouchingLetterChangedListener(new TiLetterListView.OnTouchingLetterChangedListener() {
                    private Runnable hideLetterDialog = new Runnable() {
                        @Override
                        public void run() {
                            letterDialogText.setVisibility(View.GONE);
                        }
                    };

                    @Override
                    public void onTouchingLetterChanged(char s) {
                        // Shows the touched letter and jumps only if some row has that index;
                        // otherwise the list stays where it is.
                        letterDialogText.setText(String.valueOf(s));
                        letterDialogText.setVisibility(View.VISIBLE);
                        Integer pos = letterPositions.get(s);
                        if (pos != null)
                            membersListView.setSelectionFromTop(pos, 0);
                        if (hideLetterDialog != null)
                            handler.removeCallbacks(hideLetterDialog);
                        letterDialogText.removeCallbacks(hideLetterDialog);
                        // Any pending hide is cancelled first, so the letter bubble stays up while
                        // the finger moves and disappears 1600 ms after the last change.
                        handler.postDelayed(hideLetterDialog, 1600);
                    }
                });
    }

    /**
     * Records the first row at which each new nameIndex value appears, which relies on rows with
     * the same index being adjacent. For example, indexes '*','*','A','B','B' give {'*':0, 'A':2,
     * 'B':3}.
     */
    private void buildLetterPositions() {
        char pre = 0;
        letterPositions.clear();
        for (int i = 0; i < shownMembers.size(); i++) {
            if (shownMembers.get(i).nameIndex != pre) {
                pre = shownMembers.get(i).nameIndex;
                letterPositions.put(pre, i);
            }
        }
        // '*' always maps to row 0, even with no special members, so touching it scrolls to the
        // top.
        letterPositions.put('*', 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume so changes made elsewhere show up. A null result is ignored
        // and the current list stays.
        ServiceProcessor.getGuildMembers(guildInfo.guildId, new TiCallback() {
            @Override
            public void process(Object o) {
                onGuildMembersReceived((ArrayList<TiUserInfo>) o);
            }

            public void onGuildMembersReceived(final ArrayList<TiUserInfo> tiUserInfos) {
                if (tiUserInfos != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMembersLoaded(tiUserInfos);
                        }
                    });
                }
            }
        });
    }

    private void refreshMemberList(ArrayList<TiUserInfo> members) {
        shownMembers = members;
        buildLetterPositions();
        membersAdapter.setDataToAdapter(members);
        membersAdapter.notifyDataSetChanged();
    }

    private void onMembersLoaded(ArrayList<TiUserInfo> members) {
        ArrayList<TiUserInfo> specials = new ArrayList<>();
        ArrayList<TiUserInfo> normals = new ArrayList<>();
        for (TiUserInfo u : members) {
            u.setNickName(u.nickName);
            if (isSpecialMember(u)) {
                specials.add(u);
                // Specials are marked '*' so they all fall under one sidebar entry.
                u.nameIndex = '*';
            } else
                normals.add(u);
        }
        Collections.sort(specials, new TiSortByName());
        Collections.sort(normals, new TiSortByName());
        // Specials go first and normals after, refilling the shared list in place so the adapter
        // keeps the same list object.
        this.members.clear();
        this.members.addAll(specials);
        this.members.addAll(normals);
        refreshMemberList(this.members);
    }

    /**
     * Returns true when the user has an entry for this guild whose title is non-null, non-empty
     * and not the plain member title literal. Users with no guild entries, or only entries for
     * other guilds, return false.
     */
    private boolean isSpecialMember(TiUserInfo u) {
        if (u.guilds != null && u.guilds.size() > 0) {
            for (int i = 0; i < u.guilds.size(); i++) {
                if (guildInfo.guildId == u.guilds.get(i).guildId)
                    if (u.guilds.get(i).guildTitle != null && !u.guilds.get(i).guildTitle.equals("")
                            && !u.guilds.get(i).guildTitle.equals("会员")) return true;
            }
        }

        return false;
    }
}
